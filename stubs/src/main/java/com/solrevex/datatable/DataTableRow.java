/*
 * Stand-in for the host program's DataTableRow.
 */
package com.solrevex.datatable;

public class DataTableRow {

	private final double[] values;

	public DataTableRow(double[] values) {
		this.values = values;
	}

	public double getValue(int column) {
		return values[column];
	}
}
