package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.Optimizable;

import gnu.trove.list.array.TIntArrayList;

import org.apache.commons.math3.special.Gamma;

/**
 * Objective for optimising per-topic word weights: row k is a shared per-word offset, and rows
 * 0..k-1 are topic-specific; Dirichlet prior entries are exp(row i + row k).
 */
public class LogWordFeatOptimizable implements Optimizable.ByGradientValue{

	/**
	 * Parameters start uniform in [-1, 1) from an unseeded source, so runs differ.
	 */
	public LogWordFeatOptimizable(int k, int v){
		this.k = k;
		this.v = v;
		this.parameters = new double[k+1][v];
		for(int i = 0; i < k + 1; ++i){
			for(int j = 0; j < v; ++j){
				parameters[i][j] = 2 * Math.random() - 1;
			}
		}
	}
	
	
	/**
	 * 
	 * Returns Number of Parameters
	 */
	public int getNumParameters() {
		return (k+1)*v;
	}

	/**
	 * Returns Parameter in Buffer
	 * @param buffer
	 */
	public void getParameters(double[] buffer) {
		for(int i = 0; i < k + 1; ++i){
			for(int j = 0; j < v; ++j){
				// Row-major flattening; index i*v+j, e.g. with v=1928, parameter [1][5] sits at
				// 1933. The same layout is used by the getters and setters and by the gradient
				// buffer.
				buffer[i*v + j] = parameters[i][j];
			}
		}		
	}

	/**
	 * Returns Parameter at a given index 
	 * @param index
	 */
	public double getParameter(int index) {
		
		return parameters[index / v][index % v];
	}

	/**
	 * 
	 * Sets Parameters
	 */
	public void setParameters(double[] params) {
		for(int i = 0; i < k + 1; ++i){
			for(int j = 0; j < v; ++j){
				parameters[i][j] = params[i*v + j];
			}
		}
		
	}

	/**
	 * Sets Parameters at given Index
	 */
	public void setParameter(int index, double value) {
		parameters[index / v][index % v] = value;
		
	}
	
	int k = 10;
	int v = 1928;
	double parameters[][] = null;
	double b[] = null;
	
	
	// matrix of corpus vocabulary and accompanying features for each line (word) in the vocabulary 
	double documentFeatures[][] = null;
	

	/**
	 * Phi[j] lists the words tied to word j; the squared differences between their topic weights
	 * are penalised. Entries may be null.
	 */
	public TIntArrayList[] Phi;
	double lambda = 1.0;
	public int[] n_k;
	/**
	 * Counts laid out word-major: n_kv[j*k+i] is the count of word j in topic i; the size must be
	 * at least k*v. n_k needs k entries.
	 */
	public int[] n_kv;
	
	
	
	/**
	 * 
	 * Computes the negated gradient of the regularized Dirichlet log-likelihood
	 */
	public void getValueGradient(double[] buffer) {
		double L = 0.0;
		
		for(int i = 0; i < buffer.length; ++i){
			buffer[i] = 0;
		}
		
		
		// Compute derivatives of Regularizer
		for(int j = 0; j < v; ++j){
			// Gradient of the Gaussian prior on the shared row, with variance lambda squared.
			buffer[k * v + j] = parameters[k][j] / (lambda * lambda) ;
		}
		
		// If there is a connection Phi, add derivative of regularizer
		if(Phi != null){
			for(int j = 0; j < v; ++j){
				if(Phi[j] != null){
					for(int i = 0; i < k; ++i){
						for(int h = 0; h < Phi[j].size(); ++h){
							// Both words of each pair are credited, matching the squared-difference penalty.
							buffer[i * v + j] += 1 / (lambda * lambda) *  (parameters[i][j] -  parameters[i][Phi[j].get(h)]) ;
							buffer[i * v + Phi[j].get(h)] -= 1 / (lambda * lambda) *  (parameters[i][j] -  parameters[i][Phi[j].get(h)]) ;
						}	
					}
				}
			}
			
		}
		

		double sumBetas[] = new double[k];
		
		for(int i = 0; i < k; ++i){
			for(int j = 0; j < v; ++j){
				sumBetas[i] += Math.exp(parameters[i][j] + parameters[k][j]); 
			}
		}
		
		double res = 0.0;
		for(int j = 0; j < v; ++j){
			
			double tmp = 0.0;
			for(int i = 0; i < k; ++i){
				
				double beta = Math.exp(parameters[i][j] + parameters[k][j]);
				// The topic-level digamma term is added to topic rows, scaled by exp(topic+shared).
				double g = beta * (Gamma.digamma(sumBetas[i] + n_k[i]) - Gamma.digamma(sumBetas[i]));
				
				if(n_kv[j * k + i] > 0){
					
					g += beta * (Gamma.digamma(beta) - Gamma.digamma(beta + n_kv[j * k + i]));
				}
				buffer[i * v + j] += g;
				tmp += g;
			}
			// The chain rule through exp gives the factor exp(topic weight + shared weight).
			buffer[k * v + j] += tmp;
			
		}	
		
		// Important info is that we want to get the minimum (not the maximum)
		for(int i = 0; i < buffer.length; ++i){
			// The optimizer maximises, so values and gradients are negated together; the sign of
			// getValue must match.
			buffer[i] = -buffer[i];
		}
		
	}

	
	/**
	 * 
	 * Returns the negated regularized Dirichlet log-likelihood of the parameters
	 */
	public double getValue() {
		double res = 0.0;

		
		if(Phi != null){			
			for(int j = 0; j < v; ++j){
				if(Phi[j] != null){
					for(int h = 0; h < Phi[j].size(); ++h){
						for(int i = 0; i < k; ++i){
							res += Math.pow(parameters[i][j] - parameters[i][Phi[j].get(h)], 2); 
						}			
					}
				}
			}
		}
		

		for(int i = 0; i < v; ++i){
			res += Math.pow(parameters[k][i], 2);
		}
		// Turns the sum of squares into a negative log prior, scaled by 1/(2*lambda^2).
		res = -res /(2 * lambda * lambda);
		

		double L = 0.0;
		for(int i = 0; i < k; ++i){
			double tmp = 0.0;
			for(int j = 0; j < v; ++j){
				tmp += Math.exp(parameters[i][j] + parameters[k][j]);
			}
			L += Gamma.logGamma(tmp + n_k[i]) - Gamma.logGamma(tmp);
		}
		
		double sumProd = 0.0;
		for(int i = 0; i < k; ++i){
			
			for(int j = 0; j < v; ++j){
				double tmp  = 0.0;
				// Entries with zero count add nothing, because logGamma(a) - logGamma(a+0) = 0.
				if(n_kv[j * k + i] > 0){
					tmp += Gamma.logGamma(Math.exp(parameters[i][j] + parameters[k][j])) - Gamma.logGamma(Math.exp(parameters[i][j] + parameters[k][j]) + n_kv[j * k + i]);
				}
			
				sumProd += tmp;
			}
		}

		// Important info is that we want to get the minimum (not the maximum)
		return -1.0 * (L + sumProd - res);
	}

}
