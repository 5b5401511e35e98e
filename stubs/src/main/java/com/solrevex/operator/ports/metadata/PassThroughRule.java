/*
 * Stand-in for the host program's PassThroughRule.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class PassThroughRule implements MDTransformationRule {

	public PassThroughRule(InputPort input, OutputPort output, boolean optional) {
	}
}
