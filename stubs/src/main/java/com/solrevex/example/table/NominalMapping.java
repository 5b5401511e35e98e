/*
 * Stand-in for the host program's NominalMapping: the strings of a nominal column and their indices.
 */
package com.solrevex.example.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NominalMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<String> values = new ArrayList<String>();

	private final Map<String, Integer> indices = new HashMap<String, Integer>();

	public NominalMapping() {
	}

	public NominalMapping(NominalMapping other) {
		for (String value : other.values) {
			mapString(value);
		}
	}

	/** The index of the string, added if new; -1 for null (a missing value). */
	public int mapString(String value) {
		if (value == null) {
			return -1;
		}
		Integer index = indices.get(value);
		if (index == null) {
			index = values.size();
			values.add(value);
			indices.put(value, index);
		}
		return index;
	}

	/** The string of an index, or null when there is none. */
	public String mapIndex(int index) {
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	public String getPositiveString() {
		return mapIndex(values.size() > 1 ? 1 : 0);
	}

	public int size() {
		return values.size();
	}
}
