/*
 * Stand-in for the host program's MemoryExampleTable: columns in list order, rows in memory.
 */
package com.solrevex.example.table;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;

public class MemoryExampleTable implements ExampleTable {

	private final List<Attribute> attributes = new ArrayList<Attribute>();

	private final List<DataRow> rows = new ArrayList<DataRow>();

	public MemoryExampleTable(List<Attribute> attributes) {
		for (Attribute attribute : attributes) {
			addAttribute(attribute);
		}
	}

	@Override
	public int addAttribute(Attribute attribute) {
		attribute.setTableIndex(attributes.size());
		attributes.add(attribute);
		return attribute.getTableIndex();
	}

	@Override
	public List<Attribute> getAttributes() {
		return attributes;
	}

	@Override
	public int getNumberOfAttributes() {
		return attributes.size();
	}

	public void addDataRow(DataRow row) {
		rows.add(row);
	}

	@Override
	public DataRow getDataRow(int index) {
		return rows.get(index);
	}

	@Override
	public int size() {
		return rows.size();
	}
}
