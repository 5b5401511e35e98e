package com.solrevex.kobra;

import java.io.File;

import standin.WebServices;

/**
 * Test helper: starts the stand-in server of the remote services once (on a free loopback port)
 * and points the JVM's HTTP proxy at it, as the README's -Dhttp.proxyHost/-Dhttp.proxyPort do.
 */
public class StandIn {

	private static WebServices services;

	/**
	 * Synchronized and started once, so every test class shares one server and one proxy setting
	 * for the whole JVM; port 0 takes a free port.
	 */
	public static synchronized WebServices start() throws Exception {
		if (services == null) {
			services = WebServices.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(services.port()));
		}
		return services;
	}

	/** Deletes cache files the operators keep in the working folder. */
	public static void deleteCaches(String... names) {
		for (String name : names) {
			// Relative names resolve against the working folder; a file that is not there is
			// skipped without error.
			new File(name).delete();
		}
	}
}
