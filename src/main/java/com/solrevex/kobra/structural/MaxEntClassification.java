/*
 * Trains a grouped maximum-entropy scorer on the training example set and uses it to pick the
 * highest-scoring row for each group id in the test set. doWork copies every attribute value of
 * each training row into a dense matrix. It also records where each id group starts and which rows
 * have equal true and predicted senses, and hands these to a MaxEntOptimizer that an orthant-wise
 * L-BFGS optimizer fits. The fitted parameters are wrapped into two prediction models and
 * delivered first. The test rows are then scored within their groups, and one output row per test
 * id reports the senses and score of its best row.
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
import gnu.trove.map.hash.TIntDoubleHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opennlp.tools.util.Pair;

/**
 * Ranking operator using maximum entropy learning. It ranks examples inside a group defined by the id attribute. 
 * 
 */
public class MaxEntClassification extends Operator {
	/**
	 * Receives a new table with one row per test id, not the input rows, although the
	 * constructor's pass-through rule takes its metadata from the training input.
	 */
	private final OutputPort output = getOutputPorts().createPort(
			"example set output");
	private final OutputPort outputModel = getOutputPorts().createPort(
			"model output");
	private final OutputPort outputModel2 = getOutputPorts().createPort(
			"model output 2");

	private final InputPort input = getInputPorts().createPort(
			"example set input sample for training");
	/**
	 * Test rows must carry the attributes named by the true sense, predicted sense and id
	 * parameters, just as the training rows do.
	 */
	private final InputPort input_test = getInputPorts().createPort(
			"example set input sample for testing");

	Socket socket = new Socket();

	/**
	 * These parameter values are attribute names, looked up by name in each example.
	 */
	public static String PARAMETER_ID = "id for grouping";
	public static String PARAMETER_TRUE_SENSE = "true sense";
	public static String PARAMETER_PRED_SENSE = "predicted sense";
	static String PARAMETER_GAMMA = "gamma";
	static String PARAMETER_GAUSS = "Gaussian Prior";
	static String PARAMETER_COARSE = "coarse";
	static String PARAMETER_WEIGHTS = "weights";

	public MaxEntClassification(OperatorDescription description) {
		super(description);

		// Both model ports advertise prediction-model metadata derived from the training input.
		getTransformer().addRule(
				new GeneratePredictionModelTransformationRule(input,
						outputModel, PredictionModel.class));
		getTransformer().addRule(
				new GeneratePredictionModelTransformationRule(input,
						outputModel2, PredictionModel.class));
		getTransformer().addRule(
				new PassThroughRule(input, output, false));

	}

	@SuppressWarnings("deprecation")
	public void doWork() throws OperatorException {
		// Gamma is the optimizer's L1 weight, or the prior's sigma when the Gaussian prior is
		// enabled.
		double g = this.getParameterAsDouble(PARAMETER_GAMMA);
		
		//get training example set
		ExampleSet exampleSet = input.getData(ExampleSet.class);

		//get test example set
		ExampleSet exampleTestSet = input_test.getData(ExampleSet.class);

		//get parameter values
		String sense_true = this.getParameterAsString(PARAMETER_TRUE_SENSE);
		String sense_pred = this.getParameterAsString(PARAMETER_PRED_SENSE);
		String id_s = this.getParameterAsString(PARAMETER_ID);

		// Output schema by position: 0 id, 1 pred_sense, 2 true_sense, 3 confidence, 4
		// confidence_true; the row-filling loop sets values through these indices, so any
		// reordering here must be mirrored there.
		List<Attribute> attributeList = new ArrayList<Attribute>();

		attributeList.add(AttributeFactory.createAttribute("id",
				Ontology.INTEGER));
		attributeList.add(AttributeFactory.createAttribute("pred_sense",
				Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("true_sense",
				Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("confidence",
				Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("confidence_true",
				Ontology.NUMERICAL));

		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(14, '.');

		// Holds the best score seen so far for each test id; it is filled only in the test pass,
		// together with map2, which keeps the senses of that best row.
		TIntDoubleHashMap map1 = new TIntDoubleHashMap();

		//TODO: Make dynamic
		double[][] data = new double[exampleSet.size()][exampleSet
				.getExample(0).getAttributes().size()];
		
		// list collects group start rows and listTrues the rows whose true and predicted senses
		// are equal after trimming; both are handed to the optimizer.
		TIntArrayList list = new TIntArrayList();
		TIntArrayList listTrues = new TIntArrayList();
		
		int lastId = -1;
		int common = 0;
		int ids = 0;
		
		// Every row must have as many attributes as example 0, which sized data; an empty training
		// set fails at getExample(0).
		for (int i = 0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);

			
			Attribute sense_true_att = ex.getAttributes().get(sense_true);
			Attribute sense_pred_att = ex.getAttributes().get(sense_pred);
			Attribute id_att = ex.getAttributes().get(id_s);

			String ts = ex.getNominalValue(sense_true_att);
			String pr = ex.getNominalValue(sense_pred_att);

			// Compares trimmed strings here, while the test pass compares them untrimmed.
			if (ts.trim().equals(pr.trim())) {
				listTrues.add(i);
				common++;
			}
			
			double id = ex.getValue(id_att);
			
			// A new group starts whenever the id differs from the previous row's, so rows of one
			// id must be contiguous: ids 5, 5, 7, 5 give three groups starting at rows 0, 2 and 3.
			if (lastId != id) {
				lastId = (int)id;
				list.add(i);
				ids++;
			} 
			
			

			Attributes attr = ex.getAttributes();
			
			int j = 0;
			// Column positions follow the attribute iteration order, which the test rows must
			// share.
			for (Attribute att : attr) {
				data[i][j] = ex.getValue(att);
				j++;
			}
		}
		
		// Prints the number of matching-sense rows and the number of groups.
		System.out.println(common + " " +ids);
		// Closes the boundary list with the row count, so getProbs can read each group as the
		// range from idx[i] up to but not including idx[i+1].
		if (list.get(list.size()-1) != exampleSet.size()) {
			list.add(exampleSet.size());
		}
		// Prints the matching-row count and the boundary count, which is the group count plus one.
		System.out.println(listTrues.size() + " " +list.size());
		
		
		//start training
		boolean gaussReg = this.getParameterAsBoolean(PARAMETER_GAUSS);

		// Both optimizer variants are sized by example 0's attribute count, the same width as each
		// data row.
		MaxEntOptimizer opt = new MaxEntOptimizer(exampleSet.getExample(0).getAttributes().size());
		
		// In this case the plain optimizer built above is replaced.
		if (gaussReg) {
			opt = new MaxEntOptimizerGaussPrior(exampleSet.getExample(0).getAttributes().size());	
			((MaxEntOptimizerGaussPrior)opt).sigma = g;
		}
		
		opt.data = data;
		opt.idx = list.toNativeArray();
		opt.trues = listTrues.toNativeArray();  	
		
		Optimizer optimizer = new MyOrthantWiseLimitedMemoryBFGS(opt,gaussReg ? 0 : g);
		
		boolean converged = false;

		// optimize runs twice on the same optimizer, and an OptimizationException from either run
		// is dropped. Training therefore continues with whatever opt.parameters holds, and
		// converged is not consulted afterwards.
		try {
			converged = optimizer.optimize();
		} catch (OptimizationException e) {
		}
		
		try {
			converged = optimizer.optimize();
		} catch (OptimizationException e) {
		}

		//classify the test examples
		data = new double[exampleTestSet.size()][exampleTestSet
				.getExample(0).getAttributes().size()];
		
		list = new TIntArrayList();
		lastId = -1;
				
		// Both models receive the same opt.parameters array and are delivered before the test
		// pass, so they depend only on the training data.
		MaxEntModel model = new MaxEntModel(exampleSet, opt.parameters);
		outputModel.deliver(model);
		
		MaxEntModel2 model2 = new MaxEntModel2(exampleSet, opt.parameters);
		outputModel2.deliver(model2);
		
		// Uses the same grouping and column copy as training, now over the test rows; only the id
		// and the attribute values feed data.
		for (int i = 0; i < exampleTestSet.size(); i++) {
			Example ex = exampleTestSet.getExample(i);
			Attribute sense_true_att = ex.getAttributes().get(sense_true);
			Attribute id_att = ex.getAttributes().get(id_s);

			ex.getNominalValue(sense_true_att);
			
			double id = ex.getValue(id_att);
			
			if (lastId != id) {
				lastId = (int)id;
				list.add(i);
			} 
			
			Attributes attr = ex.getAttributes();
			
			int j = 0;
			for (Attribute att : attr) {
				data[i][j] = ex.getValue(att);
				j++;
			}
		}

		if (list.get(list.size()-1) != exampleTestSet.size()) {
			list.add(exampleTestSet.size());
		}
		
		
		// Gives one score per test row, computed by the optimizer within the groups bounded by
		// list.
		double[] props = opt.getProbs(data, list.toNativeArray());
		
		HashMap<Integer, Pair<String,String>> map2 = new HashMap<Integer, Pair<String,String>>();
		TIntDoubleHashMap confTrueSense = new TIntDoubleHashMap(); 
		
		for (int i = 0; i < exampleTestSet.size(); i++) {
			Example ex = exampleTestSet.getExample(i);
			Attribute sense_true_att = ex.getAttributes().get(sense_true);
			Attribute sense_pred_att = ex.getAttributes().get(sense_pred);
			Attribute id_att = ex.getAttributes().get(id_s);


			String ts = ex.getNominalValue(sense_true_att);
			String ps = ex.getNominalValue(sense_pred_att);
			
			double id = ex.getValue(id_att);

			double conf = props[i];

			// The strings are not trimmed here; if several rows of an id match, the last one's
			// score is kept.
			if (ts.equals(ps)) {
				confTrueSense.put((int)id,conf);
			}
			
			// Keeps the highest score for each id and its (true, predicted) pair; because the test
			// is strictly greater, ties keep the earlier row.
			if (!map1.contains((int)id)) {
				map1.put((int)id, conf);
				Pair<String,String> p = new Pair<String,String>(ts,ps);
				map2.put((int)id,p);
			} else {
				double l_conf = map1.get((int)id);
				if (conf > l_conf) {
					map1.put((int)id, conf);
					Pair<String,String> p = new Pair<String,String>(ts,ps);
					map2.put((int)id,p);
				}
			}

		}
		
		boolean coarse = this.getParameterAsBoolean(PARAMETER_COARSE);
		// Writes one output row per distinct test id, in HashMap key order.
		for (int i: map2.keySet()) {
			DataRow row = factory.create(attributeList.size());

			Pair<String,String> p = map2.get(i);
			double c = map1.get(i);
			
			row.set(attributeList.get(0), i);
			String b = p.b;
			String a = p.a;
			
			// Coarse mode cuts each sense just after the first digit that is followed by an
			// underscore. For "bank_1_2" the match starts at index 5, so the sense becomes
			// "bank_1"; senses without a match stay whole.
			if (coarse) {
				Pattern pat = Pattern.compile("\\d_\\d*");
				Matcher m = pat.matcher(a);
				if (m.find()) {
					int idx = m.start();
					a = a.substring(0,idx+1);
				}
				
				m = pat.matcher(b);
				if (m.find()) {
					int idx = m.start();
					b = b.substring(0,idx+1);
				}
			}
			
			// Pair field b is the predicted sense and a the true sense, matching columns 1 and 2.
			row.set(attributeList.get(1), attributeList.get(1).getMapping()
					.mapString(b));
			row.set(attributeList.get(2), attributeList.get(2).getMapping()
					.mapString(a));
			row.set(attributeList.get(3), c);
			// Ids without any row whose senses matched get the map's no-entry value.
			row.set(attributeList.get(4), confTrueSense.get(i));

			table.addDataRow(row);
		}

		ExampleSet set = new SimpleExampleSet(table);
		
		output.deliver(set);

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeString(PARAMETER_TRUE_SENSE,
				"The attribute of the true sense column in the examples.");
		types.add(type);
		type = new ParameterTypeString(PARAMETER_PRED_SENSE,
				"The attribute of the predicted sense column in the examples.");
		types.add(type);
		type = new ParameterTypeString(PARAMETER_ID,
				"The attribute of the grouping id in the examples.");
		types.add(type);
		types.add(new ParameterTypeDouble(PARAMETER_GAMMA, "Gamma (l1 weight(", 0.0, Double.MAX_VALUE, 0.1));
		
		types.add(new ParameterTypeBoolean(PARAMETER_GAUSS, "Use Gaussian prior?", false));
		types.add(new ParameterTypeBoolean(PARAMETER_COARSE, "Use only highest level senses?", false));
		types.add(new ParameterTypeBoolean(PARAMETER_WEIGHTS, "Use weights for document sense pairs?", false));
		return types;
	}
	
	public static void main(String[] args) {
    }

}
