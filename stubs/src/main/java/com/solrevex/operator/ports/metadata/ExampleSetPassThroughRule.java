/*
 * Stand-in for the host program's ExampleSetPassThroughRule.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class ExampleSetPassThroughRule extends PassThroughRule {

	public ExampleSetPassThroughRule(InputPort input, OutputPort output, SetRelation relation) {
		super(input, output, false);
	}
}
