/*
 * Stand-in for the host program's ParameterTypeCategory: one of a list of names. Its default is an
 * index; getParameterAsInt gives the index, getParameter the name.
 */
package com.solrevex.parameter;

public class ParameterTypeCategory extends ParameterType {

	private static final long serialVersionUID = 1L;

	private final String[] categories;

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultValue) {
		super(key, description);
		this.categories = categories;
		setDefaultValue(defaultValue);
	}

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultValue, boolean expert) {
		this(key, description, categories, defaultValue);
		setExpert(expert);
	}

	/** The index of a category given by name or by number, or -1. */
	public int getIndex(String value) {
		for (int i = 0; i < categories.length; i++) {
			if (categories[i].equals(value)) {
				return i;
			}
		}
		try {
			int index = Integer.parseInt(value.trim());
			return index >= 0 && index < categories.length ? index : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public String toString(Object value) {
		if (value instanceof Integer) {
			int index = (Integer) value;
			return index >= 0 && index < categories.length ? categories[index] : null;
		}
		return super.toString(value);
	}

	@Override
	public String getRange() {
		return String.join(", ", categories);
	}
}
