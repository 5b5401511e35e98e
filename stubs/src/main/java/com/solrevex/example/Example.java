/*
 * Stand-in for the host program's Example: a live view of one row through its set's attributes.
 */
package com.solrevex.example;

import com.solrevex.example.table.DataRow;

public class Example {

	private final DataRow row;

	private final ExampleSet set;

	public Example(DataRow row, ExampleSet set) {
		this.row = row;
		this.set = set;
	}

	public DataRow getDataRow() {
		return row;
	}

	public Attributes getAttributes() {
		return set.getAttributes();
	}

	public double getValue(Attribute attribute) {
		return row.get(attribute);
	}

	public void setValue(Attribute attribute, double value) {
		row.set(attribute, value);
	}

	public String getNominalValue(Attribute attribute) {
		double value = getValue(attribute);
		String text = Double.isNaN(value) ? null : attribute.getMapping().mapIndex((int) value);
		return text == null ? "?" : text;
	}

	/** Text of a nominal cell; a number as decimal text, without ".0" for whole numbers. */
	public String getValueAsString(Attribute attribute) {
		if (attribute.isNominal()) {
			return getNominalValue(attribute);
		}
		double value = getValue(attribute);
		if (Double.isNaN(value)) {
			return "?";
		}
		if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}

	private double special(Attribute attribute) {
		return attribute == null ? Double.NaN : getValue(attribute);
	}

	public double getLabel() {
		return special(getAttributes().getLabel());
	}

	public void setLabel(double value) {
		setValue(getAttributes().getLabel(), value);
	}

	public double getPredictedLabel() {
		return special(getAttributes().getPredictedLabel());
	}

	public void setPredictedLabel(double value) {
		setValue(getAttributes().getPredictedLabel(), value);
	}

	public double getId() {
		return special(getAttributes().getId());
	}

	public double getWeight() {
		return special(getAttributes().getWeight());
	}

	/** Stores the confidence in the special attribute "confidence_" + class, where the set has one. */
	public void setConfidence(String classValue, double confidence) {
		Attribute attribute = getAttributes().getSpecial("confidence_" + classValue);
		if (attribute != null) {
			setValue(attribute, confidence);
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (Attribute attribute : getAttributes().allAttributes()) {
			if (b.length() > 0) {
				b.append(", ");
			}
			b.append(attribute.getName()).append('=').append(getValueAsString(attribute));
		}
		return b.toString();
	}
}
