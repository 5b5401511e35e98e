/*
 * Stand-in for Palmetto's org.aksw.palmetto.Palmetto (no registry serves Palmetto): the corpus
 * adapter and the coherence calculation for a coherence type, as kobra's LDAEvaluationPalmettoOperator
 * asks for them: "umass" counts documents, "uci" and "npmi" sliding windows of 10 tokens.
 */
package org.aksw.palmetto;

import java.io.IOException;

import org.aksw.palmetto.corpus.CorpusAdapter;

public class Palmetto {

	static final int WINDOW_SIZE = 10;

	/** The adapter over the Lucene index at indexPath, or null (and a message) if none. */
	public static CorpusAdapter getCorpusAdapter(String calcType, String indexPath) {
		try {
			if ("umass".equals(calcType)) {
				return new CorpusAdapter(indexPath, 0);
			}
			if ("uci".equals(calcType) || "npmi".equals(calcType)) {
				return new CorpusAdapter(indexPath, WINDOW_SIZE);
			}
			System.err.println("unknown coherence type " + calcType);
		} catch (IOException e) {
			System.err.println("cannot open the index " + indexPath + ": " + e);
		}
		return null;
	}

	/** The coherence of that type over the adapter, or null for an unknown type. */
	public static Coherence getCoherence(String calcType, CorpusAdapter corpusAdapter) {
		// Palmetto also knows C_V, C_P and C_A; here they give null.
		if ("umass".equals(calcType) || "uci".equals(calcType) || "npmi".equals(calcType)) {
			return new Coherence(calcType, corpusAdapter);
		}
		return null;
	}
}
