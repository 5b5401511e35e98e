/*
 * Stand-in for the host program's ExampleSet: rows of a table seen through a set of attributes.
 */
package com.solrevex.example;

import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.IOObject;

public interface ExampleSet extends IOObject, Iterable<Example> {

	int size();

	Example getExample(int index);

	Attributes getAttributes();

	ExampleTable getExampleTable();
}
