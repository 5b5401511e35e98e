/*
 * Stand-in for the host program's AttributeMetaData.
 */
package com.solrevex.operator.ports.metadata;

public class AttributeMetaData {

	public AttributeMetaData(String name, int valueType) {
	}
}
