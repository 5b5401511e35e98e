/*
 * Stand-in for the host program's ExampleSetFactory: example sets made from matrices, with
 * attributes att1, att2, ...
 */
package com.solrevex.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.tools.Ontology;

public class ExampleSetFactory {

	/** All columns regular; with labels, a numerical label attribute besides. */
	public static ExampleSet createExampleSet(double[][] data, double[] labels) {
		int columns = data.length == 0 ? 0 : data[0].length;
		List<Attribute> attributes = new ArrayList<Attribute>();
		for (int j = 0; j < columns; j++) {
			attributes.add(new Attribute("att" + (j + 1), Ontology.REAL));
		}
		Map<Attribute, String> roles = new HashMap<Attribute, String>();
		Attribute label = null;
		if (labels != null) {
			label = new Attribute("label", Ontology.REAL);
			attributes.add(label);
			roles.put(label, Attributes.LABEL_NAME);
		}
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		for (int i = 0; i < data.length; i++) {
			DataRow row = new DataRow(attributes.size());
			for (int j = 0; j < columns; j++) {
				row.set(attributes.get(j), data[i][j]);
			}
			if (label != null) {
				row.set(label, labels[i]);
			}
			table.addDataRow(row);
		}
		return new SimpleExampleSet(table, roles);
	}

	/** Column labelColumn becomes the label "label", the others att1, att2, ... (1-based). */
	public static ExampleSet createExampleSet(double[][] data, int labelColumn) {
		int columns = data.length == 0 ? 0 : data[0].length;
		List<Attribute> attributes = new ArrayList<Attribute>();
		Map<Attribute, String> roles = new HashMap<Attribute, String>();
		int next = 1;
		for (int j = 0; j < columns; j++) {
			if (j == labelColumn) {
				Attribute label = new Attribute("label", Ontology.REAL);
				roles.put(label, Attributes.LABEL_NAME);
				attributes.add(label);
			} else {
				attributes.add(new Attribute("att" + next++, Ontology.REAL));
			}
		}
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		for (int i = 0; i < data.length; i++) {
			DataRow row = new DataRow(columns);
			for (int j = 0; j < columns; j++) {
				row.set(attributes.get(j), data[i][j]);
			}
			table.addDataRow(row);
		}
		return new SimpleExampleSet(table, roles);
	}
}
