/*
 * Stand-in for the host program's OperatorDescription: the registry entry an operator is built from.
 */
package com.solrevex.operator;

public class OperatorDescription {

	private final String key;

	private final String className;

	public OperatorDescription(String key, String className) {
		this.key = key;
		this.className = className;
	}

	public String getKey() {
		return key;
	}

	public String getClassName() {
		return className;
	}
}
