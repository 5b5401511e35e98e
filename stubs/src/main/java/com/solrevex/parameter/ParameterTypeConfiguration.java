/*
 * Stand-in for the host program's ParameterTypeConfiguration: a button that opens a configuration
 * wizard for its operator. The launcher presses it when a process file sets the parameter to true:
 * the wizard opens before the run and the process waits until its windows are closed, so the
 * operator runs with what the user built in it.
 */
package com.solrevex.parameter;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.gui.wizards.ConfigurationWizardCreator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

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

	/** Opens the wizard of each configuration parameter that is set to true for the operator. */
	public static void openWizards(Operator operator) throws OperatorException {
		for (ParameterType type : operator.getParameterTypes()) {
			if (type instanceof ParameterTypeConfiguration && "true".equals(operator.getParameter(type.getKey()))) {
				((ParameterTypeConfiguration) type).openWizard();
			}
		}
	}

	/** Lets the wizard creator open its wizard for the listener and waits until the windows it opened are closed. */
	public void openWizard() throws OperatorException {
		Set<Window> before = new HashSet<Window>(Arrays.asList(Window.getWindows()));
		try {
			EventQueue.invokeAndWait(() -> {
				try {
					wizardCreatorClass.getConstructor().newInstance().createConfigurationWizard(this, wizardListener);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			});
			boolean open = true;
			while (open) {
				open = false;
				for (Window window : Window.getWindows()) {
					open |= !before.contains(window) && window.isDisplayable();
				}
				Thread.sleep(open ? 100 : 0);
			}
			// the wizard hands its result on when its window is closed: let those events run
			EventQueue.invokeAndWait(() -> {
			});
		} catch (Exception e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new OperatorException("cannot open the configuration wizard " + wizardCreatorClass.getSimpleName() + ": " + cause, cause);
		}
	}
}
