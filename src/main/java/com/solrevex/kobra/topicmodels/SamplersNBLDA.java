/*
 * Gibbs-samples token topics as in the LDA sampler, but each topic's weight is also multiplied by
 * a normal density of the document's label around an eta-weighted mean of its topic counts. init
 * copies the first start_test labels into labels_train and draws random start topics;
 * GibbsSampling must follow it. Before burn-in, eta is refitted every ten sweeps by a
 * conjugate-gradient optimiser over the per-document topic proportions z_bar built in that sweep.
 * After the last sweep each document's prediction is the sign of eta against its z_bar row, read
 * back with getPredictions.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.ConjugateGradient;
import cc.mallet.optimize.OptimizationException;
import cc.mallet.optimize.Optimizer;

import gnu.trove.list.array.TIntArrayList;

import java.util.Random;

import org.apache.commons.math3.util.FastMath;

/**
 * Adds a label term to the sampler; documents up to start_test are sampled against their label,
 * later ones are sampled without it and get a prediction.
 */
public class SamplersNBLDA extends SamplersLDA {
	/**
	 * Each token adds 1 / doc_lengths of its document to its topic, so a document of length 4 with
	 * three tokens in topic 0 gets 0.75 there.
	 */
	double[][] z_bar;
	int[] doc_lengths;
	double[] labels;
	/**
	 * Count of leading labels copied to labels_train; labels needs at least this many entries or
	 * init throws.
	 */
	int start_test = 2000;
	double[] labels_train;
	double[] predictions;
	
	public SamplersNBLDA() {}
	
	/**
	 * Same token setup as the base sampler, plus the labels used by the label term and doc_lengths
	 * used as the divisor for z_bar.
	 */
	public void init(int[] docIds, int[] wordIds, int numTopics, int numWords, int numDocs, int iter, double beta, double alpha, double[] labels, int[] doc_lengths) {
		this.labels = labels;
		labels_train = new double[start_test];
		for (int i = 0; i < start_test; i++) {
			labels_train[i] = labels[i];
			
		}
		this.doc_lengths = doc_lengths;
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
			topic = new Random().nextInt(numTopics); 
			topics[i] = topic;
			wordtopiccounts[wi * numTopics + topic]++; 
			doctopiccounts[di * numTopics + topic]++; 
			topiccounts[topic]++; 
		}
		
	}
	
	@Override
	public void GibbsSampling() {
		int burnIn = (int) (maxIter * 0.9);
		int topic = 0;
		WBETA = numWords * BETA;
		probs = new double[numTopics];
		tokenToTopic = new int[numTokens];
		TIntArrayList ll = new TIntArrayList(numTokens);
		for (int i = 0; i < numTokens; i++)
	    	ll.add(i);
		ll.shuffle(new Random(2000L));
		// eta starts uniform at 1/numTopics and is replaced by each optimiser fit.
		double eta[] = new double[numTopics];
		for (int j = 0; j < numTopics; j++) {
			eta[j] = 1./numTopics;
		}
		// log(4) + 0.5 log(2π) is the log normaliser of a normal with standard deviation 4, the
		// same 4 that x is divided by below.
		double logStandardDeviationPlusHalfLog2Pi = FastMath.log(4) + 0.5 * FastMath.log(2 * FastMath.PI);
		
		int[] numPos = new int[numTopics];
		int[] numNeg = new int[numTopics];
		
		for (int iter = 0; iter < maxIter; iter++) {
			// Rebuilt from zero each sweep, so after the loop z_bar reflects only the final sweep.
			z_bar = new double[numDocs][numTopics];
			for (int ii = 0; ii < numTokens; ii++) {
				int i = ll.get(ii);
				int wi = words[i];
				int di = docs[i];
				{
					topic = topics[i];
					
					topiccounts[topic]--;
					int wioffset = wi * numTopics;
					int dioffset = di * numTopics;
	
					wordtopiccounts[wioffset + topic]--;
					doctopiccounts[dioffset + topic]--;
	
					double totprob = 0;
					double docCounts = 0;
					
					int assigedDoc = 0;
					
					
					int all = 0;
					for (int j = 0; j < numTopics; j++) {
						docCounts += doctopiccounts[dioffset + j] * eta[j];
						assigedDoc += doctopiccounts[dioffset + j];
					}
					double mean = docCounts / doc_lengths[di];
					double variance = 1;
					for (int j = 0; j < numTopics; j++) {
						// Eta-weighted mean of the document's topic counts with the token
						// tentatively in topic j, e.g. counts 3 and 1 with eta 1 and -1 give 0.6
						// for j 0 and 0.2 for j 1.
						mean = (docCounts + eta[j]) / (assigedDoc + 1) ;
						variance = 4;
						double x = (labels[di] - mean)/variance;
						// Documents with index up to start_test get the label density; later ones
						// get a factor of 1, so their draw ignores the label.
						double normal = di <= start_test ? FastMath.exp(-0.5 * x * x - logStandardDeviationPlusHalfLog2Pi) : 1;
						
						probs[j] = (wordtopiccounts[wioffset + j] + BETA) / (topiccounts[j] + WBETA) * 
								(doctopiccounts[dioffset + j] + ALPHA) *
								normal
								;
						totprob += probs[j];
					}
					// Cumulative-sum draw: r uniform in [0, totprob) picks the first topic whose
					// running sum reaches it.
					double r = totprob * Math.random();
					double max = probs[0];
					topic = 0; // index
					while (r > max) { // access the topic for this word(i)
						topic++;
						max = max + probs[topic];
					}
					topics[i] = topic;
					wordtopiccounts[wioffset + topic]++;
					doctopiccounts[dioffset + topic]++;
					topiccounts[topic]++;
					
					if (labels[di] > 0)
						numPos[topic]++;
					else
						numNeg[topic]++;
					
					
					z_bar[di][topic]+= 1./doc_lengths[di];
					tokenToTopic[i] = topic;
				}
				
			}
			//threshold negative values
			for (int i = 0; i < numWords  * numTopics; i++) {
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
			
			// With maxIter 1000 and burnIn 900, eta is refitted at iterations 0, 10, ..., 890 and
			// then stays fixed for prediction.
			if ((iter == 0 || iter % 10 == 0) && iter < burnIn) {
				// The optimiser is built from labels_train and this sweep's z_bar, and its
				// parameters become the new eta even when optimize throws.
				MyEtaOptimizable opt = new MyEtaOptimizable(this.labels_train, numTopics,z_bar);
				Optimizer optimizer = null;
				optimizer = new ConjugateGradient(opt);
				boolean converged = false;
			    try {
			      converged = optimizer.optimize(1000);
			    } catch (OptimizationException e) {
			      // thrown when the optimizer cannot step in the current direction,
			      // which does not necessarily mean that it has failed
			    	e.printStackTrace();
			    }
			    eta = new double[numTopics];
			    opt.getParameters(eta);
			}
		}
		
		int iter = 0;
		if (iter < maxIter/10) {
		}
		// Each z_bar row from the last sweep is scored against eta; a score of exactly 0 maps to
		// -1.
		predictions = new double[labels.length];
		for (int i = 0; i < z_bar.length; i++) {
			double pred = 0;
			for (int j = 0; j < z_bar[i].length; j++)
				pred += eta[j] * z_bar[i][j];
			predictions[i] = pred > 0 ? 1 : -1;
		}
	}
	
	
	/**
	 * Null until GibbsSampling has finished.
	 */
	public double[] getPredictions() {
		return predictions;
	}
	
	public static void main(String[] args) {
		
	}
	
}
