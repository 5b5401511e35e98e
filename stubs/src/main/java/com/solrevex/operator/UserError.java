/*
 * Stand-in for the host program's UserError: an error the user can mend (missing input, bad parameter).
 */
package com.solrevex.operator;

public class UserError extends OperatorException {

	private static final long serialVersionUID = 1L;

	public UserError(String message) {
		super(message);
	}
}
