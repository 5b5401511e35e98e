/*
 * Stand-in for the host program's ConfigurationListener: whoever a configuration wizard reports to.
 */
package com.solrevex.gui.wizards;

public interface ConfigurationListener {
}
