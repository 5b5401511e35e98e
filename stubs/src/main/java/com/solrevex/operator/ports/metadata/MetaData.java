/*
 * Stand-in for the host program's MetaData: the class of object a port carries.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;

public class MetaData {

	private final Class<? extends IOObject> dataClass;

	public MetaData(Class<? extends IOObject> dataClass) {
		this.dataClass = dataClass;
	}

	public Class<? extends IOObject> getObjectClass() {
		return dataClass;
	}
}
