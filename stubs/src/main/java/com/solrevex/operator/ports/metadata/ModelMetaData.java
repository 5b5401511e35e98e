/*
 * Stand-in for the host program's ModelMetaData.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.Model;

public class ModelMetaData extends MetaData {

	public ModelMetaData(Class<? extends Model> modelClass, ExampleSetMetaData trainingSet) {
		super(modelClass);
	}
}
