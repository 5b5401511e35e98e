/*
 * Stand-in for the host program's DataRow: the cells of one row, 0.0 where nothing was set.
 */
package com.solrevex.example.table;

import java.util.Arrays;

import com.solrevex.example.Attribute;

public class DataRow {

	private double[] data;

	public DataRow(int size) {
		data = new double[size];
	}

	public double get(Attribute attribute) {
		int index = attribute.getTableIndex();
		return index < data.length ? data[index] : 0.0;
	}

	public void set(Attribute attribute, double value) {
		int index = attribute.getTableIndex();
		if (index >= data.length) {
			data = Arrays.copyOf(data, index + 1);
		}
		data[index] = value;
	}
}
