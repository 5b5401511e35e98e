/*
 * Stand-in for the host program's Encoding helper: the encoding parameter of file operators.
 */
package com.solrevex.tools.io;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeStringCategory;

public class Encoding {

	public static final String PARAMETER_ENCODING = "encoding";

	public static List<ParameterType> getParameterTypes(Operator operator) {
		List<ParameterType> types = new ArrayList<ParameterType>();
		types.add(new ParameterTypeStringCategory(PARAMETER_ENCODING, "The encoding used for reading or writing files.", new String[] { "UTF-8", "ISO-8859-1",
				"US-ASCII", "UTF-16" }, "UTF-8"));
		return types;
	}
}
