/*
 * Stand-in for the host program's DataRowFactory. Every row type is a dense row of doubles here.
 */
package com.solrevex.example.table;

public class DataRowFactory {

	public static final String[] TYPE_NAMES = { "double_array", "float_array", "long_array", "int_array", "short_array", "byte_array", "boolean_array",
			"double_sparse_array", "float_sparse_array", "long_sparse_array", "int_sparse_array", "short_sparse_array", "byte_sparse_array",
			"boolean_sparse_array", "sparse_map" };

	public static final int TYPE_DOUBLE_ARRAY = 0;

	public DataRowFactory(int type, char decimalPointCharacter) {
	}

	public DataRow create(int size) {
		return new DataRow(size);
	}
}
