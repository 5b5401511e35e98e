/*
 * Stand-in for the host program's port precondition. Design-time only: nothing is checked here.
 */
package com.solrevex.operator.ports.metadata;

public interface Precondition {
}
