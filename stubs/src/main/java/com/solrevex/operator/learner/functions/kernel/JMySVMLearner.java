/*
 * Stand-in for the host program's own linear SVM learner operator: trains a hinge-loss linear SVM
 * (handing on to LIBLINEAR) on the regular attributes, the positive class being index 1 of the label
 * mapping.
 */
package com.solrevex.operator.learner.functions.kernel;

import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;

import de.bwaldvogel.liblinear.Feature;
import de.bwaldvogel.liblinear.FeatureNode;
import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.Parameter;
import de.bwaldvogel.liblinear.Problem;
import de.bwaldvogel.liblinear.SolverType;

public class JMySVMLearner extends Operator {

	public static final String PARAMETER_C = "C";

	private final InputPort trainingInput = getInputPorts().createPort("training set");

	private final OutputPort modelOutput = getOutputPorts().createPort("model");

	private final OutputPort exampleSetOutput = getOutputPorts().createPort("exampleSet");

	public JMySVMLearner(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet set = trainingInput.getData(ExampleSet.class);
		Attribute label = set.getAttributes().getLabel();
		if (label == null) {
			throw new UserError("the linear SVM needs a label");
		}
		int n = set.getAttributes().size();
		Problem problem = new Problem();
		problem.l = set.size();
		problem.n = n + 1;
		problem.bias = 1;
		problem.x = new Feature[set.size()][];
		problem.y = new double[set.size()];
		for (int i = 0; i < set.size(); i++) {
			Example example = set.getExample(i);
			Feature[] x = new Feature[n + 1];
			int j = 0;
			for (Attribute attribute : set.getAttributes()) {
				x[j] = new FeatureNode(j + 1, example.getValue(attribute));
				j++;
			}
			x[n] = new FeatureNode(n + 1, 1);
			problem.x[i] = x;
			problem.y[i] = example.getValue(label) == 1 ? 1 : -1;
		}
		Linear.disableDebugOutput();
		Model model = Linear.train(problem, new Parameter(SolverType.L2R_L1LOSS_SVC_DUAL, getParameterAsDouble(PARAMETER_C), 0.001));
		double[] w = model.getFeatureWeights();
		// LIBLINEAR orders its weights by the first label it met; turn them to the positive class
		double sign = model.getLabels()[0] == 1 ? 1 : -1;
		double[] weights = new double[n];
		for (int j = 0; j < n; j++) {
			weights[j] = sign * w[j];
		}
		modelOutput.deliver(new JMySVMModel(set, sign * w[n], weights));
		exampleSetOutput.deliver(set);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeDouble(PARAMETER_C, "The SVM complexity constant.", 0, Double.MAX_VALUE, 1));
		return types;
	}
}
