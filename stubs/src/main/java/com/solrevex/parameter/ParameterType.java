/*
 * Stand-in for the host program's ParameterType: a declared operator parameter with its key, default
 * and flags. The host resolves an unset parameter to its default through getDefaultValue().
 */
package com.solrevex.parameter;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.solrevex.MacroHandler;
import com.solrevex.tools.XMLException;

public abstract class ParameterType implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;

	private Object defaultValue;

	private boolean optional = false;

	protected ParameterType(String key, String description) {
		this.key = key;
	}

	public static ParameterType createType(Element element) throws XMLException {
		String key = element.getAttribute("key");
		if (key.isEmpty()) {
			throw new XMLException("parameter type without key");
		}
		return new ParameterTypeString(key, element.getAttribute("description"), element.getAttribute("default"));
	}

	public String getKey() {
		return key;
	}

	public void setExpert(boolean expert) {
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isOptional() {
		return optional;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	/** The text form of a value, as getParameter returns it. */
	public String toString(Object value) {
		return value == null ? null : value.toString();
	}

	public String getRange() {
		return "";
	}

	public boolean isNumerical() {
		return false;
	}

	public Element getXML(String key, String value, boolean hideDefault, Document doc) {
		Element element = doc.createElement("parameter");
		element.setAttribute("key", key);
		element.setAttribute("value", value);
		return element;
	}

	public String substituteMacros(String parameterValue, MacroHandler mh) {
		return parameterValue;
	}
}
