/*
 * Stand-in for the host program's InputPortExtender: a family of input ports "prefix 1", "prefix 2", ...
 * that grows as ports are connected.
 */
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.PassThroughRule;

public class InputPortExtender {

	private final String prefix;

	private final InputPorts ports;

	private final List<InputPort> managed = new ArrayList<InputPort>();

	public InputPortExtender(String prefix, InputPorts ports) {
		this.prefix = prefix;
		this.ports = ports;
	}

	public void start() {
		ports.extenders.add(this);
		managed.add(ports.createPort(prefix + " 1"));
	}

	InputPort extendTo(String name) {
		if (!name.startsWith(prefix + " ")) {
			return null;
		}
		int number;
		try {
			number = Integer.parseInt(name.substring(prefix.length() + 1));
		} catch (NumberFormatException e) {
			return null;
		}
		if (number < 1) {
			return null;
		}
		while (managed.size() < number) {
			managed.add(ports.createPort(prefix + " " + (managed.size() + 1)));
		}
		return managed.get(number - 1);
	}

	public List<InputPort> getManagedPorts() {
		return managed;
	}

	public MDTransformationRule makePassThroughRule(OutputPort output) {
		return new PassThroughRule(managed.isEmpty() ? null : managed.get(0), output, false);
	}
}
