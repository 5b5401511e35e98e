/*
 * Stand-in for the host program's UndefinedParameterError: a mandatory parameter without a value.
 */
package com.solrevex.parameter;

import com.solrevex.operator.UserError;

public class UndefinedParameterError extends UserError {

	private static final long serialVersionUID = 1L;

	public UndefinedParameterError(String key) {
		super("parameter '" + key + "' is not set");
	}
}
