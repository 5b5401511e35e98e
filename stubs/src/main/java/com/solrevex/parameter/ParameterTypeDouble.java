/*
 * Stand-in for the host program's ParameterTypeDouble.
 */
package com.solrevex.parameter;

public class ParameterTypeDouble extends ParameterType {

	private static final long serialVersionUID = 1L;

	private final double min;

	private final double max;

	public ParameterTypeDouble(String key, String description, double min, double max, double defaultValue) {
		super(key, description);
		this.min = min;
		this.max = max;
		setDefaultValue(defaultValue);
	}

	@Override
	public String getRange() {
		return "real; " + min + "-" + max;
	}

	@Override
	public boolean isNumerical() {
		return true;
	}
}
