/*
 * Stand-in for the host program's ParameterTypeInt.
 */
package com.solrevex.parameter;

public class ParameterTypeInt extends ParameterType {

	private static final long serialVersionUID = 1L;

	private final int min;

	private final int max;

	public ParameterTypeInt(String key, String description, int min, int max) {
		super(key, description);
		this.min = min;
		this.max = max;
	}

	public ParameterTypeInt(String key, String description, int min, int max, int defaultValue) {
		this(key, description, min, max);
		setDefaultValue(defaultValue);
	}

	@Override
	public String getRange() {
		return "integer; " + min + "-" + max;
	}

	@Override
	public boolean isNumerical() {
		return true;
	}
}
