/*
 * Stand-in for the host program's XMLException.
 */
package com.solrevex.tools;

public class XMLException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLException(String message) {
		super(message);
	}
}
