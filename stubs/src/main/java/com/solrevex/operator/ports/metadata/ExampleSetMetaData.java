/*
 * Stand-in for the host program's ExampleSetMetaData.
 */
package com.solrevex.operator.ports.metadata;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.ExampleSet;

public class ExampleSetMetaData extends MetaData {

	private final List<AttributeMetaData> attributes = new ArrayList<AttributeMetaData>();

	public ExampleSetMetaData() {
		super(ExampleSet.class);
	}

	public void addAttribute(AttributeMetaData attribute) {
		attributes.add(attribute);
	}
}
