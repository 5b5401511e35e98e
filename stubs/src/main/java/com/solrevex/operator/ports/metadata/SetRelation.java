/*
 * Stand-in for the host program's SetRelation.
 */
package com.solrevex.operator.ports.metadata;

public enum SetRelation {
	SUBSET, SUPERSET, EQUAL, UNKNOWN
}
