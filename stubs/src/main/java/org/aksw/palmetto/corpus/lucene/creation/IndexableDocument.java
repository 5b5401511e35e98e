/*
 * Stand-in for Palmetto's org.aksw.palmetto.corpus.lucene.creation.IndexableDocument (no registry
 * serves Palmetto): a text and its number of tokens, as PositionStoringLuceneIndexCreator indexes it.
 */
package org.aksw.palmetto.corpus.lucene.creation;

public class IndexableDocument {

	final String text;

	final int numberOfTokens;

	public IndexableDocument(String text, int numberOfTokens) {
		this.text = text;
		this.numberOfTokens = numberOfTokens;
	}
}
