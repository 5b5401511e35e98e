/*
 * Stand-in for JAWS's VerbSynset (edu.smu.tspell.wordnet, not served).
 */
package edu.smu.tspell.wordnet;

public interface VerbSynset extends Synset {

	VerbSynset[] getHypernyms();

	/** The verbs that name a particular way of doing this one (WordNet's verb hyponyms). */
	VerbSynset[] getTroponyms();
}
