/*
 * Applies trained maximum-entropy weights to an example set grouped by its id attribute, and marks
 * the single best-scoring row of each group as the positive prediction. performPrediction copies
 * each row's attribute values into a matrix and records the group boundaries. It then gets per-row
 * log-probabilities from getProbs and writes a "1" or "-1" label, plus a confidence, back into the
 * same example set, which it returns.
 */
package com.solrevex.kobra.structural;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;

import gnu.trove.TIntArrayList;
import gnu.trove.map.hash.TIntDoubleHashMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.HashMap;

import opennlp.tools.util.Pair;

public class MaxEntModel extends PredictionModel {

	private static final long serialVersionUID = -5483276252375703615L;
	
	/**
	 * Weight k multiplies column k of each data row, so the array must be at least as long as a
	 * row.
	 */
	double[] weights = null;
	
	public MaxEntModel(ExampleSet trainingExampleSet, double[] w) {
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
		// The label attribute supplies the sense and the id attribute the grouping; groups start
		// where the id changes, so rows of one id must be contiguous.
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
		
		// Closes the boundary list with the row count so the last group ends at the final row.
		if (list.get(list.size()-1) != exampleSet.size()) {
			list.add(exampleSet.size());
		}
		
		double[] props = getProbs(data, list.toNativeArray());
		
		HashMap<Integer, Pair<String,String>> map2 = new HashMap<Integer, Pair<String,String>>();
		TIntDoubleHashMap confTrueSense = new TIntDoubleHashMap(); 
		TIntDoubleHashMap map1 = new TIntDoubleHashMap(); 
		TIntIntHashMap mapBestId2Index = new TIntIntHashMap(); 
		
		for (int i = 0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);
			Attribute sense_pred_att = ex.getAttributes().getLabel();
			Attribute id_att = ex.getAttributes().getId();


			String ps = ex.getNominalValue(sense_pred_att);
			
			double id = ex.getValue(id_att);

			double conf = props[i];

			// Tracks each id's highest log-probability and the row index where it occurs; ties
			// keep the earlier row.
			if (!map1.contains((int)id)) {
				map1.put((int)id, conf);
				Pair<String,String> p = new Pair<String,String>("",ps);
				map2.put((int)id,p);
				mapBestId2Index.put((int)id, i);
			} else {
				double l_conf = map1.get((int)id);
				if (conf > l_conf) {
					map1.put((int)id, conf);
					Pair<String,String> p = new Pair<String,String>("",ps);
					map2.put((int)id,p);
					mapBestId2Index.put((int)id, i);
				}
			}

		}
		
		
		lastId = -1;
		for (int i = 0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);
			Attribute sense_true_att = ex.getAttributes().getLabel();
			Attribute id_att = ex.getAttributes().getId();

			String ts = ex.getNominalValue(sense_true_att);
			
			double id = ex.getValue(id_att);

			Pair<String, String> p = map2.get((int)id);
			int idx = mapBestId2Index.get((int)id);
			
			// the best-scoring example of each group is the positive one
			String prediction = idx == i ? "1" : "-1";
			
			double c = map1.get((int)id);
			
			ex.setValue(predictedLabel, predictedLabel.getMapping()
					.mapString(prediction));
			// Every row, positive or not, gets the exponentiated log score (its within-group
			// probability) as the positive-class confidence.
			ex.setConfidence(predictedLabel.getMapping().getPositiveString(), Math.exp(props[i]));
		}
		

		return exampleSet;
	}
	
	/**
	 * Returns log-probabilities normalized within each group from idx[i] up to idx[i+1]. For two
	 * rows with weighted sums 0 and ln 3, N is 4, so they get log 0.25 and log 0.75. Rows outside
	 * every range stay 0, and a sum large enough to overflow exp makes N infinite, so every finite
	 * score in that group becomes negative infinity.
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
