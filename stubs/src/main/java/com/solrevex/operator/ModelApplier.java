/*
 * Stand-in for the host program's own "Apply Model" operator: applies a prediction model to an
 * example set.
 */
package com.solrevex.operator;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class ModelApplier extends Operator {

	private final InputPort modelInput = getInputPorts().createPort("model");

	private final InputPort exampleSetInput = getInputPorts().createPort("unlabelled data");

	private final OutputPort exampleSetOutput = getOutputPorts().createPort("labelled data");

	private final OutputPort modelOutput = getOutputPorts().createPort("model");

	public ModelApplier(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		PredictionModel model = modelInput.getData(PredictionModel.class);
		exampleSetOutput.deliver(model.apply(exampleSetInput.getData(ExampleSet.class)));
		modelOutput.deliver(model);
	}
}
