/*
 * Stand-in for the host program's PredictionModel: a model that writes predictions into an example
 * set. The host applies it through performPrediction.
 */
package com.solrevex.operator.learner;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;

public abstract class PredictionModel implements Model {

	private final ExampleSet trainingSet;

	protected PredictionModel(ExampleSet trainingSet) {
		this.trainingSet = trainingSet;
	}

	public ExampleSet getTrainingHeader() {
		return trainingSet;
	}

	public abstract ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) throws OperatorException;
}
