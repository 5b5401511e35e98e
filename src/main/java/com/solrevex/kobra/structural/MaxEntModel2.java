/*
 * Scores an example set with trained maximum-entropy weights and, instead of labelling the input
 * rows, builds a new example set with one row per group id. Groups are runs of consecutive rows
 * sharing the id attribute. getProbs turns each row's weighted sum into a log-probability within
 * its group, and the row with the highest one decides the group's reported label and confidence.
 */
package com.solrevex.kobra.structural;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.tools.Ontology;

import gnu.trove.TIntArrayList;
import gnu.trove.map.hash.TIntDoubleHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opennlp.tools.util.Pair;

public class MaxEntModel2 extends PredictionModel {

	private static final long serialVersionUID = -5483276252375703615L;
	
	/**
	 * Applied by position to the columns of each data row, so the array must be at least as long
	 * as a row.
	 */
	double[] weights = null;
	
	public MaxEntModel2(ExampleSet trainingExampleSet, double[] w) {
		super(trainingExampleSet);
		weights = w;
	}

	@Override
	public ExampleSet performPrediction(final ExampleSet exampleSet, Attribute predictedLabel) throws OperatorException {

		int lastId = -1;
		
		int common = 0;
		int ids = 0;
		
		//TODO: Make dynamic
		double[][] data = new double[exampleSet.size()][exampleSet
		       				.getExample(0).getAttributes().size()];
		       		
		TIntArrayList list = new TIntArrayList();
		TIntArrayList listTrues = new TIntArrayList();
		
		
		lastId = -1;
		// Columns follow the attribute iteration order, and a group starts at each row whose id
		// differs from the previous row's.
		for (int i = 0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);

			Attribute sense_true_att = ex.getAttributes().getLabel();
			Attribute id_att = ex.getAttributes().getId();

			String ts = ex.getNominalValue(sense_true_att);
			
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
		
		if (list.get(list.size()-1) != exampleSet.size()) {
			list.add(exampleSet.size());
		}
		
		// Gives one log-probability per row, normalized within its group.
		double[] props = getProbs(data, list.toNativeArray());
		
		HashMap<Integer, Pair<String,String>> map2 = new HashMap<Integer, Pair<String,String>>();
		TIntDoubleHashMap confTrueSense = new TIntDoubleHashMap(); 
		TIntDoubleHashMap map1 = new TIntDoubleHashMap(); 
		
		for (int i = 0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);
			Attribute sense_pred_att = ex.getAttributes().getLabel();
			Attribute id_att = ex.getAttributes().getId();


			String ps = ex.getNominalValue(sense_pred_att);
			
			double id = ex.getValue(id_att);

			double conf = props[i];

			// map1 keeps each id's best log-probability and map2 the label of that row; only the
			// pair's second element is read later, and ties keep the earlier row.
			if (!map1.contains((int)id)) {
				map1.put((int)id, conf);
				Pair<String,String> p = new Pair<String,String>("",ps);
				map2.put((int)id,p);
			} else {
				double l_conf = map1.get((int)id);
				if (conf > l_conf) {
					map1.put((int)id, conf);
					Pair<String,String> p = new Pair<String,String>("",ps);
					map2.put((int)id,p);
				}
			}

		}
		
		// Output columns are id, pred_sense and confidence, filled by index below.
		List<Attribute> attributeList = new ArrayList<Attribute>();
		

		attributeList.add(AttributeFactory.createAttribute("id",
				Ontology.INTEGER));
		attributeList.add(AttributeFactory.createAttribute("pred_sense",
				Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("confidence",
				Ontology.NUMERICAL));

		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(14, '.');

		
		// coarse is fixed to false, so the truncation block below never runs.
		boolean coarse = false;
		// Output rows come in HashMap key order, not input order.
		for (int i: map2.keySet()) {
			DataRow row = factory.create(attributeList.size());

			Pair<String,String> p = map2.get(i);
			double c = map1.get(i);
			
			
			row.set(attributeList.get(0), i);
			String b = p.b;
			String a = p.a;
			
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
			
			row.set(attributeList.get(1), attributeList.get(1).getMapping()
					.mapString(b));
			// Turns the best log-probability back into a within-group probability, at most 1.
			row.set(attributeList.get(2), Math.exp(c));

			table.addDataRow(row);
		}

		ExampleSet set = new SimpleExampleSet(table);	

		return set;
	}
	
	/**
	 * Performs the same computation as MaxEntModel.getProbs: within each group the weighted sums
	 * are exponentiated and totalled, and each row gets its sum minus the log of that total, so
	 * the exponentiated results of one group add up to 1. Rows outside every range stay 0.
	 */
	public double[] getProbs(double[][] data, int[] idx) {
		double[] p = new double[data.length];

		for (int i = 0; i < idx.length-1; i++) {

			double N = 0;
			for (int j = idx[i]; j < idx[i + 1]; j++) {
				double[] f = data[j];

				double tmp = 0;
				for (int k = 0; k < f.length; k++) {
					tmp += weights[k] * f[k];
				}

				N += Math.exp(tmp);
			}

			for (int j = idx[i]; j < idx[i + 1]; j++) {
				double[] f = data[j];

				double tmp = 0;
				for (int k = 0; k < f.length; k++) {
					tmp += weights[k] * f[k];
				}
				p[j] = tmp - Math.log(N);

			}
		}

		return p;

	}
}
