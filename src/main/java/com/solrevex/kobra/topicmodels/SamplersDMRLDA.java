/*
 * Runs collapsed Gibbs sampling for LDA where each document's topic prior comes from its feature
 * vector: the alpha for topic k is exp of the dot product of the document's features with that
 * topic's weights. Every 100 iterations, starting at iteration 0, the weights are refitted by
 * building a MyDMROptimizable from the current counts and features and passing it to
 * MyOrthantWiseLimitedMemoryBFGS with penalty lambda. Sampling then uses the refitted parameters.
 * init must run first, and features and numFeatures must be set before GibbsSampling. Afterwards
 * the assignedTopicsTo methods and getTokenToTopic read the counts and the last sampled topics.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.OptimizationException;
import cc.mallet.optimize.Optimizer;

import com.solrevex.kobra.opt.MyOrthantWiseLimitedMemoryBFGS;

import gnu.trove.list.array.TIntArrayList;

import java.util.Random;

public class SamplersDMRLDA extends SamplersLDA {

	
	int[] docCounts = null;
	double[][] features;
	int numFeatures;
	double[] alphas = null;
	public int seed = 2000; 
	
	double[] probs;
	
	@Override
	public void init(int[] docIds, int[] wordIds, int numTopics, int numWords, int numDocs,  int iter, double beta, double alpha, boolean locSeed, int seed) {
		maxIter = iter;
		BETA = beta;
		ALPHA = alpha;
		int topic = 0;
		
		numTokens = wordIds.length;	
		this.numTopics = numTopics;
		this.numDocs = numDocs;
		this.numWords = numWords;
	
		topics = new int[numTokens];
		
		wordtopiccounts = new int[numWords*numTopics];
		doctopiccounts = new int[numDocs*numTopics];
		topiccounts = new int[numTopics];
		alphas = new double[numDocs];
		
		docCounts =  new int[numDocs];
		
		words = wordIds;
		docs = docIds;

		if(locSeed){
			this.seed = seed;
			rn = new Random(seed);
		} else {
			rn = new Random();
		}
		
		
		for (int i = 0; i < wordIds.length; i++) {
			int wi = words[i];
			int di = docs[i];
			// docCounts holds the number of tokens in each document; it never changes during
			// sampling and is passed to the optimizer as n_d.
			docCounts[di]++;
			topic = rn.nextInt(numTopics);
			topics[i] = topic;
			wordtopiccounts[wi*numTopics+topic]++;
			doctopiccounts[di*numTopics+topic]++;
			topiccounts[topic]++;
			
		}
	}
	int[] tokenToTopic = null; 
	@Override
	public int[] getTokenToTopic(){
		// Returns null until GibbsSampling has run.
		return tokenToTopic;
	};
	
	double sigma = 0.1;
	double lambda = 0.1;
	
	@Override
	public void GibbsSampling() {
		int topic = 0;		
		WBETA = numWords*BETA;
		probs = new double[numTopics]; 
		tokenToTopic = new int[numTokens];
		TIntArrayList ll = new TIntArrayList(numTokens);
		for (int i = 0; i < numTokens; i++) {
			ll.add(i);
		}
		// paras is topic-major: the weight of feature l for topic k sits at k*numFeatures+l.
		double[] paras = new double[numFeatures*numTopics];
		// The tokens are shuffled once, and that visiting order is reused in every iteration.
		ll.shuffle(rn);
		for (int iter = 0; iter < maxIter; iter++) {	
			// re-fit the feature weights every 100 iterations
			if(iter%100 == 0){
				System.out.println("do optimization "+iter/100);
				MyDMROptimizable opt = new MyDMROptimizable(numFeatures, numTopics, numDocs);
			 opt.n_d = docCounts;
			 opt.n_td = doctopiccounts;
			 opt.documentFeatures = features;   //does not change, we only give a shallow reference
			 opt.sigma = sigma;
			 opt.init(rn);
			 Optimizer optimizer = new MyOrthantWiseLimitedMemoryBFGS(opt, lambda);
				boolean converged = false;
				try {
					converged = optimizer.optimize(1000);
				} catch (OptimizationException e) {
					e.printStackTrace();
				}
				// The optimizer's parameters are copied out whether or not optimize threw.
				opt.getParameters(paras);
				
			}
			 for (int ii = 0; ii < numTokens; ii++) {
				int i = ll.get(ii);
				int wi = words[i];
				 int di = docs[i];
				 
				 double[] f = features[di];
				 // Alpha is recomputed for every token from its document's features; with all
				 // weights at zero, each alpha is exp(0) = 1.
				 double[] alpha = new double[numTopics];
				 for (int k = 0; k < numTopics; k++) {
					double res = 0;
					for (int l = 0; l < numFeatures; l++) {
						res += f[l]*paras[k*numFeatures + l];
					}
					alpha[k] = Math.exp(res);
				}
				
				
				 topic = topics[i];
				 topiccounts[topic]--;	
					 
					 
					 int wioffset = wi*numTopics;
					 int dioffset = di*numTopics;
					 
					 
					 wordtopiccounts[wioffset+topic]--;		
					 doctopiccounts[dioffset+topic]--;	
					 

				double totprob = 0;
				for (int j = 0; j < numTopics; j++) {
					probs[j] = ((wordtopiccounts[wioffset+j] + BETA ) / (topiccounts[j]+WBETA) 
							) * ( (doctopiccounts[dioffset + j] + alpha[j])   );
					totprob+= probs[j];										
				}
				double r = totprob*(rn).nextDouble();

				double max = probs[0];
				 topic = 0;
				 
				 // Picks the first topic whose running total of weights reaches r; for example,
				 // probs [1, 3] with r = 2 gives topic 1.
				 while (r > max) {
				 	topic++;
				 	max += probs[topic];
				 }
				 topics[i] = topic;
				 wordtopiccounts[wioffset+topic]++;		
				 doctopiccounts[dioffset+topic]++;	
				 topiccounts[topic]++;
				 tokenToTopic[i] = topic;
				
			}
		}
		
		// Any count that has gone negative is raised to zero before the result methods read the
		// counts.
		for (int i = 0; i < numWords*numTopics; i++) {
			if( wordtopiccounts[i] < 0)
				wordtopiccounts[i] = 0;
		}
		for (int i = 0; i < numDocs*numTopics; i++) {
			if( doctopiccounts[i] < 0)
				doctopiccounts[i] = 0;
		}
		
	}
	
	
	@Override
	public int[] assignedTopicsToWords(){
		int[] res = new int[numWords];
		double max = 0;
		for (int i = 0; i < numWords; i++) {
			max = 0;			
			for (int j = 0; j < numTopics; j++) {
				// The strict comparison keeps the first topic on ties, and a word with no tokens
				// keeps topic 0.
				if(max < wordtopiccounts[i*numTopics+ j] ){
					max = wordtopiccounts[i*numTopics+ j];
					res[i] = j;
				}
			}		
		}
		return res;
	}

	@Override
	public double[] assignedTopicsToWordsProbs(){
		double[] res = new double[numWords];
		double max = 0;
		for (int i = 0; i < numWords; i++) {
			max = 0;
			double s = 0;
			for (int j = 0; j < numTopics; j++) {
				s += wordtopiccounts[i*numTopics+ j];
				if(max < wordtopiccounts[i*numTopics+ j] ){
					max = wordtopiccounts[i*numTopics+ j];
					// Stores the largest raw count for each word; it is divided by s below.
					res[i] = wordtopiccounts[i*numTopics+ j];
				}
			}
			// A word with no tokens keeps 0 rather than dividing by zero.
			if (s > 0)
				res[i] /= s;
		}
		return res;
	}
	
	
	
	@Override
	public int[] assignedTopicsToDocs(){
		int[] res = new int[numDocs];
		double max = 0;
		for (int i = 0; i < numDocs; i++) {
			max = 0;			
			for (int j = 0; j < numTopics; j++) {
				// Same choice as for words: ties go to the lower topic, and an empty document gets
				// topic 0.
				if(max < doctopiccounts[i*numTopics+ j] ){
					max = doctopiccounts[i*numTopics+ j];
					res[i] = j;
				}
			}		
		}
		return res;
	}
	
	public static void main(String[] args) {

	}

}
