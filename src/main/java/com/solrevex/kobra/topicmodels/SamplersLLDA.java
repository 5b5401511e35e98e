/*
 * Fits topics to tokens with a collapsed Gibbs sampler over flat count tables indexed by word,
 * document and topic. init gives every token a random topic and fills the tables; GibbsSampling
 * then resamples each token's topic in a fixed shuffled order and keeps the tables in step with
 * topics[]. Late in sampling it adds averaged probabilities to theta and phi through
 * updateDistributions. The accessors read either those averages or the final counts. init must run
 * before GibbsSampling, and the distribution getters give averages only after sampling passes
 * burn-in.
 */
package com.solrevex.kobra.topicmodels;

import gnu.trove.list.array.TIntArrayList;

import java.util.Random;

public class SamplersLLDA {
	int[] words ;
	int[] docs;
	int[] topics;
	
	/**
	 * Counts are flattened row-major with numTopics entries per row, so word w's count for topic k
	 * sits at w * numTopics + k; doctopiccounts uses the same layout per document.
	 */
	int[] wordtopiccounts;
	int[] doctopiccounts;
	int[] topiccounts;
	int numTokens = 0;
	int numTopics = 4;
	int maxIter = 1000;
	int numWords;
	int numDocs;
	int[][] labels;
	
	double BETA = 0.1;
	double ALPHA = 0.25;
	double WBETA;
	
	double[] probs;
	
	public SamplersLLDA() {}
	
	/**
	 * Expects docIds and wordIds as parallel arrays with one entry per token, word ids below
	 * numWords and document ids below numDocs; the arrays themselves are kept as words and docs,
	 * and the tables end up holding exactly the counts of the random start.
	 */
	public void init(int[] docIds, int[] wordIds, int numTopics, int numWords, int numDocs, int iter, double beta, double alpha) {
		maxIter = iter;
		BETA = beta;
		ALPHA = alpha;
		int topic = 0;
		this.numTokens = wordIds.length;
		this.numTopics = numTopics;
		this.numDocs = numDocs;
		this.numWords = numWords;
		topics = new int[numTokens];
		wordtopiccounts = new int[numWords  * numTopics];
		doctopiccounts = new int[numDocs * numTopics];
		topiccounts = new int[numTopics];
		words = wordIds;
		docs = docIds;
		for (int i = 0; i < wordIds.length; i++) { // randomly assigning words to topics
			int wi = words[i];
			int di = docs[i];
			// A fresh unseeded Random for each token, so the starting assignment differs between
			// runs.
			topic = new Random().nextInt(numTopics); 
			topics[i] = topic;
			wordtopiccounts[wi * numTopics + topic]++; 
			doctopiccounts[di * numTopics + topic]++; 
			topiccounts[topic]++; 
		}
		
	}
	
	/**
	 * Filled by GibbsSampling with each token's last drawn topic; null before that.
	 */
	int[] tokenToTopic = null;
	
	public int[] getTokenToTopic() {
		return tokenToTopic;
	}
	
	public void GibbsSampling() {
		// With maxIter 1000, burnIn is 900, so states are accumulated at iterations 900, 902, ...,
		// 998, fifty times.
		int burnIn = (int) (maxIter * 0.9);
		int topic = 0;
		WBETA = numWords * BETA;
		probs = new double[numTopics];
		tokenToTopic = new int[numTokens];
		TIntArrayList ll = new TIntArrayList(numTokens);
		for (int i = 0; i < numTokens; i++)
	    	ll.add(i);
		// The fixed seed 2000 makes the visiting order identical on every run and every sweep;
		// only the topic draws vary.
		ll.shuffle(new Random(2000L));
		
		for (int iter = 0; iter < maxIter; iter++) {
			for (int ii = 0; ii < numTokens; ii++) {
				int i = ll.get(ii);
				int wi = words[i];
				int di = docs[i];
				topic = topics[i];

				// The token's own assignment is removed from all three tables before scoring, so
				// the conditional counts only the other tokens.
				topiccounts[topic]--;
				int wioffset = wi * numTopics;
				int dioffset = di * numTopics;

				wordtopiccounts[wioffset + topic]--;
				doctopiccounts[dioffset + topic]--;

				double totprob = 0;
				int docCounts = 0;
				for (int j = 0; j < numTopics; j++) {
					docCounts += doctopiccounts[dioffset + j];
				}
				
				for (int j = 0; j < numTopics; j++) {
					// Unnormalised conditional: smoothed share of word wi in topic j times the
					// smoothed count of topic j in document di; the document-length denominator is
					// the same for every j and is left out.
					probs[j] = (wordtopiccounts[wioffset + j] + BETA) / (topiccounts[j] + WBETA) * (doctopiccounts[dioffset + j] + ALPHA);
					totprob += probs[j];
				}

				// draw from multinomial here
				double r = totprob * Math.random();
				// Inverse-CDF draw: r is uniform in [0, totprob) and the loop walks the running
				// sum, e.g. probs 0.2, 0.5, 0.3 with r 0.6 passes 0.2, reaches 0.7 at topic 1 and
				// stops there.
				double max = probs[0];
				topic = 0; 
				while (r > max) { 
					topic++;
					max += probs[topic];
				}
				topics[i] = topic;

				// Adding the new topic back restores the invariant that the tables equal the
				// counts of topics[].
				wordtopiccounts[wioffset + topic]++;
				doctopiccounts[dioffset + topic]++;
				topiccounts[topic]++;
				tokenToTopic[i] = topic;
			}
			//threshold negative values
			for (int i = 0; i < numWords  * numTopics; i++) {
				// Negative counts are clamped to 0 after each sweep, so the probability terms
				// never go below the smoothing constants.
				if (wordtopiccounts[i] < 0) {
					wordtopiccounts[i] = 0;
				}
			}
			for (int i = 0; i < numDocs  * numTopics; i++) {
				if (doctopiccounts[i] < 0) {
					doctopiccounts[i] = 0;
				}
			}
			if (iter >= burnIn && iter % 2 == 0) {
				updateDistributions();
			}
		}
	}

	/**
	 * Picks each word's topic with the largest count; the strict comparison keeps the lowest index
	 * on ties, and a word with no counts stays at topic 0.
	 */
	public int[] assignedTopicsToWords() {
		int[] res = new int[numWords];
		double max = 0;
		for (int i = 0; i < numWords; i++) {
			max = 0;
			for (int j = 0; j < numTopics; j++) {
				if (max < wordtopiccounts[i * numTopics + j]) {
					max = wordtopiccounts[i * numTopics + j];
					res[i] = j;
				}
			}
		}
		return res;
	}

	/**
	 * Running sums indexed [topic][word] for theta and [topic][doc] for phi; numStats counts the
	 * states added, so dividing by it yields the average.
	 */
	double[][] phi = null, theta = null;
	int numStats = 0;
	public void updateDistributions() {
		numStats++;
		updateWordDistribution();
		updateDocumentDistribution();
	}

	/**
	 * Adds, for each topic j and word i, the smoothed probability of word i under topic j; over
	 * words each topic sums to 1 when topiccounts matches the word-topic counts, since the
	 * denominator adds numWords * BETA.
	 */
	public void updateWordDistribution() {
		if (theta == null) {
			theta = new double[numTopics][numWords];
		}
		for (int i = 0; i < numWords; i++) {
			for (int j = 0; j < numTopics; j++) {
				theta[j][i] += (wordtopiccounts[i * numTopics + j] + BETA) / (topiccounts[j] + numWords * BETA);
			}
		}
	}
	/**
	 * docCounts is the document's token total, so each added column is its smoothed topic mix,
	 * e.g. counts 3 and 1 with ALPHA 0.25 and two topics give 3.25/4.5 and 1.25/4.5.
	 */
	public void updateDocumentDistribution() {
		if (phi == null) {
			phi = new double[numTopics][numDocs];
		}
		for (int i = 0; i < numDocs; i++) {
			int docCounts = 0;
			for (int j = 0; j < numTopics; j++) {
				docCounts += doctopiccounts[i * numTopics + j];
			}
			for (int j = 0; j < numTopics; j++) {
				phi[j][i] += (doctopiccounts[i * numTopics + j] + ALPHA) / (docCounts + numTopics * ALPHA);
			}
		}
		
	}
	

	
	/**
	 * Returns the averaged theta when any state was accumulated, otherwise the same smoothed
	 * estimate from the current counts alone.
	 */
	public double[][] wordDistribution() {
		double [][] res = new double[numTopics][numWords];
		if (numStats > 0) {
			for (int i = 0; i < numWords; i++) {
				for (int j = 0; j < numTopics; j++) {
					res[j][i] = theta[j][i] / numStats;
				}
			}
			return res;
		} else {
			for (int i = 0; i < numWords; i++) {
				for (int j = 0; j < numTopics; j++) {
					res[j][i] =  (wordtopiccounts[i * numTopics + j] + BETA) / (topiccounts[j] + numWords * BETA);
				}
			}
			return res;
		}
		
	}
		
	
	
	/**
	 * Returns the averaged phi when any state was accumulated, otherwise the smoothed topic mix of
	 * each document from its current counts.
	 */
	public double[][] documentDistribution() {
		double [][] res = new double[numTopics][numDocs];
		if (numStats > 0) {
			for (int i = 0; i < numDocs; i++) {
				for (int j = 0; j < numTopics; j++) {
					res[j][i] = phi[j][i] / numStats;
				}
			}
			return res;
		} else {
			for (int i = 0; i < numDocs; i++) {
				int docCounts = 0;
				for (int j = 0; j < numTopics; j++) {
					docCounts += doctopiccounts[i * numTopics + j];
				}
				for (int j = 0; j < numTopics; j++) {
					res[j][i] =  (doctopiccounts[i * numTopics + j] + ALPHA) / (docCounts + numTopics * ALPHA);
				}
			}
			return res;
		}
		
	}
	
	
	/**
	 * Returns the share of each word's tokens in its winning topic; 0 for words never seen.
	 */
	public double[] assignedTopicsToWordsProbs() {
		double[] res = new double[numWords];
		double max = 0;
		for (int i = 0; i < numWords; i++) {
			max = 0;
			double s = 0;
			for (int j = 0; j < numTopics; j++) {
				s += wordtopiccounts[i * numTopics + j];
				// Ties keep the first topic, and res[i] holds the winning count itself until the
				// division below turns it into a share.
				if (max < wordtopiccounts[i * numTopics + j]) {
					max = wordtopiccounts[i * numTopics + j];
					res[i] = wordtopiccounts[i * numTopics + j];
				}
			}
			if (s > 0)
				res[i] /= s;
		}
		return res;
		
	}
	
	/**
	 * Same argmax as for words, over each document's topic counts; an empty document gets topic 0.
	 */
	public int[] assignedTopicsToDocs() {
		int[] res = new int[numDocs];
		double max = 0;
		for (int i = 0; i < numDocs; i++) {
			max = 0;
			for (int j = 0; j < numTopics; j++) {
				if (max < doctopiccounts[i * numTopics + j]) {
					max = doctopiccounts[i * numTopics + j];
					res[i] =j;
				}
			}
		}
		return res;
	}
	
	public static void main(String[] args) {
		
	}
	
}
