/*
 * Stand-in for the host program's ParameterTypeDirectory.
 */
package com.solrevex.parameter;

public class ParameterTypeDirectory extends ParameterType {

	private static final long serialVersionUID = 1L;

	public ParameterTypeDirectory(String key, String description, String defaultValue) {
		super(key, description);
		setDefaultValue(defaultValue);
	}
}
