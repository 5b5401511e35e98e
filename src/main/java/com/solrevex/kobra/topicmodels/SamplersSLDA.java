/*
 * Gibbs-samples token topics with labels in two phases over one shared set of count tables. The
 * first maxIter sweeps resample only tokens of documents up to start_test. Each topic is weighted
 * by a normal density of the document's label around an eta-weighted topic mean, and eta is
 * refitted with an orthant-wise limited-memory BFGS optimiser every ten sweeps before burn-in. A
 * shorter second phase resamples the remaining documents without labels. The final eta scored
 * against each z_bar row then gives a ±1 prediction. init must run before GibbsSampling, which
 * draws from the rn it creates.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.OptimizationException;
import cc.mallet.optimize.Optimizer;

import com.solrevex.kobra.opt.MyOrthantWiseLimitedMemoryBFGS;

import gnu.trove.list.array.TIntArrayList;

import java.util.Random;

import org.apache.commons.math3.util.FastMath;

public class SamplersSLDA extends SamplersLDA {
	double[][] z_bar;
	int[] doc_lengths;
	double[] labels;
	/**
	 * Documents with index up to this value take part in the labelled phase; init copies this many
	 * labels into labels_train.
	 */
	int start_test = 1600;
	double[] labels_train;
	/**
	 * Set by init and seeded when locSeed is true, so start topics, visiting order and
	 * labelled-phase draws repeat across runs.
	 */
	public Random rn = null; 
	double[] predictions;
	
	public SamplersSLDA() {}
	
	public void init(int[] docIds, int[] wordIds, int numTopics, int numWords, int numDocs, int iter, double beta, double alpha, double[] labels, int[] doc_lengths, boolean locSeed, int seed) {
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
		if (locSeed) {
			this.seed = seed;
			rn = new Random(seed);
		}
		else 
			rn = new Random();
		for (int i = 0; i < wordIds.length; i++) { // randomly assigning words to topics
			int wi = words[i];
			int di = docs[i];
			// Starting topics come from rn, so a seeded run starts from the same assignment.
			topic = rn.nextInt(numTopics); 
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
		// One shuffled order from rn is used for both phases.
		ll.shuffle(rn);
		double eta[] = new double[numTopics];
		for (int j = 0; j < numTopics; j++) {
			eta[j] = 1./numTopics;
		}
		// 0.1 acts as the standard deviation: x divides by it and its log enters the normaliser,
		// so a label 0.1 from the mean scores exp(-0.5) of the peak.
		double variance = 0.1;
		double logStandardDeviationPlusHalfLog2Pi = FastMath.log(variance) + 0.5 * FastMath.log(2 * FastMath.PI);
		for (int iter = 0; iter < maxIter; iter++) {
			z_bar = new double[numDocs][numTopics];
			for (int ii = 0; ii < numTokens; ii++) {
				int i = ll.get(ii);
				int wi = words[i];
				int di = docs[i];
				// Tokens of later documents are skipped here and keep their random start topics,
				// so they still count in the shared word-topic tables while their z_bar rows stay
				// zero.
				if (di <= start_test) {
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
					for (int j = 0; j < numTopics; j++) {
						// With the token tentatively in topic j, the mean is the eta-weighted
						// count over assigned tokens, e.g. counts 2 and 2 with eta 0.5 each give
						// 2.5/5 = 0.5 for every j.
						mean = (docCounts + eta[j]) / (assigedDoc + 1) ;
						double x = (labels[di] - mean)/variance;
						double normal = FastMath.exp(-0.5 * x * x - logStandardDeviationPlusHalfLog2Pi);
						probs[j] = (wordtopiccounts[wioffset + j] + BETA) / (topiccounts[j] + WBETA) * 
								(doctopiccounts[dioffset + j] + ALPHA) *
								normal
								;
						totprob += probs[j];
					}
					
					// Uses rn, so with a fixed seed this phase's draws repeat; the label-free
					// phase below does not.
					double r = totprob * rn.nextDouble();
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
					
					// Each token adds 1 / doc_lengths of its document, so a row sums to 1 when
					// doc_lengths equals the document's token count.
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
			// With maxIter 1000 the running averages take the states at iterations 900, 902, ...,
			// 998, all from the labelled phase.
			if (iter >= burnIn && iter % 2 == 0) {
				updateDistributions();
			}
			
			// With maxIter 1000, eta is refitted at iterations 0, 10, ..., 890 and then frozen for
			// the rest of both phases.
			if ((iter == 0 || iter % 10 == 0) && iter < burnIn)   {
				MyEtaOptimizable opt = new MyEtaOptimizable(this.labels_train, numTopics,z_bar);
				// The fit is built from labels_train and this sweep's z_bar, and its parameters
				// replace eta even when optimize throws.
				Optimizer optimizer = new MyOrthantWiseLimitedMemoryBFGS(opt, 0.);
				boolean converged = false;
			    try {
			      converged = optimizer.optimize(1000);
			    } catch (OptimizationException e) {
			    	e.printStackTrace();
			    }
			    eta = new double[numTopics];
			    opt.getParameters(eta);
			}
		}
		
		// maxIter/20 label-free sweeps (e.g. 50 of 1000) over documents from start_test on,
		// rebuilding z_bar for them; training rows keep their last labelled sweep.
		for (int iter = 0; iter<maxIter/20; iter++) {
			// Document start_test itself falls in both phases, since the first uses <= and this
			// loop starts at it.
			for (int d = start_test; d < numDocs; d++) z_bar[d] = new double[numTopics];
			for (int ii = 0; ii < numTokens; ii++) {
				int i = ll.get(ii);
				int wi = words[i];
				int di = docs[i];
				
				if (di >= start_test) {
					topic = topics[i];
					
					topiccounts[topic]--;
					int wioffset = wi * numTopics;
					int dioffset = di * numTopics;
	
					wordtopiccounts[wioffset + topic]--;
					doctopiccounts[dioffset + topic]--;
	
					double totprob = 0;
					
					
					// No label factor: the plain conditional from word-topic and document-topic
					// counts.
					for (int j = 0; j < numTopics; j++) {
						probs[j] = (wordtopiccounts[wioffset + j] + BETA) / (topiccounts[j] + WBETA) * 
								(doctopiccounts[dioffset + j] + ALPHA);
						totprob += probs[j];
					}
					// Math.random rather than rn, so this phase differs between runs even with a
					// fixed seed.
					double r = totprob * Math.random();
					double max = probs[0];
					topic = 0; // index
					while (r > max) { // access the topic for this word(i)
						topic++;
						max = max + probs[topic];
					}
					wordtopiccounts[wioffset + topic]++;
					doctopiccounts[dioffset + topic]++;
					topiccounts[topic]++;
					topics[i] = topic;
					tokenToTopic[i] = topic;
					z_bar[di][topic]+= 1./doc_lengths[di];
				}
			}
			
			
		}
		// Each document's score is the dot product of eta with its z_bar row; positive scores give
		// 1, zero or negative give -1.
		predictions = new double[labels.length];
		for (int i = 0; i < z_bar.length; i++) {
			double pred = 0;
			for (int j = 0; j < z_bar[i].length; j++)
				pred += eta[j] * z_bar[i][j];
			predictions[i] = pred > 0 ? 1 : -1;
		}
	}
	
	
	/**
	 * Before GibbsSampling this returns a numDocs-long array of zeros rather than null.
	 */
	public double[] getPredictions() {
		if (predictions == null) {
			predictions = new double[numDocs];
		}
		return predictions;
	}
	
	public static void main(String[] args) {
		
	}
	
}
