/*
 * Stand-in for the host program's AttributeRole: the role (label, id, ...) an attribute plays in a set.
 */
package com.solrevex.example;

public class AttributeRole {

	private final Attribute attribute;

	private final String specialName;

	public AttributeRole(Attribute attribute) {
		this(attribute, null);
	}

	public AttributeRole(Attribute attribute, String specialName) {
		this.attribute = attribute;
		this.specialName = specialName;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public String getSpecialName() {
		return specialName;
	}
}
