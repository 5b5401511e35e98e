/*
 * Runs collapsed Gibbs sampling for LDA whose topic-word prior weights b are refit from the counts
 * while sampling. init sets every b to BETA, gives each token a random topic, and builds the
 * word-topic, document-topic and topic count arrays that GibbsSampling then updates in place. In
 * iterations between a fifth of maxIter and burn-in, every tenth one fits a per-topic weight plus
 * a per-word weight shared by all topics, and sets b to the exponential of their sum. After
 * burn-in, about half the sweeps are summed into theta and phi, which the distribution getters
 * divide by numStats.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.LimitedMemoryBFGS;
import cc.mallet.optimize.OptimizationException;
import cc.mallet.optimize.Optimizer;

import gnu.trove.list.array.TIntArrayList;

import java.util.Random;

public class SamplersLDAMyWordFeatures extends SamplersLDAWordFeatures {
	/**
	 * docIds and wordIds must have the same length, one entry per token; word ids must lie below
	 * numWords and doc ids below numDocs.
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
		this.topics = new int[numTokens];
		this.wordtopiccounts = new int[numWords*numTopics];
		this.doctopiccounts = new int[numDocs*numTopics];
		this.topiccounts = new int[numTopics];
		int[] wordcounts = new int[numWords];
		int[] doccounts = new int[numDocs];
		this.words = wordIds;
		this.docs = docIds;
		// Starts from a uniform prior, with every word-topic weight equal to BETA until the first
		// optimization.
		this.b = new double[numTopics*numWords];
		for(int i=0;i<numWords;i++){
			for(int j=0;j<numTopics;j++)
				b[i*numTopics+j]=BETA;
		}
		for(int i=0;i<wordIds.length;i++){
			int wi = words[i];
			int di = docs[i];
			// Each token draws from its own unseeded Random, so the initial assignment differs
			// between runs.
			topic = new Random().nextInt(numTopics);
			topics[i] = topic;
			wordtopiccounts[wi*numTopics+topic]++;
			doctopiccounts[di*numTopics+topic]++;
			topiccounts[topic]++;
		}
	}
	@Override
	public int[] getTokenToTopic() {
		return tokenToTopic;
	}
	public void train(){ 
	}	
	@Override
	public void GibbsSampling(){
		int burnIn = (int)(maxIter*0.9);
		int topic = 0;
		WBETA = numWords * BETA;
		WBETAs = new double[numTopics];
		for(int i=0;i<numTopics;i++){
			WBETAs[i] = 0;
			for(int j=0;j<numWords;j++){
				WBETAs[i] += b[j*numTopics+i];
			}
		}
		probs = new double[numTopics];
		tokenToTopic = new int[numTokens];
		TIntArrayList tokenOrder = new TIntArrayList(numTokens);
		for(int i=0;i<numTokens;i++)
			tokenOrder.add(i);
		// The unseeded shuffle fixes the visiting order within a run, but that order differs
		// between runs.
		tokenOrder.shuffle(new Random());
		for(int iter=0;iter<maxIter;iter++){		
			if(iter>(maxIter/5) && iter%10 == 0 && iter < burnIn){
				// A fresh optimizable is built each time and given the current counts, so the fit
				// reflects the latest assignments.
				MyWordSimilarityOptimizable optimizable = new MyWordSimilarityOptimizable(numTopics, numWords);
				optimizable.Phi = Phi;
				optimizable.lambda = LAMBDA; 
				optimizable.n_kv = wordtopiccounts;
				optimizable.n_k = topiccounts;					
				Optimizer optimizer = new LimitedMemoryBFGS(optimizable);			
				boolean converged = false;
				// Allows up to 10000 iterations; an OptimizationException is swallowed and leaves
				// converged false.
				try {converged = optimizer.optimize(10000);} catch (OptimizationException e) {}
				// Layout: numTopics blocks of numWords topic-specific values, followed by one
				// block of numWords values shared by all topics.
				paras = new double[(numTopics+1)*numWords];
				optimizable.getParameters(paras);
				WBETA = 0;
				for(int i=0;i<numTopics;i++){
					WBETAs[i] = 0;
				}
				for(int i=0;i<numTopics;i++)
					for(int j=0;j<numWords;j++){
						// Example: with 2 topics and 3 words, b for topic 1 and word 2 is
						// exp(paras[5] + paras[8]).
						b[j*numTopics+i] = Math.exp(paras[i*numWords+j]+paras[numTopics*numWords+j]);
						WBETAs[i] += b[j*numTopics+i];
					}
				System.out.println("Convergence: "+converged);
			}
			for(int ii=0;ii<numTokens;ii++){
				int i= tokenOrder.get(ii);
				int wi = words[i];
				int di = docs[i];
				topic = topics[i];
				// Takes the token's own assignment out of the counts before its weights are
				// computed.
				topiccounts[topic]--;
				int wioffset = wi*numTopics;
				int dioffset = di*numTopics;
				wordtopiccounts[wioffset + topic]--;
				doctopiccounts[dioffset + topic]--;
				double r;
				double totprob = 0;
				for (int j = 0; j < numTopics; j++) {
					probs[j] = (wordtopiccounts[wioffset + j] + b[wi*numTopics+j]) / (topiccounts[j] + WBETAs[j]) * (doctopiccounts[dioffset + j] + ALPHA);	
					totprob += probs[j];
				}		  
				// Draws from Math.random rather than a seeded generator; the cumulative walk below
				// picks the first topic whose running sum reaches r.
				r = totprob * Math.random();
				double max = probs[0];
				topic = 0;
				while (r > max) {
					topic++;
					max += probs[topic];
				}
				topics[i] = topic;
				wordtopiccounts[wioffset + topic]++;
				doctopiccounts[dioffset + topic]++;
				topiccounts[topic]++;
				tokenToTopic[i] = topic;
			}
			// Clamps any negative count to zero so the next sweep's weights stay non-negative.
			for(int i=0;i<numWords*numTopics;i++)	
				if(wordtopiccounts[i]<0)
					wordtopiccounts[i] = 0;
			for(int i=0;i<numDocs*numTopics;i++)
				if(doctopiccounts[i]<0)
					doctopiccounts[i] = 0;
			// After burn-in, each sweep is added to the running sums with probability one half.
			if(iter >= burnIn && Math.random()<0.5)
				this.updateDistributions();
		}		
	}
	@Override
	public double[][] getBetas(){
		// Returns only the topic-specific part of paras, without the shared per-word block; paras
		// is filled by the optimization step.
		double[][] betas = new double[numTopics][numWords];
		for(int i=0;i<numTopics;i++){
			for(int j=0;j<numWords;j++)
				betas[i][j] = paras[i*numWords+j];										
		}
		return betas;
	}
	@Override
	public int[] assignedTopicsToWords(){
		// Ties keep the lower topic because the comparison is strict, and a word with no counts
		// gets topic 0.
		int[] res = new int[numWords];
		double max = 0.0;
		for(int i=0;i<numWords;i++){
			max = 0;
			for(int j=0;j<numTopics;j++){
				if(max < wordtopiccounts[i*numTopics+j]){
					max = wordtopiccounts[i*numTopics+j];
					res[i] = j;
				}
			}			
		}
		return res;
	}
	@Override
	public double[] assignedTopicsToWordsProbs(){
		// For each word, the largest topic count divided by the word's total count; counts [1, 3]
		// give 0.75, and a word with no counts gives 0.
		double[] res = new double[numWords];
		double max = 0.0;
		for(int i=0;i<numWords;i++){
			max = 0;
			double sum = 0;
			for(int j=0;j<numTopics;j++){
				sum += wordtopiccounts[i*numTopics+j];
				if(max < wordtopiccounts[i*numTopics+j]){
					max = wordtopiccounts[i*numTopics+j];
					res[i] = wordtopiccounts[i*numTopics+j];
				}
			}			
			if(sum > 0)
				res[i] /= sum;
		}
		return res;
	}
	@Override
	public int[] assignedTopicsToDocs(){
		// A document with no counts keeps topic 0.
		int[] res = new int[numDocs];
		double max = 0.0;
		for(int i=0;i<numDocs;i++){
			max = 0;
			for(int j=0;j<numTopics;j++){
				if(max < doctopiccounts[i*numTopics+j]){
					max = doctopiccounts[i*numTopics+j];
					res[i] = j;
				}
			}			
		}
		return res;
	}
	double[][] phi = null;
	double[][] theta = null;
	/**
	 * Counts the calls to updateDistributions; theta and phi hold sums that are divided by this
	 * value when read.
	 */
	int numStats = 0;
	@Override
	public void updateDistributions(){	
		this.numStats++;
		this.updateWordDistribution();
		this.updateDocumentDistribution();
	}
	@Override
	public void updateWordDistribution(){		
		if(theta == null){
			theta = new double [this.numTopics][this.numWords];
		}
		for(int i=0;i<this.numWords;i++){
			for(int j=0;j<this.numTopics;j++){				
				// Adds the current smoothed topic-word estimate, which uses the learned b and
				// WBETAs, to the running sum.
				theta[j][i] += (this.wordtopiccounts[i*this.numTopics+j]+this.b[i*this.numTopics+j])/(this.topiccounts[j]+this.WBETAs[j]);
			}
		}
	}
	@Override
	public void updateDocumentDistribution(){
		if(phi == null){
			phi = new double[numTopics][numDocs];
		}
		for(int i=0;i<this.numDocs;i++){
			int docCounts = 0;
			for(int j=0;j<this.numTopics;j++){
				docCounts += doctopiccounts[i*this.numTopics+j];
			}
			for(int j=0;j<this.numTopics;j++)
				phi[j][i] += (this.doctopiccounts[i*this.numTopics+j]+this.ALPHA)/(docCounts+this.numTopics*this.ALPHA);
		}
	}
	@Override
	public double[][] wordDistribution(){
		double[][] res = new double [this.numTopics][this.numWords];
		// Before any sample has been summed, this falls back to the estimate from the current
		// counts.
		if(this.numStats > 0){
			for(int i=0;i<this.numWords;i++){
				for(int j=0;j<this.numTopics;j++){
					res[j][i] = theta[j][i]/this.numStats;
				}
			}
			return res;
		}
		else
			for(int i=0;i<this.numWords;i++){
				for(int j=0;j<this.numTopics;j++){
					res[j][i] = (this.wordtopiccounts[i*this.numTopics+j]+this.b[i*this.numTopics+j])/(this.topiccounts[j]+this.WBETAs[j]);
				}
			}
		return res;		
	}
	@Override
	public double[][] documentDistribution(){
		double[][] res = new double[this.numTopics][this.numDocs];
		// Averages the summed samples when there are any; otherwise it computes the estimate from
		// the current counts.
		if(this.numStats > 0){
			for(int i=0;i<this.numDocs;i++){
				for(int j=0;j<this.numTopics;j++)
					res[j][i] = phi[j][i]/this.numStats;
			}
			return res;
		}
		else
			for(int i=0;i<this.numDocs;i++){
				int docCounts = 0;
				for(int j=0;j<this.numTopics;j++){
					docCounts += doctopiccounts[i*this.numTopics+j];
				}
				for(int j=0;j<this.numTopics;j++)
					res[j][i] = (this.doctopiccounts[i*this.numTopics+j]+this.ALPHA)/(docCounts+this.numTopics*this.ALPHA);
			}
		return res;
	}
    public static void main(String[] args){
    }
	
}
