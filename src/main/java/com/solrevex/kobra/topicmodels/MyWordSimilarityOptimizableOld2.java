package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.Optimizable;

import gnu.trove.list.array.TIntArrayList;

import org.apache.commons.math3.special.Gamma;

/**
 * Holds a (k+1) by v parameter matrix: rows 0..k-1 are topic weights, row k holds per-word
 * offsets. A scalar bias sits outside the matrix.
 */
public class MyWordSimilarityOptimizableOld2 implements Optimizable.ByGradientValue{


	
	public MyWordSimilarityOptimizableOld2(int k, int v) {
		super();
		this.k = k;
		this.v = v;
		// Only rows 0..k-1 get uniform random values in [-1, 1); row k stays 0.
		parameters = new double[k+1][v];
		for (int i = 0; i < k; i++) {
			for (int j = 0; j < v; j++) {
				parameters[i][j] = 2*Math.random()-1.0;
			}
		}		
	}

	@Override
	public int getNumParameters() {
		// Flat layout: entry i*v+j is parameters[i][j], and index k*v+v is the bias. For k=10,
		// v=1928 that is 21209 entries.
		return k*v + v + 1;
	}

	@Override
	public void getParameters(double[] buffer) {
		buffer[k*v+v] = bias;
		for (int i = 0; i < k+1; i++) {
			for (int j = 0; j < v; j++) {
				buffer[i*v+j] = parameters[i][j];
			}
		}		
	}

	@Override
	public double getParameter(int index) {
		// Division and remainder by v turn a flat index back into (row, column); the bias index
		// k*v+v is handled separately.
		if (index == k*v+v)
			return bias;
		return parameters[index/v][index%v];
	}

	@Override
	public void setParameters(double[] params) {
		bias = params[k*v+v];
		for (int i = 0; i < k+1; i++) {
			for (int j = 0; j < v; j++) {
				parameters[i][j] = params[i*v+j];
			}
		}			
	}

	@Override
	public void setParameter(int index, double value) {
		if (index == k*v+v)
			bias = value;
		else
			parameters[index/v][index%v]  = value;
		
	}

	int k = 10;
	int v = 1928;
	double[][] parameters = null;
	double[][] b = null;
	
	
	@Override
	public void getValueGradient(double[] buffer) {
		double L  = 0;
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}		
		
		//compute b
		b = new double[k][v];
		for (int i = 0; i < k; i++) {
			for (int j = 0; j < v; j++) {
				double tmp = 0;
				if(Phi != null)
					if(Phi[j] != null)
						for (int v = 0; v < Phi[j].size(); v++) {
							 tmp += parameters[i][Phi[j].get(v)];
						}			 			
					 // b[i][j] = exp(sum of topic-i weights over words similar to j, plus the
					 // row-k offset of j, plus bias); a null list leaves only the offset and bias.
					 b[i][j] = Math.exp( tmp + parameters[k][j] + bias    );
			}					
		}
		
		// gradient of the Gaussian prior
		for (int i = 0; i < k; i++) {
			for (int j = 0; j < v; j++) {
				// Gaussian prior term: each weight adds w/lambda^2; with lambda=1 that is the
				// weight itself.
				buffer[i*v+j]= 1.0/(lambda*lambda)*parameters[i][j];
			}					
		}
		for (int j = 0; j < v; j++) {
			buffer[k*v+j]= 1.0/(lambda*lambda)*parameters[k][j];
		}		
		buffer[k*v+v] = bias*(1.0/(lambda*lambda));
		
		double[] sumBetas = new double[k];
		for (int j = 0; j < k; j++) {
			double tmp = 0;
			for (int i = 0; i < v; i++) {
				tmp += b[j][i];
			}
			// sumBetas[i] is the total of b over all v words for topic i, used by the digamma
			// terms below.
			sumBetas[j]+= tmp;
		}
		
		for (int j = 0; j < v; j++) {
			for (int i = 0; i < k; i++) {
				// derivative of the negated log likelihood by the exponent of b[i][j], handed on to every weight in it:
				// the topic-i weights of the words in Phi[j], the row-k offset of j and the bias
				double g = ( Gamma.digamma( sumBetas[i] + n_k[i]  ) - Gamma.digamma( sumBetas[i]  ) + Gamma.digamma(  b[i][j]  ) - Gamma.digamma(  b[i][j] + n_kv[j*k+i]   ) ) * b[i][j];
				if(Phi != null)
					if(Phi[j] != null)
						for (int h = 0; h < Phi[j].size(); h++) {
							 buffer[i*v+Phi[j].get(h)] += g;
						}
				buffer[k*v+j] += g;
				buffer[k*v+v] += g;
			}					
		}		
		
		// the same sign as getValue
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = -buffer[i];
		}
	}
	
	double[][] documentFeatures  = null;
	
	/** Phi is an inverse map for the word similarity, i.e., Phi(wi, [ wj1, wj2 ..., wjk]) */
	public TIntArrayList[] Phi;
	double lambda = 1.0;

	public int[] n_k;
	public int[] n_kv;
	double bias = 0;

	
	@Override
	public double getValue() {
		double res = 0;
		for (int j = 0; j < k+1; j++) {
			for (int i = 0; i < v; i++) {
				res += Math.pow(parameters[j][i], 2);				
			}
		}
		res += bias*bias;
		// Gaussian log prior over the topic rows, row k and the bias, as in the gradient.
		res = k*v/Math.sqrt(Math.PI*lambda*lambda)	- res/(2*lambda*lambda);		

		double[] sumBetas = new double[k];
		double L  = 0;		
		for (int j = 0; j < k; j++) {
			double tmp = 0;
			for (int i = 0; i < v; i++) {				
				tmp = 0;
				if(Phi != null)
				if(Phi[i] != null)
				for (int v = 0; v < Phi[i].size(); v++) {
					 tmp += parameters[j][Phi[i].get(v)];
				}
				// tmp is reset per word, so each word adds exp of its own similarity-list weight sum
				// plus its row-k offset and the bias.
				sumBetas[j] += Math.exp(tmp + parameters[k][i] + bias)  ;
			}
			L += Gamma.logGamma(sumBetas[j] + n_k[j]) - Gamma.logGamma(sumBetas[j]);						
		}
		
		double sumProd = 0;
		for (int i = 0; i < k; i++) {
			for (int j = 0; j < v; j++) {
				double tmp = 0;
				if(n_kv[j*k+i] > 0){
						double tmp2 = parameters[k][j] + bias;
						if(Phi != null && Phi[j] != null)
							for (int h = 0; h < Phi[j].size(); h++) {
								 tmp2 += parameters[i][Phi[j].get(h)];
							}						
						tmp += Gamma.logGamma(    Math.exp(tmp2)   ) - Gamma.logGamma(    Math.exp(tmp2) + n_kv[j*k+i]   );					
						sumProd+=tmp;
					}
			}					
		}
		// L and sumProd are the negated log likelihood; the optimizers maximize the log posterior.
		return -1*(L + sumProd - res);
	}
}
