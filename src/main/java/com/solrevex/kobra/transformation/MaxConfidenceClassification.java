/*
 * Reduces an example set to one row per grouping id, keeping the true and predicted sense of the
 * example with the highest confidence in that group. doWork reads four column names from the
 * string parameters declared in getParameterTypes. It scans every example once, while two maps
 * keyed by the integer id track the best confidence so far and its sense pair. It then writes one
 * row per id into a new in-memory table with the columns pred_sense, sense and confidence, and
 * delivers that table; the input set is not modified.
 */
package com.solrevex.kobra.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.kobra.reader.Socket;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import gnu.trove.map.hash.TIntDoubleHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import opennlp.tools.util.Pair;

/**
 * Keeps, for every grouping id, the true and predicted sense of the example
 * with the highest confidence.
 */
public class MaxConfidenceClassification extends Operator {

	private final OutputPort output = getOutputPorts().createPort(
			"example set output");
	private final InputPort input = getInputPorts().createPort(
			"example set input sample texts");

	Socket socket = new Socket();
	/**
	 * These strings serve both as parameter keys and as the names shown to the user, and doWork
	 * reads every one of them by name.
	 */
	public static String PARAMETER_ID = "id for grouping";
	public static String PARAMETER_TRUE_SENSE = "true sense";
	public static String PARAMETER_PRED_SENSE = "predicted sense";
	public static String PARAMETER_CONF_ATTR = "confidence attribute";


	public MaxConfidenceClassification(OperatorDescription description) {
		super(description);
	}

	public void doWork() throws OperatorException {
		ExampleSet exampleSet = input.getData(ExampleSet.class);

		
		String sense_true = getParameterAsString(PARAMETER_TRUE_SENSE);
		String sense_pred = getParameterAsString(PARAMETER_PRED_SENSE);
		String id_s = getParameterAsString(PARAMETER_ID);
		String conf_s = getParameterAsString(PARAMETER_CONF_ATTR);
		
		
		// The order of this list fixes the column indices used when rows are filled below: index 0
		// holds the predicted sense, 1 the true sense and 2 the confidence.
		List<com.solrevex.example.Attribute> attributeList = new ArrayList<com.solrevex.example.Attribute>();
		attributeList.add(AttributeFactory.createAttribute(
					"pred_sense", com.solrevex.tools.Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute(
				"sense", com.solrevex.tools.Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute(
				"confidence", com.solrevex.tools.Ontology.NUMERICAL));
		MemoryExampleTable table = new MemoryExampleTable(attributeList);

		DataRowFactory factory = new DataRowFactory(14,
				'.');

		// The two maps are kept in step: every put into one is matched by a put into the other for
		// the same id, so each key of senseById also has a confidence in maxConfidence.
		TIntDoubleHashMap maxConfidence = new TIntDoubleHashMap();
		HashMap<Integer, Pair<String, String>> senseById = new HashMap<Integer, Pair<String, String>>();
		for (int i = 0; i < exampleSet.size(); i++){
			Example ex = exampleSet.getExample(i);
			Attribute sense_true_att = ex.getAttributes().get(sense_true);
			Attribute sense_pred_att = ex.getAttributes().get(sense_pred);
			Attribute id_att = ex.getAttributes().get(id_s);
			Attribute conf_att = ex.getAttributes().get(conf_s);
			
			String ts = ex.getNominalValue(sense_true_att);
			String ps = ex.getNominalValue(sense_pred_att);
			
			// The id is read as a double and cast to int for every map key, so ids 3.0 and 3.7
			// both fall into group 3.
			double id = ex.getValue(id_att);
			double conf = ex.getValue(conf_att);
			// The first example of a group seeds both maps; a later one replaces the entry only
			// when its confidence is strictly greater.
			if (!maxConfidence.contains((int) id)){
				maxConfidence.put((int) id, conf);
				Pair<String, String> p= new Pair<String, String>(ts, ps);
				senseById.put((int) id, p);				
			} else {
				double l_conf = maxConfidence.get((int) id);
				// Because the comparison is strict, ties keep the earlier example: confidences
				// 0.8, 0.9, 0.9 for id 5 keep the second example and its senses.
				if (conf > l_conf){
					maxConfidence.put((int) id, conf);
					Pair<String, String> p= new Pair<String, String>(ts, ps);
					senseById.put((int) id, p);
				}				
			}			
		}
		// The ids come from a HashMap key set, so output rows follow hash order rather than input
		// order.
		for (int i : senseById.keySet()){
			DataRow row = factory.create(attributeList.size());
			Pair<String, String> p = senseById.get(i);
			double c = maxConfidence.get((int) i);
			
			// Pair field b was filled from the predicted sense and field a from the true sense,
			// matching the order the pair was built in.
			row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(p.b));
			row.set(attributeList.get(1), attributeList.get(1).getMapping().mapString(p.a));
			row.set(attributeList.get(2), c);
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
		type = new ParameterTypeString(PARAMETER_CONF_ATTR,
				"The attribute of the confidences.");
		types.add(type);
		return types;
	}
	
	public static void main(String[] args) {
		
	}

}
