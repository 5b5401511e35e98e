/*
 * Stand-in for the host program's linear SVM model: a bias and one weight per regular attribute;
 * it predicts the positive class (index 1 of the label mapping) where w.x + b > 0. Function values
 * are those of the examples of the set it was last applied to, else of its training set.
 */
package com.solrevex.operator.learner.functions.kernel;

import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.DataTableRow;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;

public class JMySVMModel extends PredictionModel {

	private final double bias;

	private final double[] weights;

	private double[] functionValues;

	public JMySVMModel(ExampleSet trainingSet, double bias, double[] weights) {
		super(trainingSet);
		this.bias = bias;
		this.weights = weights;
		this.functionValues = functionValues(trainingSet);
	}

	private double[] functionValues(ExampleSet set) {
		double[] values = new double[set.size()];
		for (int i = 0; i < set.size(); i++) {
			Example example = set.getExample(i);
			double f = bias;
			int j = 0;
			for (Attribute attribute : example.getAttributes()) {
				f += weights[j++] * example.getValue(attribute);
			}
			values[i] = f;
		}
		return values;
	}

	@Override
	public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) throws OperatorException {
		functionValues = functionValues(exampleSet);
		for (int i = 0; i < exampleSet.size(); i++) {
			exampleSet.getExample(i).setValue(predictedLabel, functionValues[i] > 0 ? 1 : 0);
		}
		return exampleSet;
	}

	public double getBias() {
		return bias;
	}

	/** One row per attribute: its index and its weight. */
	public DataTable createWeightsTable() {
		DataTable table = new DataTable();
		for (int i = 0; i < weights.length; i++) {
			table.add(new DataTableRow(new double[] { i, weights[i] }));
		}
		return table;
	}

	public double getFunctionValue(int index) {
		return functionValues[index];
	}
}
