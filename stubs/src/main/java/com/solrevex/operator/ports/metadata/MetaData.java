/*
 * Stand-in for the host program's MetaData: what a port carries; the plug-in only creates it.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;

public class MetaData {

	public MetaData(Class<? extends IOObject> dataClass) {
	}
}
