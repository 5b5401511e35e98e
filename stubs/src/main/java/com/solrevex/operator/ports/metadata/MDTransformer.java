/*
 * Stand-in for the host program's MDTransformer: keeps the rules an operator registers.
 */
package com.solrevex.operator.ports.metadata;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class MDTransformer {

	private final List<MDTransformationRule> rules = new ArrayList<MDTransformationRule>();

	public void addRule(MDTransformationRule rule) {
		rules.add(rule);
	}

	public void addPassThroughRule(InputPort input, OutputPort output) {
		addRule(new PassThroughRule(input, output, false));
	}
}
