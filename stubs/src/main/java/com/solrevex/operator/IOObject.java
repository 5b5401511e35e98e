/*
 * Stand-in for the host program's IOObject: anything that travels between operator ports.
 */
package com.solrevex.operator;

public interface IOObject {
}
