/*
 * Stand-in for the host program's macro handler: a plain type that lets the plug-in compile and run.
 */
package com.solrevex;

public class MacroHandler {
}
