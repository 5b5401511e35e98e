/*
 * Trains a conditional maximum-entropy scorer over groups of candidate rows and uses it to score a
 * test set. doWork copies every attribute value of the training examples into a matrix, cuts the
 * rows into groups wherever the grouping id changes, and marks as true the rows whose true and
 * predicted senses agree. These arrays go into a MaxEntOptimizer, or its Gaussian-prior subclass,
 * which an orthant-wise L-BFGS optimizer tunes in place. The tuned weights feed two model outputs.
 * The test set is grouped the same way, and each test row gets its within-group probability as the
 * confidence in a new id, sense and confidence example set.
 */
package com.solrevex.kobra.structural;

import cc.mallet.optimize.OptimizationException;
import cc.mallet.optimize.Optimizer;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.kobra.opt.MyOrthantWiseLimitedMemoryBFGS;
import com.solrevex.kobra.reader.Socket;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GeneratePredictionModelTransformationRule;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a training set and a test set and delivers a scored test set plus two models built from
 * the same weight vector.
 */
public class MaxEntProbabilities extends Operator   {
	
	/** The example set output port */
	private final OutputPort output = getOutputPorts().createPort("example set output");
			
	private final OutputPort outputModel = getOutputPorts().createPort("model output");

	private final OutputPort outputModel2 = getOutputPorts().createPort("model output 2");
	
	/** The example set input port */
	private final InputPort input = getInputPorts().createPort("example set input sample for training");
	
	private final InputPort input_test = getInputPorts().createPort("example set input sample for testing");
	
	Socket socket = new Socket();
	
	public static String PARAMETER_ID = "id for grouping";
	public static String PARAMETER_TRUE_SENSE = "true sense";
	public static String PARAMETER_SENSE = "sense";
	public static String PARAMETER_PRED_SENSE = "predicted sense";
	static String PARAMETER_GAMMA = "gamma";
	static String PARAMETER_GAUSS = "Gaussian Prior";
	static String PARAMETER_COARSE = "coarse";
	static String PARAMETER_WEIGHTS = "weights";

	
	/**
	 * The constructor.
	 */
	public MaxEntProbabilities(OperatorDescription description) {
		super(description);
		// add rule for transform method
		getTransformer().addRule(new GeneratePredictionModelTransformationRule(input, outputModel, PredictionModel.class));
		getTransformer().addRule(new GeneratePredictionModelTransformationRule(input, outputModel2, PredictionModel.class));
		getTransformer().addRule(new PassThroughRule(input, output, false ));
	}
	
	public void doWork() throws OperatorException {
		double g = getParameterAsDouble(PARAMETER_GAMMA);
		
		ExampleSet exampleSet = (ExampleSet) input.getData(ExampleSet.class);
        ExampleSet exampleTestSet = (ExampleSet) input_test.getData(ExampleSet.class);

		String sense_true = getParameterAsString(PARAMETER_TRUE_SENSE);
		String sense_pred = getParameterAsString(PARAMETER_PRED_SENSE);
		String sense = getParameterAsString(PARAMETER_SENSE);
		String id_s = getParameterAsString(PARAMETER_ID);

		
		
		List<Attribute> attributeList = new ArrayList<Attribute>();

		// Schema of the delivered set: the group id, the sense as a nominal string, and the
		// computed confidence.
		attributeList.add(AttributeFactory.createAttribute("id", Ontology.INTEGER));
		attributeList.add(AttributeFactory.createAttribute("sense", Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("confidence", Ontology.NUMERICAL));

		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(14, '.');

		
		// The width is taken from the first example and also sets the number of weights, one per
		// attribute column.
		double[][] data = new double[exampleSet.size()][exampleSet.getExample(0).getAttributes().size()];
		TIntArrayList list = new TIntArrayList();
		TIntArrayList listTrues = new TIntArrayList();
		// Starting at -1 makes the first row open the first group unless its id is itself -1.
		int lastId = -1;
		int common = 0;
		int ids=0;
		for (int i = 0; i < exampleSet.size(); i++) {   
			Example ex = exampleSet.getExample(i);
			Attribute sense_true_att = (Attribute) ex.getAttributes().get(sense_true);
			Attribute sense_pred_att =  (Attribute) ex.getAttributes().get(sense_pred);
			Attribute id_att =  (Attribute) ex.getAttributes().get(id_s);
			String ts = ex.getNominalValue(sense_true_att);
			String pr = ex.getNominalValue(sense_pred_att);
			// Only the Gaussian-prior objective reads these matched rows; the plain objective
			// treats the first row of every group as the true one and ignores sense agreement.
			if (ts.trim().equals(pr.trim())) {
				listTrues.add(i);
				common++;
			} 
			double id = ex.getValue(id_att);
			// A group starts each time the id differs from the previous row, so equal ids must be
			// contiguous; ids 7, 7, 9 give starts 0 and 2, and the closing offset then makes idx
			// 0, 2, 3.
			if (lastId != id) {
				lastId = (int) id;
				list.add(i);
				ids++;
			}
			
			Attributes attr = ex.getAttributes();
			int j = 0;
			// Column order follows the attribute iteration order, and the test loop copies in the
			// same order so each weight lines up with the same attribute.
			for (Attribute att : attr) {
				data[i][j] = ex.getValue(att);
				j++;
			}
		}
		System.out.println(common +" "+ids);
		
		// The closing offset is the row count, so the last group ends with the last row.
		if (list.get(list.size()-1) != exampleSet.size()) list.add(exampleSet.size());
		System.out.println(listTrues.size()+" "+list.size());
	
		boolean gaussReg = getParameterAsBoolean(PARAMETER_GAUSS); 
		
		// Both objectives receive the same data, idx and trues arrays; the subclass replaces only
		// value and gradient.
		MaxEntOptimizer opt = new MaxEntOptimizer(exampleSet.getExample(0).getAttributes().size());
		if (gaussReg) {
			opt = new MaxEntOptimizerGaussPrior(exampleSet.getExample(0).getAttributes().size());
			((MaxEntOptimizerGaussPrior)opt).sigma = g;
		}
		opt.data = data;
		opt.idx = list.toNativeArray();
		opt.trues = listTrues.toNativeArray();
		
		// Gamma is the L1 weight, or the prior's sigma when the Gaussian prior is enabled.
		Optimizer optimizer= new MyOrthantWiseLimitedMemoryBFGS (opt, gaussReg ? 0. : g); 
		boolean converged = false;
		try{
			// The weights live in opt, so the second call resumes from wherever the first stopped;
			// a failed run is swallowed and the current weights are still used.
			converged = optimizer.optimize();
		} catch (OptimizationException e) {
		}
		try{
			converged = optimizer.optimize();
		} catch (OptimizationException e) {
		}

		// Test rows are scored by indexing the weights by column, so the test width must not
		// exceed the training width.
		data = new double[exampleTestSet.size()][exampleTestSet.getExample(0).getAttributes().size()];
		list = new TIntArrayList();
		lastId = -1;

		// Both models share the one parameter array left in opt after optimization.
		MaxEntModel model = new MaxEntModel(exampleSet, opt.parameters);
		outputModel.deliver(model);
		
		MaxEntModel2 model2 = new MaxEntModel2(exampleSet, opt.parameters);
		outputModel2.deliver(model2);

		
		for (int i = 0; i < exampleTestSet.size(); i++) {   
			Example ex = exampleTestSet.getExample(i);
			Attribute sense_true_att = (Attribute) ex.getAttributes().get(sense_true);
			Attribute id_att =  (Attribute) ex.getAttributes().get(id_s);
			if (sense_true_att != null) ex.getNominalValue(sense_true_att);
			double id = ex.getValue(id_att);
			if (lastId != id) {
				lastId = (int) id;
				list.add(i);
			}
						
						
			Attributes attr = ex.getAttributes();
			int j = 0;
			for (Attribute att : attr) {
				data[i][j] = ex.getValue(att);
				j++;
			}
		}
		// Test grouping follows the same rule.
		if (list.get(list.size()-1) != exampleTestSet.size()) list.add(exampleTestSet.size());

				
		// Rows outside every group range get a confidence of 0.
		double props[] = opt.getProbs(data, list.toNativeArray());
		
		// props[i] is row i's exp(score) share within its group, renormalized to sum 1; two rows
		// scoring 0 and ln 3 get 0.25 and 0.75.
		for (int i = 0; i < exampleTestSet.size(); i++) {   
			Example ex = exampleTestSet.getExample(i);
			Attribute sense_att = (Attribute) ex.getAttributes().get(sense);
			Attribute id_att =  (Attribute) ex.getAttributes().get(id_s);
			String s = ex.getNominalValue(sense_att);
			double id = ex.getValue(id_att);
			double conf = props[i];
						
			DataRow row = factory.create(attributeList.size());
			row.set(attributeList.get(0), id);
			// The sense string is stored as its index in the nominal mapping of the output
			// attribute.
			row.set(attributeList.get(1), ((Attribute)attributeList.get(1)).getMapping().mapString(s)); 
			row.set(attributeList.get(2), conf);
			table.addDataRow(row);	
		}
		
		
		ExampleSet set = new SimpleExampleSet(table);
		output.deliver(set);

	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		// The three sense settings and the id setting are attribute names looked up per example in
		// doWork.
		ParameterType type = new ParameterTypeString(PARAMETER_TRUE_SENSE,"The attribute of the true sense id column in the training examples.");

		types.add(type);

		type = new ParameterTypeString(PARAMETER_PRED_SENSE,"The attribute of the sense id column in the training examples.");

		types.add(type);

		type = new ParameterTypeString(PARAMETER_SENSE,"The attribute of the sense id column in the test examples.");
		types.add(type);

		type = new ParameterTypeString(PARAMETER_ID,"The attribute of the grouping id in the examples.");
		types.add(type);
		
		// Gamma must be non-negative and defaults to 0.1.
		types.add(new ParameterTypeDouble(PARAMETER_GAMMA,
				"Gamma (l1 weight(", 0, Double.MAX_VALUE, 0.1));
		
		types.add(new ParameterTypeBoolean(PARAMETER_GAUSS,
				"Use Gaussian prior?", false));

		types.add(new ParameterTypeBoolean(PARAMETER_COARSE,
				"Use only highest level senses?", false));

		types.add(new ParameterTypeBoolean(PARAMETER_WEIGHTS,
				"Use weights for document sense pairs?", false));


		return types;
	}
	
	
    public static void main (String args[]) {
	
	
}
}
