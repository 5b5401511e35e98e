/*
 * Stand-in for the host program's Operator: ports, parameters and the work an operator does. A
 * parameter's value is the text set for it, else the default of the type that getParameterTypes()
 * declares under its key.
 */
package com.solrevex.operator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.metadata.MDTransformer;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;

public abstract class Operator implements ConfigurationListener {

	private final InputPorts inputPorts = new InputPorts();

	private final OutputPorts outputPorts = new OutputPorts();

	private final MDTransformer transformer = new MDTransformer();

	private final Map<String, String> parameters = new HashMap<String, String>();

	public Operator(OperatorDescription description) {
	}

	public InputPorts getInputPorts() {
		return inputPorts;
	}

	public OutputPorts getOutputPorts() {
		return outputPorts;
	}

	public MDTransformer getTransformer() {
		return transformer;
	}

	public List<ParameterType> getParameterTypes() {
		return new ArrayList<ParameterType>();
	}

	public void doWork() throws OperatorException {
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	private ParameterType findType(String key) {
		for (ParameterType type : getParameterTypes()) {
			if (type.getKey().equals(key)) {
				return type;
			}
		}
		return null;
	}

	public String getParameter(String key) throws UndefinedParameterError {
		String value = parameters.get(key);
		if (value != null) {
			return value;
		}
		ParameterType type = findType(key);
		if (type == null) {
			return null;
		}
		value = type.toString(type.getDefaultValue());
		if (value == null && !type.isOptional()) {
			throw new UndefinedParameterError(key);
		}
		return value;
	}

	public String getParameterAsString(String key) throws UndefinedParameterError {
		return getParameter(key);
	}

	public int getParameterAsInt(String key) throws UndefinedParameterError {
		ParameterType type = findType(key);
		String value = parameters.get(key);
		if (type instanceof ParameterTypeCategory) {
			if (value == null) {
				return (Integer) type.getDefaultValue();
			}
			int index = ((ParameterTypeCategory) type).getIndex(value);
			if (index < 0) {
				throw new UndefinedParameterError(key);
			}
			return index;
		}
		value = getParameter(key);
		if (value == null) {
			return 0;
		}
		try {
			return (int) Math.round(Double.parseDouble(value.trim()));
		} catch (NumberFormatException e) {
			throw new UndefinedParameterError(key);
		}
	}

	public double getParameterAsDouble(String key) throws UndefinedParameterError {
		String value = getParameter(key);
		if (value == null) {
			return 0;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			throw new UndefinedParameterError(key);
		}
	}

	public boolean getParameterAsBoolean(String key) {
		try {
			return Boolean.parseBoolean(getParameter(key));
		} catch (UndefinedParameterError e) {
			return false;
		}
	}

	public File getParameterAsFile(String key) throws UserError {
		String value = getParameter(key);
		return value == null ? null : new File(value);
	}
}
