/*
 * Stand-in for the host program's Base64 helper.
 */
package com.solrevex.io;

public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
