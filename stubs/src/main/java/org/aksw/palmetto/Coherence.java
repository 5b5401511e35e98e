/*
 * Stand-in for Palmetto's org.aksw.palmetto.Coherence (no registry serves Palmetto): the coherence of
 * each topic's top words from the occurrences a CorpusAdapter counts, the arithmetic mean over word
 * pairs of
 *   umass: log((P(wi,wj) + e) / P(wj)) for each word wi and each word wj ranked before it,
 *          P over documents;
 *   uci:   log((P(wi,wj) + e) / (P(wi) P(wj))) for each pair of words, P over sliding windows;
 *   npmi:  that log ratio divided by -log(P(wi,wj) + e).
 * e is 1e-12; a pair with a word the corpus never holds adds 0. Logarithms are natural.
 */
package org.aksw.palmetto;

import java.io.IOException;
import java.util.BitSet;
import java.util.Map;

import org.aksw.palmetto.corpus.CorpusAdapter;

/**
 * In Palmetto, Coherence is an interface with one implementation per measure. This stub is a
 * single class that switches on calcType.
 */
public class Coherence {

	static final double EPSILON = 1e-12;

	final String calcType;

	final CorpusAdapter corpus;

	Coherence(String calcType, CorpusAdapter corpus) {
		this.calcType = calcType;
		this.corpus = corpus;
	}

	/** One coherence a topic, in the order of the topics; NaN for a topic the index cannot be read for. */
	public double[] calculateCoherences(String[][] topWords) {
		double[] result = new double[topWords.length];
		for (int t = 0; t < topWords.length; t++) {
			try {
				result[t] = coherence(topWords[t]);
			} catch (IOException e) {
				System.err.println("cannot read the index: " + e.getMessage());
				result[t] = Double.NaN;
			}
		}
		return result;
	}

	double coherence(String[] words) throws IOException {
		int n = words.length;
		@SuppressWarnings("unchecked")
		Map<Integer, BitSet>[] occurrences = new Map[n];
		double[] p = new double[n];
		for (int i = 0; i < n; i++) {
			occurrences[i] = corpus.occurrences(words[i].trim());
			p[i] = count(occurrences[i], null) / corpus.getTotal();
		}
		double sum = 0;
		int pairs = 0;
		for (int i = 1; i < n; i++) {
			for (int j = 0; j < i; j++) {
				pairs++;
				double joint = count(occurrences[i], occurrences[j]) / corpus.getTotal();
				if (p[i] == 0 || p[j] == 0) {
					continue;
				}
				if (calcType.equals("umass")) {
					sum += Math.log((joint + EPSILON) / p[j]);
				} else if (calcType.equals("uci")) {
					sum += Math.log((joint + EPSILON) / (p[i] * p[j]));
				} else {
					sum += Math.log((joint + EPSILON) / (p[i] * p[j])) / -Math.log(joint + EPSILON);
				}
			}
		}
		return pairs == 0 ? 0 : sum / pairs;
	}

	/** Documents or windows holding the words of a, and of b too when b is given. */
	static double count(Map<Integer, BitSet> a, Map<Integer, BitSet> b) {
		double count = 0;
		for (Map.Entry<Integer, BitSet> e : a.entrySet()) {
			if (b == null) {
				count += e.getValue().cardinality();
			} else if (b.containsKey(e.getKey())) {
				BitSet both = (BitSet) e.getValue().clone();
				both.and(b.get(e.getKey()));
				count += both.cardinality();
			}
		}
		return count;
	}
}
