/*
 * Stand-in for the host program's PredictionModel: a model that writes predictions into an example
 * set. The host applies it through performPrediction, after adding a predicted-label attribute.
 */
package com.solrevex.operator.learner;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

public abstract class PredictionModel implements Model {

	private final ExampleSet trainingSet;

	protected PredictionModel(ExampleSet trainingSet) {
		this.trainingSet = trainingSet;
	}

	/** Adds the prediction attribute, named after the training label, and predicts into it. */
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Attribute label = trainingSet.getAttributes().getLabel();
		Attribute predictedLabel = label == null ? AttributeFactory.createAttribute("prediction", Ontology.NOMINAL) : AttributeFactory.createAttribute(label);
		predictedLabel.setName("prediction(" + (label == null ? "label" : label.getName()) + ")");
		exampleSet.getExampleTable().addAttribute(predictedLabel);
		exampleSet.getAttributes().setPredictedLabel(predictedLabel);
		return performPrediction(exampleSet, predictedLabel);
	}

	public abstract ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) throws OperatorException;
}
