/*
 * Stand-in for the host program's ParameterTypeConfiguration: a button that opens a configuration
 * wizard for its operator.
 */
package com.solrevex.parameter;

import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.gui.wizards.ConfigurationWizardCreator;

public class ParameterTypeConfiguration extends ParameterType {

	private static final long serialVersionUID = 1L;

	public static final String PARAMETER_DEFAULT_CONFIGURATION_NAME = "configure_operator";

	private final Class<? extends ConfigurationWizardCreator> wizardCreatorClass;

	private final transient ConfigurationListener wizardListener;

	public ParameterTypeConfiguration(Class<? extends ConfigurationWizardCreator> wizardCreatorClass, ConfigurationListener wizardListener) {
		super(PARAMETER_DEFAULT_CONFIGURATION_NAME, "Configure this operator by means of a wizard.");
		this.wizardCreatorClass = wizardCreatorClass;
		this.wizardListener = wizardListener;
		setOptional(true);
	}

	public Class<? extends ConfigurationWizardCreator> getWizardCreatorClass() {
		return wizardCreatorClass;
	}

	public ConfigurationListener getWizardListener() {
		return wizardListener;
	}
}
