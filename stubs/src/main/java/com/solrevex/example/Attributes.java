/*
 * Stand-in for the host program's Attributes: the regular attributes of an example set in column
 * order (what iteration and size() cover) and the special ones by role name.
 */
package com.solrevex.example;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Attributes implements Iterable<Attribute> {

	public static final String LABEL_NAME = "label";

	public static final String PREDICTION_NAME = "prediction";

	public static final String ID_NAME = "id";

	public static final String WEIGHT_NAME = "weight";

	private final List<Attribute> regular = new ArrayList<Attribute>();

	private final Map<String, Attribute> special = new LinkedHashMap<String, Attribute>();

	@Override
	public Iterator<Attribute> iterator() {
		return regular.iterator();
	}

	public int size() {
		return regular.size();
	}

	public void addRegular(Attribute attribute) {
		regular.add(attribute);
	}

	/** A regular attribute of that name, else a special one, else null. */
	public Attribute get(String name) {
		if (name == null) {
			return null;
		}
		for (Attribute attribute : regular) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		for (Attribute attribute : special.values()) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	/** The attribute in that role, else a special attribute of that name. */
	public Attribute getSpecial(String role) {
		Attribute attribute = special.get(role);
		if (attribute != null) {
			return attribute;
		}
		for (Attribute a : special.values()) {
			if (a.getName().equals(role)) {
				return a;
			}
		}
		return null;
	}

	public void setSpecialAttribute(Attribute attribute, String role) {
		regular.remove(attribute);
		special.values().remove(attribute);
		special.put(role, attribute);
	}

	public Attribute getLabel() {
		return special.get(LABEL_NAME);
	}

	public void setLabel(Attribute attribute) {
		setSpecialAttribute(attribute, LABEL_NAME);
	}

	public Attribute getPredictedLabel() {
		return special.get(PREDICTION_NAME);
	}

	public void setPredictedLabel(Attribute attribute) {
		setSpecialAttribute(attribute, PREDICTION_NAME);
	}

	public Attribute getId() {
		return special.get(ID_NAME);
	}

	public Attribute getWeight() {
		return special.get(WEIGHT_NAME);
	}

	public AttributeRole getRole(Attribute attribute) {
		for (Map.Entry<String, Attribute> entry : special.entrySet()) {
			if (entry.getValue() == attribute) {
				return new AttributeRole(attribute, entry.getKey());
			}
		}
		return new AttributeRole(attribute);
	}

	public Map<String, Attribute> getSpecialAttributes() {
		return special;
	}

	/** Regular then special attributes. */
	public List<Attribute> allAttributes() {
		List<Attribute> all = new ArrayList<Attribute>(regular);
		all.addAll(special.values());
		return all;
	}
}
