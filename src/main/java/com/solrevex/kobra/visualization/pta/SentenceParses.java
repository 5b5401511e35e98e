package com.solrevex.kobra.visualization.pta;

import java.util.List;

import org.w3c.dom.Node;

/**
 * A sentence with the parse nodes read for it from a parses file.
 */
public class SentenceParses {

	/** The sentence text. */
	public String sentence;

	/** The parse elements of the sentence. */
	public List<Node> parses;

	/** The sentence, as a list shows it. */
	@Override
	public String toString() {
		// Returns the field as it is, so a sentence never set shows as null.
		return sentence;
	}
}
