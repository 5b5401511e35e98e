/*
 * Stand-in for the host program's AttributeFactory.
 */
package com.solrevex.example.table;

import com.solrevex.example.Attribute;

public class AttributeFactory {

	public static Attribute createAttribute(String name, int valueType) {
		return new Attribute(name, valueType);
	}

	/** A copy of the attribute, mapping included, free to join another table. */
	public static Attribute createAttribute(Attribute attribute) {
		Attribute copy = (Attribute) attribute.clone();
		copy.setTableIndex(-1);
		return copy;
	}
}
