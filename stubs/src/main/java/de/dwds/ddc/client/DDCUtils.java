/*
 * Stand-in for de.dwds.ddc.client.DDCUtils of the DDC client library (not served): only the file
 * name helper the plug-in calls.
 */
package de.dwds.ddc.client;

public class DDCUtils {

	/** The last part of a path, without its directories. */
	public static String fileBasename(String path) {
		if (path == null) {
			return null;
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
