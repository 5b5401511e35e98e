/*
 * Stand-in for JAWS's VerbSynset (edu.smu.tspell.wordnet, not served).
 */
package edu.smu.tspell.wordnet;

public interface VerbSynset extends Synset {

	VerbSynset[] getHypernyms();
}
