/*
 * Stand-in for the host program's CombinedParameterType: a parameter made of several sub-types.
 */
package com.solrevex.parameter;

import org.w3c.dom.Element;

import com.solrevex.tools.XMLException;

public class CombinedParameterType extends ParameterType {

	private static final long serialVersionUID = 1L;

	public CombinedParameterType(Element element) throws XMLException {
		super(element.getAttribute("key"), element.getAttribute("description"));
	}

	public CombinedParameterType(String key, String description, ParameterType[] types) {
		super(key, description);
	}
}
