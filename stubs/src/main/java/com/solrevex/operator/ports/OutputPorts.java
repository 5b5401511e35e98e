/*
 * Stand-in for the host program's output port list of one operator.
 */
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

public class OutputPorts {

	private final List<OutputPort> ports = new ArrayList<OutputPort>();

	public OutputPort createPort(String name) {
		OutputPort port = new OutputPort(name);
		ports.add(port);
		return port;
	}

	public OutputPort getPortByName(String name) {
		for (OutputPort port : ports) {
			if (port.getName().equals(name)) {
				return port;
			}
		}
		return null;
	}

	public List<OutputPort> getAllPorts() {
		return ports;
	}
}
