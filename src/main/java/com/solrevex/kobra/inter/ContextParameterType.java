/*
 * Composite parameter type for one context constraint, made of five component types in a fixed
 * order: left context word, left context type, distance, right context word and right context
 * type. The two code constructors pass these five to CombinedParameterType in that order, keep
 * them in fields and take an optional list of default rows. The XML constructor builds each
 * component from a child element. The overridden ParameterType hooks return null or false, and
 * setting a default value has no effect.
 */
package com.solrevex.kobra.inter;

import com.solrevex.MacroHandler;
import com.solrevex.io.process.XMLTools;
import com.solrevex.parameter.CombinedParameterType;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.XMLException;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContextParameterType extends CombinedParameterType {

	private static final long serialVersionUID = -6101604413822993455L;

	/**
	 * Element and attribute names used for the XML form of this type.
	 */
	private static final String ELEMENT_KEY_TYPE = "KeyType";

	private static final String ELEMENT_VALUE_TYPE = "ValueType";

	private static final String ELEMENT_DEFAULT_ENTRIES = "DefaultEntries";

	private static final String ELEMENT_ENTRY = "Entry";

	private static final String ATTRIBUTE_KEY = "key";

	private static final String ATTRIBUTE_VALUE = "value";

	/**
	 * Default rows as string arrays; the list starts empty and is replaced by the list given to
	 * the full constructor.
	 */
	private List<String[]> defaultList = new LinkedList<String[]>();

	private final ParameterType leftContextWord;
	private final ParameterType leftContextType;
	private final ParameterType distance;
	private final ParameterType rightContextWord;
	private final ParameterType rightContextType;

	public ContextParameterType(Element element) throws XMLException {
		super(element);
		// Each of the five components is created from the element's ValueType child, looked up the
		// same way each time.
		this.leftContextWord = ParameterType.createType(XMLTools.getChildElement(element, ELEMENT_VALUE_TYPE, true));
		this.leftContextType = ParameterType.createType(XMLTools.getChildElement(element, ELEMENT_VALUE_TYPE, true));
		this.distance = ParameterType.createType(XMLTools.getChildElement(element, ELEMENT_VALUE_TYPE, true));
		this.rightContextWord = ParameterType.createType(XMLTools.getChildElement(element, ELEMENT_VALUE_TYPE, true));
		this.rightContextType = ParameterType.createType(XMLTools.getChildElement(element, ELEMENT_VALUE_TYPE, true));
	}

	public ContextParameterType(String key, String description, ParameterType leftContextWord, ParameterType leftContextType, ParameterType distance,
			ParameterType rightContextWord, ParameterType rightContextType, boolean expert) {
		// Delegates with a new empty default list, then applies the expert flag.
		this(key, description, leftContextWord, leftContextType, distance, rightContextWord, rightContextType, new LinkedList<String[]>());
		this.setExpert(expert);
	}

	public ContextParameterType(String key, String description, ParameterType leftContextWord, ParameterType leftContextType, ParameterType distance,
			ParameterType rightContextWord, ParameterType rightContextType, List<String[]> defaultList) {
		// The order of this array fixes the order of the combined sub-parameters.
		super(key, description, new ParameterType[] { leftContextWord, leftContextType, distance, rightContextWord, rightContextType });
		this.defaultList = defaultList;
		this.leftContextWord = leftContextWord;
		this.leftContextType = leftContextType;
		this.distance = distance;
		this.rightContextWord = rightContextWord;
		this.rightContextType = rightContextType;
	}

	/**
	 * @see com.solrevex.parameter.ParameterType#getRange()
	 */
	@Override
	public String getRange() {
		// This composite type gives no range text and no default value.
		return null;
	}

	/**
	 * @see com.solrevex.parameter.ParameterType#getDefaultValue()
	 */
	@Override
	public Object getDefaultValue() {
		return null;
	}

	/**
	 * @see com.solrevex.parameter.ParameterType#setDefaultValue(java.lang.Object)
	 */
	@Override
	public void setDefaultValue(Object defaultValue) {
		// ignore
	}

	/**
	 * @return false
	 * @see com.solrevex.parameter.ParameterType#isNumerical()
	 */
	@Override
	public boolean isNumerical() {
		// The combined value is never treated as a number.
		return false;
	}

	public String getXML(String indent, String key, String value, boolean hideDefault) {
		return null;
	}

	/**
	 * @see com.solrevex.parameter.ParameterType#getXML(java.lang.String, java.lang.String, boolean,
	 *      org.w3c.dom.Document)
	 */
	@Override
	public Element getXML(String key, String value, boolean hideDefault, Document doc) {
		return null;
	}

	/**
	 * @see com.solrevex.parameter.ParameterType#substituteMacros(java.lang.String,
	 *      com.solrevex.MacroHandler)
	 */
	@Override
	public String substituteMacros(String parameterValue, MacroHandler mh) {
		return null;
	}

	public static void main(String[] args) {

	}
}
