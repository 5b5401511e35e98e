/*
 * Stand-in for the host program's ParameterTypeRegexp.
 */
package com.solrevex.parameter;

public class ParameterTypeRegexp extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeRegexp(String key, String description, String defaultValue) {
		super(key, description, defaultValue);
	}
}
