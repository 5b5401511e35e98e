/*
 * Stand-in for the host program's input port list of one operator.
 */
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;

public class InputPorts {

	private final List<InputPort> ports = new ArrayList<InputPort>();

	final List<InputPortExtender> extenders = new ArrayList<InputPortExtender>();

	public InputPort createPort(String name) {
		InputPort port = new InputPort(name);
		ports.add(port);
		return port;
	}

	public InputPort createPort(String name, Class<? extends IOObject> dataClass) {
		return createPort(name);
	}

	/** The port of that name, or null; an extender grows its ports up to the number asked for. */
	public InputPort getPortByName(String name) {
		for (InputPort port : ports) {
			if (port.getName().equals(name)) {
				return port;
			}
		}
		for (InputPortExtender extender : extenders) {
			InputPort port = extender.extendTo(name);
			if (port != null) {
				return port;
			}
		}
		return null;
	}

	public List<InputPort> getAllPorts() {
		return ports;
	}
}
