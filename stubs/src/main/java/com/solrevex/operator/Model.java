/*
 * Stand-in for the host program's Model: a model object delivered on a port.
 */
package com.solrevex.operator;

public interface Model extends IOObject {
}
