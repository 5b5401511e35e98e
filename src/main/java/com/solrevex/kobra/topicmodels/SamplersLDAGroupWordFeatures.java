/*
 * Runs collapsed Gibbs sampling for LDA in which each topic-word prior weight b is learned rather
 * than held fixed. In a middle window of iterations, every tenth sweep first refits per-topic
 * log-weights one word group at a time. A group whose gradient norm is small is zeroed for that
 * topic, and any other group gets a short quasi-Newton step. The sweep then rebuilds b and the
 * per-topic sums WBETAs that the sampler divides by, and resamples every token's topic against the
 * shared count arrays. After burn-in, about half the sweeps are summed into theta and phi, which
 * wordDistribution and documentDistribution divide by numStats.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.LimitedMemoryBFGS;
import cc.mallet.optimize.OptimizationException;
import cc.mallet.optimize.Optimizer;

import com.solrevex.kobra.opt.MyOrthantWiseLimitedMemoryBFGS;

import gnu.trove.list.array.TIntArrayList;

import java.util.Random;

public class SamplersLDAGroupWordFeatures  extends SamplersLDAWordFeatures {
	double[] y_v;
	double[] y_kv;
	/**
	 * Scratch buffer of unnormalized per-topic weights, overwritten for every token during a
	 * sweep.
	 */
	double[] probs ;
	/**
	 * Stays null until GibbsSampling runs; after that it holds the latest topic drawn for each
	 * token id.
	 */
	int[] tokenToTopic = null;
	@Override
	public int[] getTokenToTopic() {
		return tokenToTopic;
	}
	public void train(){ 
	}
	/**
	 * Each row lists the word indices of one group; it must be set before GibbsSampling reaches
	 * its first optimization iteration, which reads groups.length.
	 */
	int[][] groups = null;
	// soft-thresholding operator: shrinks y towards zero by penalty
	public double s(double y, double penalty){
		// Example: s(-0.3, 0.1) gives -0.2, and s(0.05, 0.1) gives 0 because the magnitude is
		// below the penalty.
		double tmp = Math.abs(y)-penalty;
		tmp = tmp < 0 ? 0.0 : tmp;
		return Math.signum(y)*tmp;
	}
	// element-wise soft-thresholding of a vector
	public double[] S(double[] y, double penalty){
		// Builds a new array, so y itself is left unchanged.
		double[] tmp = new double[y.length];
		for(int i=0;i<tmp.length;i++){
			tmp[i] = s(y[i],penalty);
		}
		return tmp;
	}
	/**
	 * Serves as the cutoff scale for the group-zeroing test on the gradient norm and as the
	 * penalty handed to the optimizable and the proximal optimizer.
	 */
	double threshold = 0.01;
	/**
	 * When true, every group update goes through the proximal orthant-wise optimizer instead of
	 * the gradient-norm test.
	 */
	boolean prox = false;
	@Override
	public void GibbsSampling(){
		// With maxIter = 1000, burnIn is 900, so the prior is refit at iterations 210, 220, ...,
		// 890 and averaging starts at 900.
		int burnIn = (int)(maxIter*0.9);
		int topic = 0;
		WBETA = numWords * BETA;
		WBETAs = new double[numTopics];
		// WBETAs[k] sums b over all words for topic k; it is the denominator offset in the
		// sampling weights and must be rebuilt whenever b changes.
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
		// The fixed seed gives the same shuffled token order in every sweep and every run.
		tokenOrder.shuffle(new Random(2000));
		for(int iter=0;iter<maxIter;iter++){		
			/////////////////// maximize ////////////////////////////
			if(iter>(maxIter/5) && iter%10 == 0 && iter < burnIn){
				MySparseGroupWordFeatOptimizable optimizable = new MySparseGroupWordFeatOptimizable(numTopics, numWords, tokenOrder.size(), rn);
				if(prox)
				optimizable = new MySparseGroupOptimizable(numTopics, numWords);
				optimizable.Phi = Phi;
				optimizable.a = threshold;
				optimizable.groups = groups;
				if(p_v != null)
					optimizable.p_v = p_v;
				optimizable.n_kv = wordtopiccounts;
				optimizable.n_k = topiccounts;	
				optimizable.lambda = LAMBDA;
				optimizable.sigma = LAMBDA; 
				// Points this.parameters at the optimizable's matrix, which the zeroing branch
				// below edits and assigns back.
				this.parameters = optimizable.parameters;
				Optimizer optimizer = null;
				boolean converged = false;
				try {
					TIntArrayList topicOrder = new TIntArrayList();
					for(int t=0;t<this.numTopics;t++)
						topicOrder.add(t);
					TIntArrayList groupOrder = new TIntArrayList();
					for(int i=0;i<groups.length;i++)
						groupOrder.add(i);
					// A single pass of block updates: for each topic, every group once, in a group
					// order reshuffled for each topic.
					for(int outer=0;outer<1;outer++){
						for(int ti=0;ti<this.numTopics;ti++){
							int t = topicOrder.get(ti);
							groupOrder.shuffle(new Random());
							for(int id=0;id<groups.length;id++){
								int i = groupOrder.get(id);
								if(prox){
									optimizable.currentGroup = i; optimizable.currentK = t;
									try {
										optimizable.init(i, t,rn);
										optimizer = new MyOrthantWiseLimitedMemoryBFGS(optimizable, GAMMA);
										((MyOrthantWiseLimitedMemoryBFGS)optimizer).prox = true;
										((MyOrthantWiseLimitedMemoryBFGS)optimizer).gl = true;
										((MyOrthantWiseLimitedMemoryBFGS)optimizer).lambda = threshold;
										// Runs at most one optimizer iteration for this group and
										// topic; a failure is printed and the loop moves on to the
										// next group.
										converged = optimizer.optimize(1);
									} catch (OptimizationException e) {e.printStackTrace();}			
								}
								else
								{
									double[] gradient = new double[this.numTopics*this.numWords];
									// Fills the full topic-by-word gradient for group i under
									// topic t; only its Euclidean norm is used here.
									optimizable.getValueGradient(gradient, i, t);
									double norm = 0;
									for(int k=0;k<gradient.length;k++)
										norm += gradient[k]*gradient[k];
									norm = Math.sqrt(norm);
									// If the norm is below threshold times the square root of the
									// group size, the whole group is set to zero for topic t; for
									// example, threshold 0.01 and a 4-word group give a cutoff of
									// 0.02.
									if(norm < threshold*Math.sqrt(groups[i].length) && norm >= 0){
										paras = new double[this.numTopics*this.numWords];
										// Copies the flat topic-major vector (index k*numWords +
										// j) into the matrix before the group's entries are
										// cleared.
										optimizable.getParameters(paras);
										for(int k=0;k<this.numTopics;k++)
											for(int j=0;j<this.numWords;j++){
												parameters[k][j] = paras[k*this.numWords+j];
											}
										for(int j=0;j<groups[i].length;j++){
											parameters[t][groups[i][j]] = 0.0;
										}
										optimizable.parameters = parameters;
									}
									else
									{
										optimizable.currentGroup = i; optimizable.currentK = t;
										try {
											optimizable.init(i, t,rn);
											if(!reg){
												// Plain L-BFGS when reg is off, and the orthant-wise
												// variant with GAMMA when it is on.
												optimizer = new LimitedMemoryBFGS(optimizable);
											}
											else{
												optimizer = new MyOrthantWiseLimitedMemoryBFGS(optimizable, GAMMA);				
											}
											converged = optimizer.optimize(1);
										} catch (OptimizationException e) {e.printStackTrace();}			
									}
								}
							}
						}
					}
				} catch (OptimizationException e) {e.printStackTrace();}			
				// paras keeps the fitted log-weights in topic-major order, the same values as
				// parameters, which getBetas reads.
				paras = new double[this.numTopics*this.numWords];
				parameters = optimizable.parameters;
				WBETA = 0;
				// WBETAs are zeroed here and re-accumulated below, so each one matches the new b
				// values for its topic.
				for(int i=0;i<numTopics;i++){
					WBETAs[i] = 0;
				}
				int numFeatures = this.numWords;
				for(int i=0;i<numTopics;i++)
					for(int j=0;j<numWords;j++)
						{
							paras[i*numWords+j] = parameters[i][j];
							// b is exp(log-weight), scaled by p_v when it is set; for example, a
							// log-weight of 0 with p_v[j] = 0.2 gives b = 0.2.
							if(p_v != null)
								b[j*numTopics+i] = Math.exp(parameters[i][j])*p_v[j];
							else
								b[j*numTopics+i] = Math.exp(parameters[i][j])*(1);
							WBETAs[i] += b[j*numTopics+i];
						}
				System.out.println("Convergence: "+converged);
			}
			for(int ii=0;ii<numTokens;ii++){
				int i= tokenOrder.get(ii);
				int wi = words[i];
				int di = docs[i];
				topic = topics[i];
				// Takes the token's current assignment out of all three count arrays so it does
				// not count toward its own resampling.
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
				// Inverse-CDF draw that scales a uniform number by the total instead of
				// normalizing probs; for example, probs [0.2, 0.5, 0.3] with r = 0.6 pass topic 0
				// (cumulative 0.2) and stop at topic 1 (cumulative 0.7).
				r = totprob * rn.nextDouble();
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
				// Indexed by token id.
				tokenToTopic[i] = topic;
			}
			// Clamps any negative count to zero so the next sweep's weights stay non-negative.
			for(int i=0;i<numWords*numTopics;i++)	
				if(wordtopiccounts[i]<0)
					wordtopiccounts[i] = 0;
			for(int i=0;i<numDocs*numTopics;i++)
				if(doctopiccounts[i]<0)
					doctopiccounts[i] = 0;
			// After burn-in, each sweep is added to the running sums with probability one half,
			// drawn from rn.
			if(iter >= burnIn && (rn.nextDouble()<0.5))
				this.updateDistributions();
		}		
	}
	@Override
	public double[][]getBetas(){
		// Returns a copy of the log-weights as last set by the optimization step, before
		// exponentiation and p_v scaling.
		double[][] betas = new double[numTopics][numWords];
		for(int i=0;i<numTopics;i++){
			for(int j=0;j<numWords;j++)
				betas[i][j] = parameters[i][j];										
		}
		return betas;
	}
	@Override
	public int[] assignedTopicsToWords(){
		// Chooses, for each word, the topic with the largest count; ties keep the lower topic
		// because the test is strict, and a word with no counts gets topic 0.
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
		// For each word, the largest topic count divided by the word's total count; counts [2, 6,
		// 2] give 0.6, and a word with no counts gives 0.
		double[] res = new double[numWords];
		double max = 0.0;
		for(int i=0;i<numWords;i++){
			max = 0;
			double sum = 0;
			for(int j=0;j<numTopics;j++){
				sum += wordtopiccounts[i*numTopics+j];
				if(max < wordtopiccounts[i*numTopics+j]){
					max = wordtopiccounts[i*numTopics+j];
					// Stores the largest raw count; it is divided by sum after the loop.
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
		// The same argmax as for words, taken over document-topic counts; a document with no
		// counts gets topic 0.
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
