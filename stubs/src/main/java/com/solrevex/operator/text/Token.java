/*
 * Stand-in for the host program's text Token: a piece of text with a weight.
 */
package com.solrevex.operator.text;

public class Token {

	private final String token;

	private final float weight;

	public Token(String token, float weight) {
		this.token = token;
		this.weight = weight;
	}

	public Token(String token, Token source) {
		this(token, source.weight);
	}

	public String getToken() {
		return token;
	}

	public float getWeight() {
		return weight;
	}

	@Override
	public String toString() {
		return token;
	}
}
