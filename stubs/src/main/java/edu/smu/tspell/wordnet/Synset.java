/*
 * Stand-in for JAWS's Synset (edu.smu.tspell.wordnet, not served): a WordNet synset.
 */
package edu.smu.tspell.wordnet;

public interface Synset {

	/** The gloss without its quoted usage examples. */
	String getDefinition();

	/** The quoted usage examples of the gloss, quotes kept. */
	String[] getUsageExamples();

	/** The word forms, multi-word forms with spaces. */
	String[] getWordForms();

	SynsetType getType();
}
