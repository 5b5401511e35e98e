/*
 * Fits a k-by-v matrix of log-scale topic-word weights through MALLET's gradient interface. The
 * objective is a Dirichlet-multinomial likelihood over the counts n_k and n_kv plus a
 * squared-weight penalty. Each topic-word prior is exp(weight) times the base weight p_v, and a
 * topic's prior total is the sum of these over the vocabulary. getValue and the no-argument
 * getValueGradient share the weights, the counts and the cached last and lastBuffer, and both
 * divide by numTokens. Setting currentGroup and currentK confines that gradient to one word group
 * within one topic. groups, n_k and n_kv must be assigned before the methods that read them.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.Optimizable;

import gnu.trove.list.array.TIntArrayList;

import java.util.Random;

import org.apache.commons.math3.special.Gamma;

public class MySparseGroupWordFeatOptimizable implements Optimizable.ByGradientValue {

	/**
	 * Index into groups of the block being optimized; -1 makes getValueGradient cover every topic
	 * and word.
	 */
	int currentGroup = -1;
	/**
	 * Topic row whose group block getValueGradient fills when currentGroup is not -1.
	 */
	int currentK = 0;
	/**
	 * Each entry lists the word columns of one group; init, both gradient methods and the group
	 * branch read it, so it must be set first.
	 */
	int[][] groups = null;
	/**
	 * Identity list 0..v-1, used as the word list when no group is selected.
	 */
	int[] all = null;
	
	/**
	 * Divisor for getValue and the no-argument gradient; defaults to 1, and the three- and
	 * four-argument constructors set it.
	 */
	int numTokens  = 1;
	
	/**
	 * Sets a uniform base weight of 1/v per word and draws each weight uniformly from [-sigma,
	 * sigma); field initializers run before this body, so with the default sigma of 2 the range is
	 * [-2, 2).
	 */
	public MySparseGroupWordFeatOptimizable(int k, int v){
		this.k = k;
		this.v = v;
		parameters = new double[k][v];
		p_v = new double[v];
		all = new int[v];
		for(int j = 0; j < v; j++){
			p_v[j] = 1.0/v;
			all[j] = j;
		}
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				parameters[i][j] =  2*Math.random()*sigma - sigma;
			}
		}
	}
	
	/**
	 * Same start as the two-argument constructor, but also sets numTokens.
	 */
	public MySparseGroupWordFeatOptimizable(int k, int v, int num){
		numTokens = num;
		this.k = k;
		this.v = v;
		parameters = new double[k][v];
		p_v = new double[v];
		all = new int[v];
		for(int j = 0; j < v; j++){
			p_v[j] = 1.0/v;
			all[j] = j;
		}
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				parameters[i][j] =  2*Math.random()*sigma - sigma;
			}
		}
	}
	
	/**
	 * Draws the start from the given Random, so a seeded generator repeats it.
	 */
	public MySparseGroupWordFeatOptimizable(int k, int v, int num, Random rn){
		numTokens = num;
		this.k = k;
		this.v = v;
		parameters = new double[k][v];
		p_v = new double[v];
		all = new int[v];
		for(int j = 0; j < v; j++){
			p_v[j] = 1.0/v;
			all[j] = j;
		}
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				parameters[i][j] =  2*rn.nextDouble()*sigma - sigma;
			}
		}
	}
	
	/**
	 * Redraws only one group's words in one topic row, in [-sigma, sigma), leaving every other
	 * weight as it was.
	 */
	public void init(int group, int topic){
		int[] ids = groups[group];
		for(int i = 0; i < ids.length; i++){
			parameters[topic][ids[i]] = 2*Math.random()*sigma - sigma;
		}
	}
	
	public void init(int group, int topic, Random rn){
		int[] ids = groups[group];
		for(int i = 0; i < ids.length; i++){
			parameters[topic][ids[i]] = 2*rn.nextDouble()*sigma - sigma;
		}
	}
	
	@Override
	public int getNumParameters() {
		return k * v;
	}

	/**
	 * Flattens row-major: topic i, word j goes to i*v+j, so buffer needs at least k*v slots.
	 */
	@Override
	public void getParameters(double[] buffer) {
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				buffer[i*v + j] = parameters[i][j];
			}
		}
	}

	/**
	 * Inverts the flat index; with v=1928, index 3860 is topic 2 (3860/1928) and word 4 (3860 %
	 * 1928).
	 */
	@Override
	public double getParameter(int index) {
		return parameters[index/v][index % v];
	}

	@Override
	public void setParameters(double[] params) {
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				parameters[i][j] = params[i*v + j];
			}
		}
	}

	@Override
	public void setParameter(int index, double value) {
		parameters[index/v][index % v] = value;
	}

	int k = 10;
	int v = 1928;
	double[][] parameters = null;
	double[] momentum = null;
	double[] bias = null;
	double alpha = 0.5;
	double[] lastBuffer;
	
	/**
	 * Gradient at a copy of the weights in which the group's block in topic kLoc is zeroed, so it
	 * gives the slope as if that block were switched off; stored weights and lastBuffer are left
	 * unchanged. Terms match the full-matrix branch of the no-argument version, but the result is
	 * scaled by -1/(k*v) rather than -1/numTokens.
	 */
	public void getValueGradient(double[] buffer, int group, int kLoc){
		double[][] parameters = new double[k][v];		
		for(int j = 0; j < v; j++){
			for(int i = 0; i < k; i++){
				parameters[i][j] = this.parameters[i][j];
			}
		}
		int[] ids = groups[group];
		for(int i = 0; i < ids.length; i++){
			parameters[kLoc][ids[i]] = 0;
		}
		for(int i = 0; i < buffer.length; i++){
			buffer[i] = 0;
		}
			
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				// Derivative of the squared-weight term res in getValue.
				buffer[i*v+j] = 2*parameters[i][j];
			}
		}
		
		ids = groups[group];
		
		// Per-topic prior totals, the sum of exp(weight)*p_v over all words; every digamma term
		// below needs them.
		double[] sumBetas = new double[k];
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				sumBetas[i] += Math.exp(parameters[i][j])*p_v[j];
			}
		}
		
	
		for(int j = 0; j < v; j++){
			for(int i = 0; i < k; i++){
				// n_kv is word-major (word j, topic i at j*k+i) while buffer is topic-major
				// (i*v+j); the count term is added only for seen words, since with a zero count
				// its two digammas are equal.
				buffer[i * v + j] += (Gamma.digamma(sumBetas[i]+n_k[i]) - Gamma.digamma(sumBetas[i]))*Math.exp(parameters[i][j])*p_v[j];
				if( n_kv[j*k+i] > 0)
					buffer[i*v+j] += (Gamma.digamma(Math.exp(parameters[i][j])*p_v[j]) - Gamma.digamma(Math.exp(parameters[i][j])*p_v[j] + n_kv[j * k + i]))*Math.exp(parameters[i][j])*p_v[j];
			}
		}
		
		for(int i = 0; i < buffer.length; i++){
			buffer[i] = -buffer[i]/(k*v);
		}
	}

	@Override
	public void getValueGradient(double[] buffer) {
		double L = 0;
		int[] ids = null;
		if(currentGroup == -1)
			ids = all;
		else
			ids = groups[currentGroup];
			
		for(int i = 0; i < buffer.length; i++){
			buffer[i] = 0;
		}
		
		// Totals span every word even in the group branch, because each topic's total enters the
		// digamma term of every word.
		double[] sumBetas = new double[k];
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				sumBetas[i] += Math.exp((parameters[i][j]))*p_v[j];
			}
		}
		if(currentGroup == -1){
			double tmp = 0;
			for(int i = 0; i < k; i++){
			}
			
			for(int j = 0; j < v; j++){
				for(int i = 0; i < k; i++){
					buffer[i*v+j] += 2*parameters[i][j];
				}
			}
			
			for(int j = 0; j < v; j++){
				for(int i = 0; i < k; i++){
					// Derivative of logGamma(total + n_k) - logGamma(total) with respect to one
					// weight: the digamma difference times exp(weight)*p_v.
					buffer[i * v + j] += (Gamma.digamma(sumBetas[i]+n_k[i]) - Gamma.digamma(sumBetas[i]))*Math.exp(parameters[i][j])*p_v[j];
					if( n_kv[j*k+i] > 0)
						buffer[i*v+j] += (Gamma.digamma(Math.exp(parameters[i][j])*p_v[j]) - Gamma.digamma(Math.exp(parameters[i][j])*p_v[j] + n_kv[j * k + i]))*Math.exp(parameters[i][j])*p_v[j];
				}
			}
			
		}else{
			// only the parameters of the current group within topic currentK are considered
			double tmp = 0;
			for(int j = 0; j < ids.length; j++){
				tmp += parameters[currentK][ids[j]]*parameters[currentK][ids[j]];
			}
			// An all-zero group block skips the update and exits early; the saved gradient is
			// copied into the caller's array.
			if(tmp == 0){
				if(lastBuffer != null)
					System.arraycopy(lastBuffer, 0, buffer, 0, buffer.length);
				return;
			}
			
			for(int j = 0; j < ids.length && currentGroup != -1; j++){
			}
			
			// Only the group's columns in row currentK receive gradient; every other slot stays
			// zero in this branch.
			for(int j = 0; j < ids.length; j++){
				int i = currentK;
				buffer[i * v + ids[j]] += 2*parameters[i][ids[j]];
			}
			
			for(int j = 0; j < ids.length; j++){
				int i = currentK;
				buffer[i * v + ids[j]] += (Gamma.digamma(sumBetas[i]+n_k[i]) - Gamma.digamma(sumBetas[i]))*Math.exp(parameters[i][ids[j]])*p_v[ids[j]];
				if( n_kv[ids[j]*k+ i] > 0)
					buffer[i * v + ids[j]] += (Gamma.digamma(Math.exp(parameters[i][ids[j]])*p_v[ids[j]]) - Gamma.digamma(Math.exp(parameters[i][ids[j]])*p_v[ids[j]] + n_kv[ids[j] * k + i]))*Math.exp(parameters[i][ids[j]])*p_v[ids[j]];
			}
			
		}
		
		// The final negated, scaled gradient is saved so a later call on an all-zero block can
		// hand it back.
		lastBuffer = new double[buffer.length];
		for(int i = 0; i < buffer.length; i++){
			// Negation gives the slope of getValue, which is divided by numTokens in the same way.
			buffer[i] = -buffer[i]/numTokens;
			lastBuffer[i] = buffer[i];
		}
	}
	
	double[][] documentFeatures = null;
	public TIntArrayList[] Phi;
	public double[] p_v;
	public double lambda = 1;
	public double sigma = 2;
	// group-lasso weight, handed on from the sampler's threshold
	public double a = 0;
	/**
	 * Per-topic token totals, length k.
	 */
	public int[] n_k;
	/**
	 * Topic-word counts, word-major: word j in topic i is at j*k+i, length v*k.
	 */
	public int[] n_kv;
	
	/**
	 * Last computed value, returned again when the squared weights sum to zero or to a non-finite
	 * number.
	 */
	double last = 0;
	
	@Override
	public double getValue() {
		// Sum of squared weights over the whole matrix, added unscaled as the penalty and also
		// used to choose the fallback below.
		double res = 0;
		for(int j = 0; j < k; j++){
			for(int i = 0; i < v; i++){
				res += Math.pow(parameters[j][i],2);
			}
		}
		
		// fall back to the previous value when res is zero or not finite
		if(res == 0 || Double.isNaN(res) || Double.isInfinite(res)){
			return last;
		}
		
		double gl = 0;
		double L = 0;
		for(int t = 0; t < k; t++){
		}
		// For each topic, L adds logGamma(total + n_k) - logGamma(total), where total is that
		// topic's sum of exp(weight)*p_v.
		for(int i = 0; i < k; i++){
			double tmp = 0;
			for(int j = 0; j < v; j++){
				tmp += Math.exp(parameters[i][j])*p_v[j];
			}
			L += Gamma.logGamma(tmp + n_k[i]) - Gamma.logGamma(tmp);
		}
		double sumProd =0;
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				double tmp = 0;
				// Zero counts are skipped because logGamma(x) - logGamma(x + 0) is zero.
				if(n_kv[j * k +i] > 0)
					tmp +=  Gamma.logGamma(Math.exp(parameters[i][j])*p_v[j]) -  Gamma.logGamma(Math.exp(parameters[i][j])*p_v[j] + n_kv[j*k +i]);
				sumProd += tmp;
			}
		}
		// last is stored already divided by numTokens, matching what is returned.
		last = -1*(L + sumProd + res + gl) ;
		last = last/numTokens;
		return -1/(double)(numTokens)*(L + sumProd + res + gl) ;
	}
	
}
