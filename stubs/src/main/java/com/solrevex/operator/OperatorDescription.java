/*
 * Stand-in for the host program's OperatorDescription: the registry entry an operator is built from.
 */
package com.solrevex.operator;

public class OperatorDescription {

	public OperatorDescription(String key, String className) {
	}
}
