/*
 * Stand-in for the host program's DataTable: rows of numbers.
 */
package com.solrevex.datatable;

import java.util.ArrayList;
import java.util.List;

public class DataTable {

	private final List<DataTableRow> rows = new ArrayList<DataTableRow>();

	public void add(DataTableRow row) {
		rows.add(row);
	}

	public int getNumberOfRows() {
		return rows.size();
	}

	public DataTableRow getRow(int index) {
		return rows.get(index);
	}
}
