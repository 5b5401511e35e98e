/*
 * Exposes a k-length vector to MALLET's gradient-based optimizers through
 * Optimizable.ByGradientValue, with one weight per topic that starts at zero. getValue scores
 * these weights against the topic counts n_k and the word-topic counts n_kv. For each word j, it
 * turns a weight into pseudo-counts by taking exp of the weight times each entry of the word's
 * similarity list Phi[j]. Callers must assign n_k and n_kv before an optimizer calls getValue,
 * because only Phi is checked for null.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.Optimizable;

import gnu.trove.list.array.TIntArrayList;

import org.apache.commons.math3.special.Gamma;

public class MyWordSimilarityOptimizableOld implements Optimizable.ByGradientValue{


	
	public MyWordSimilarityOptimizableOld(int k, int v) {
		super();
		this.k = k;
		this.v = v;
		parameters = new double[k];
		for (int i = 0; i < k; i++) {
			parameters[i] = 0;
		}
	}

	@Override
	public int getNumParameters() {
		return k;
	}

	@Override
	public void getParameters(double[] buffer) {
		for (int i = 0; i < k; i++) {
			buffer[i] = parameters[i];				
		}
		
	}

	@Override
	public double getParameter(int index) {
		return parameters[index];
	}

	@Override
	public void setParameters(double[] params) {
		for (int i = 0; i < k; i++) {
			parameters[i] = params[i];			
		}
		
	}

	@Override
	public void setParameter(int index, double value) {
		parameters[index]  = value;
		
	}

	int k = 10;
	int v = 1928;
	double[] parameters = null;
	double[] b = null;

	@Override
	public void getValueGradient(double[] buffer) {
		double L  = 0;
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}
		double[] sumBetas = new double[k];
		for (int i = 0; i < k; i++) {
			if( Phi != null)
			for (int j = 0; j < v; j++) {
				if(Phi[j] != null)
				for (int h = 0; h < Phi[j].size(); h++) {
					 sumBetas[i] += Math.exp( parameters[i]*Phi[j].get(h)   );
				}				
			}

		}
		

		
		for (int i = 0; i < k; i++) {
			for (int j = 0; j < v; j++) {
				if(Phi != null)
				if(Phi[j] != null)
				for (int h = 0; h < Phi[j].size(); h++) {

				}				
			}					
		}
	}
	
	double[][] documentFeatures  = null;
	
	/** Phi is an inverse map for the word similarity, i.e., Phi(wi, [ wj1, wj2 ..., wjk]) */
	public TIntArrayList[] Phi;
	double lambda = 1.0;

	public int[] n_k;
	/**
	 * n_kv is word-major: the count for word j in topic i sits at j*k+i, so it needs at least v*k
	 * entries.
	 */
	public int[] n_kv;
	
	@Override
	public double getValue() {
		double L  = 0;		
		for (int i = 0; i < k; i++) {
			double tmp = 0;
			for (int j = 0; j < v; j++) {
				if(Phi != null)
				if(Phi[j] != null)
				for (int h = 0; h < Phi[j].size(); h++) {
					 tmp += Math.exp( parameters[i]*Phi[j].get(h)   );
				}				
			}
			// For each topic, adds logGamma(tmp + n_k[i]) - logGamma(tmp), where tmp is the
			// topic's summed pseudo-counts over every word and every similarity entry.
			L += Gamma.logGamma(tmp + n_k[i]) - Gamma.logGamma(tmp);			
		}
		
		double sumProd = 0;
		for (int i = 0; i < k; i++) {
			for (int j = 0; j < v; j++) {
				double tmp = 0;
				// A zero count is skipped because its term, logGamma(x) - logGamma(x + 0), would
				// add nothing.
				if(n_kv[j*k+i] > 0)
				if(Phi != null)
				if(Phi[j] != null)
					for (int h = 0; h < Phi[j].size(); h++) {
						 tmp += Gamma.logGamma(Math.exp( parameters[i]*Phi[j].get(h)   )) - Gamma.logGamma(Math.exp( parameters[i]*Phi[j].get(h)   ) + n_kv[j*k+i] );
					}				
				sumProd+=tmp;
			}					
		}
		// L and sumProd are the negated log likelihood; the optimizers maximize.
		return -1*(L + sumProd);
	}
}
