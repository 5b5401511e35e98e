/*
 * Stand-in for the host program's GenerateNewMDRule: an output that creates a new object.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.OutputPort;

public class GenerateNewMDRule implements MDTransformationRule {

	public GenerateNewMDRule(OutputPort output, Class<? extends IOObject> dataClass) {
	}

	public GenerateNewMDRule(OutputPort output, MetaData metaData) {
	}

	public MetaData modifyMetaData(MetaData metaData) {
		return metaData;
	}
}
