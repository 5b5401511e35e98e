/*
 * Stand-in for the host program's FastExample2SparseTransform: the non-zero regular values of an
 * example, by position among the regular attributes.
 */
package com.solrevex.example;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.UserError;

public class FastExample2SparseTransform {

	private final List<Attribute> regular = new ArrayList<Attribute>();

	public FastExample2SparseTransform(ExampleSet exampleSet) throws UserError {
		for (Attribute attribute : exampleSet.getAttributes()) {
			regular.add(attribute);
		}
	}

	public int[] getNonDefaultAttributeIndices(Example example) {
		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < regular.size(); i++) {
			if (example.getValue(regular.get(i)) != 0.0) {
				indices.add(i);
			}
		}
		int[] result = new int[indices.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = indices.get(i);
		}
		return result;
	}

	public double[] getNonDefaultAttributeValues(Example example) {
		int[] indices = getNonDefaultAttributeIndices(example);
		double[] values = new double[indices.length];
		for (int i = 0; i < indices.length; i++) {
			values[i] = example.getValue(regular.get(indices[i]));
		}
		return values;
	}
}
