/*
 * Stand-in for the host program's ParameterTypeStringCategory: a string with suggested values.
 */
package com.solrevex.parameter;

public class ParameterTypeStringCategory extends ParameterType {

	private static final long serialVersionUID = 1L;

	private final String[] values;

	public ParameterTypeStringCategory(String key, String description, String[] values, String defaultValue) {
		super(key, description);
		this.values = values;
		setDefaultValue(defaultValue);
	}

	@Override
	public String getRange() {
		return String.join(", ", values);
	}
}
