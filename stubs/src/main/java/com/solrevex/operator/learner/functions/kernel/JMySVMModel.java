/*
 * Stand-in for the host program's linear SVM model: bias, one weight per attribute and the decision
 * values of the examples it was applied to.
 */
package com.solrevex.operator.learner.functions.kernel;

import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.DataTableRow;
import com.solrevex.operator.Model;

public class JMySVMModel implements Model {

	private final double bias;

	private final double[] weights;

	private final double[] functionValues;

	public JMySVMModel(double bias, double[] weights, double[] functionValues) {
		this.bias = bias;
		this.weights = weights;
		this.functionValues = functionValues;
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
