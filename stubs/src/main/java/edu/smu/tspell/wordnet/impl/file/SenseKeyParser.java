/*
 * Stand-in for JAWS's impl.file.SenseKeyParser (not served), handing on to edu.mit:jwi's parser.
 */
package edu.smu.tspell.wordnet.impl.file;

public class SenseKeyParser {

	public SenseKey parse(String text) {
		return new SenseKey(edu.mit.jwi.data.parse.SenseKeyParser.getInstance().parseLine(text));
	}
}
