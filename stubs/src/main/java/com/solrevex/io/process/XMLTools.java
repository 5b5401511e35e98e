/*
 * Stand-in for the host program's XMLTools.
 */
package com.solrevex.io.process;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.solrevex.tools.XMLException;

public class XMLTools {

	public static Element getChildElement(Element father, String tagName, boolean mandatory) throws XMLException {
		NodeList children = father.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && ((Element) child).getTagName().equals(tagName)) {
				return (Element) child;
			}
		}
		if (mandatory) {
			throw new XMLException("missing element <" + tagName + "> in <" + father.getTagName() + ">");
		}
		return null;
	}
}
