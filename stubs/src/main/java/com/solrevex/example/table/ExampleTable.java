/*
 * Stand-in for the host program's ExampleTable: the columns and rows behind example sets.
 */
package com.solrevex.example.table;

import java.util.List;

import com.solrevex.example.Attribute;

public interface ExampleTable {

	int addAttribute(Attribute attribute);

	List<Attribute> getAttributes();

	int getNumberOfAttributes();

	DataRow getDataRow(int index);

	int size();
}
