/*
 * Stand-in for the host program's ports: a named slot that holds the object passed along it.
 */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;

public abstract class Port {

	private final String name;

	protected IOObject data;

	protected Port(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public IOObject getAnyDataOrNull() {
		return data;
	}
}
