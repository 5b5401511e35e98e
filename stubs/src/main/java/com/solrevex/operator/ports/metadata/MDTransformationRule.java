/*
 * Stand-in for the host program's metadata transformation rule. Metadata plays no part in a run here.
 */
package com.solrevex.operator.ports.metadata;

public interface MDTransformationRule {
}
