/*
 * Stand-in for the host program's text Document: a text and its live token sequence.
 */
package com.solrevex.operator.text;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;

public class Document implements IOObject {

	private final String text;

	private List<Token> tokens;

	public Document(String text) {
		this.text = text;
		this.tokens = new ArrayList<Token>();
		for (String part : text.split("\\s+")) {
			if (!part.isEmpty()) {
				tokens.add(new Token(part, 1.0f));
			}
		}
	}

	public String getText() {
		return text;
	}

	public List<Token> getTokenSequence() {
		return tokens;
	}

	public void setTokenSequence(List<Token> tokens) {
		this.tokens = tokens;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (Token token : tokens) {
			if (b.length() > 0) {
				b.append(' ');
			}
			b.append(token.getToken());
		}
		return b.toString();
	}
}
