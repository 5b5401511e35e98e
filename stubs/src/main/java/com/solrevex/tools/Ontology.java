/*
 * Stand-in for the host program's Ontology: the value types of attributes and their hierarchy.
 */
package com.solrevex.tools;

public class Ontology {

	public static final int ATTRIBUTE_VALUE = 0;

	public static final int NOMINAL = 1;

	public static final int NUMERICAL = 2;

	public static final int INTEGER = 3;

	public static final int REAL = 4;

	public static final int STRING = 5;

	public static final int BINOMINAL = 6;

	public static final OntologyHierarchy ATTRIBUTE_VALUE_TYPE = new OntologyHierarchy(new int[] { -1, ATTRIBUTE_VALUE, ATTRIBUTE_VALUE, NUMERICAL, NUMERICAL, NOMINAL,
			NOMINAL });

	public static class OntologyHierarchy {

		private final int[] parents;

		OntologyHierarchy(int[] parents) {
			this.parents = parents;
		}

		/** True if the first type is the second or lies below it. */
		public boolean isA(int child, int parent) {
			while (child >= 0 && child < parents.length) {
				if (child == parent) {
					return true;
				}
				child = parents[child];
			}
			return false;
		}
	}
}
