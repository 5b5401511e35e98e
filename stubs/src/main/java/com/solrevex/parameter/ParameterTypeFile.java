/*
 * Stand-in for the host program's ParameterTypeFile.
 */
package com.solrevex.parameter;

public class ParameterTypeFile extends ParameterType {

	private static final long serialVersionUID = 1L;

	public ParameterTypeFile(String key, String description, String extension, String defaultValue) {
		super(key, description);
		setDefaultValue(defaultValue);
	}
}
