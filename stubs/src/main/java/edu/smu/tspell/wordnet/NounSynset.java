/*
 * Stand-in for JAWS's NounSynset (edu.smu.tspell.wordnet, not served).
 */
package edu.smu.tspell.wordnet;

public interface NounSynset extends Synset {

	NounSynset[] getHyponyms();

	NounSynset[] getHypernyms();
}
