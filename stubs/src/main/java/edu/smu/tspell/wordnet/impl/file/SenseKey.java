/*
 * Stand-in for JAWS's impl.file.SenseKey (not served): a WordNet sense key such as
 * "art%1:06:00::", held as edu.mit:jwi's sense key.
 */
package edu.smu.tspell.wordnet.impl.file;

import edu.mit.jwi.item.ISenseKey;

public class SenseKey {

	private final ISenseKey key;

	SenseKey(ISenseKey key) {
		this.key = key;
	}

	public String getFullSenseKeyText() {
		return key.toString();
	}

	@Override
	public String toString() {
		return getFullSenseKeyText();
	}
}
