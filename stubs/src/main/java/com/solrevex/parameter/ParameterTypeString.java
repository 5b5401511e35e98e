/*
 * Stand-in for the host program's ParameterTypeString.
 */
package com.solrevex.parameter;

public class ParameterTypeString extends ParameterType {

	private static final long serialVersionUID = 1L;

	public ParameterTypeString(String key, String description) {
		super(key, description);
	}

	public ParameterTypeString(String key, String description, String defaultValue) {
		super(key, description);
		setDefaultValue(defaultValue);
	}

	public ParameterTypeString(String key, String description, boolean optional) {
		super(key, description);
		setOptional(optional);
	}

	public ParameterTypeString(String key, String description, boolean optional, boolean expert) {
		this(key, description, optional);
		setExpert(expert);
	}
}
