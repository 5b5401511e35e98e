/*
 * Stand-in for the host program's ConfigurationWizardCreator: a panel that builds a parameter value.
 */
package com.solrevex.gui.wizards;

import java.util.Map;

import com.solrevex.parameter.ParameterType;

public interface ConfigurationWizardCreator {

	String getI18NKey();

	void setParameters(Map<String, String> parameters);

	Map<String, String> getParameters();

	void createConfigurationWizard(ParameterType type, ConfigurationListener listener);
}
