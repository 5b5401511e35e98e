/*
 * Stand-in for the host program's SimpleExampleSet: all rows of a table; every column regular, in
 * table order, but those given a role.
 */
package com.solrevex.example.set;

import java.util.Collections;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.table.ExampleTable;

public class SimpleExampleSet extends AbstractExampleSet {

	private final ExampleTable table;

	private final Attributes attributes = new Attributes();

	public SimpleExampleSet(ExampleTable table) {
		this(table, Collections.<Attribute, String> emptyMap());
	}

	public SimpleExampleSet(ExampleTable table, Map<Attribute, String> specialAttributes) {
		this.table = table;
		for (Attribute attribute : table.getAttributes()) {
			String role = specialAttributes.get(attribute);
			if (role == null) {
				attributes.addRegular(attribute);
			} else {
				attributes.setSpecialAttribute(attribute, role);
			}
		}
	}

	@Override
	public int size() {
		return table.size();
	}

	@Override
	public Example getExample(int index) {
		return new Example(table.getDataRow(index), this);
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public ExampleTable getExampleTable() {
		return table;
	}
}
