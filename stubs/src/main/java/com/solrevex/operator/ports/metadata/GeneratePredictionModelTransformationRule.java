/*
 * Stand-in for the host program's GeneratePredictionModelTransformationRule.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class GeneratePredictionModelTransformationRule implements MDTransformationRule {

	public GeneratePredictionModelTransformationRule(InputPort input, OutputPort output, Class<? extends PredictionModel> modelClass) {
	}
}
