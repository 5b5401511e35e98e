/*
 * Stand-in for the host program's Attribute: a named, typed column; nominal and text columns hold
 * indices into their mapping.
 */
package com.solrevex.example;

import com.solrevex.example.table.NominalMapping;
import com.solrevex.tools.Ontology;

public class Attribute implements Cloneable {

	private String name;

	private final int valueType;

	private NominalMapping mapping = new NominalMapping();

	private int tableIndex = -1;

	public Attribute(String name, int valueType) {
		this.name = name;
		this.valueType = valueType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValueType() {
		return valueType;
	}

	public NominalMapping getMapping() {
		return mapping;
	}

	public boolean isNominal() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL);
	}

	public int getTableIndex() {
		return tableIndex;
	}

	public void setTableIndex(int tableIndex) {
		this.tableIndex = tableIndex;
	}

	@Override
	public Object clone() {
		try {
			Attribute copy = (Attribute) super.clone();
			copy.mapping = new NominalMapping(mapping);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
