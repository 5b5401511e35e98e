/*
 * Stand-in for the host program's OutputPort.
 */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;

public class OutputPort extends Port {

	public OutputPort(String name) {
		super(name);
	}

	public void deliver(IOObject object) {
		this.data = object;
	}
}
