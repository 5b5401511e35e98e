/*
 * Stand-in for the host program's ParameterTypeBoolean.
 */
package com.solrevex.parameter;

public class ParameterTypeBoolean extends ParameterType {

	private static final long serialVersionUID = 1L;

	public ParameterTypeBoolean(String key, String description, boolean defaultValue) {
		super(key, description);
		setDefaultValue(defaultValue);
	}

	public ParameterTypeBoolean(String key, String description, boolean defaultValue, boolean expert) {
		this(key, description, defaultValue);
		setExpert(expert);
	}
}
