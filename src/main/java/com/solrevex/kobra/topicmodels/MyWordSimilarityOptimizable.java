/*
 * Fits a k-by-v matrix of log-scale topic-word weights where a word's prior is exp(weight)
 * directly, with no base weight. A penalty pulls each word's weight towards those of the words
 * listed for it in Phi. getValue sums the Dirichlet-multinomial likelihood over n_k and n_kv plus
 * that penalty and negates it; getValueGradient returns the matching derivative. The flat
 * parameter vector is row-major with width f, which the constructors set equal to v.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.Optimizable;

import gnu.trove.list.array.TIntArrayList;

import java.util.Random;

import org.apache.commons.math3.special.Gamma;

public class MyWordSimilarityOptimizable implements Optimizable.ByGradientValue {

	double bias = 0;
	/**
	 * Weights start uniform in [-lambda, lambda), so [-0.1, 0.1) with the default lambda, since
	 * field initializers run before this body.
	 */
	public MyWordSimilarityOptimizable(int k, int v){
		this.k = k;
		this.v = v;
		this.f = v;
		parameters = new double[k][v];
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				parameters[i][j] =  2*Math.random()*lambda - lambda;
			}
		}
	}
	
	public MyWordSimilarityOptimizable(int k, int v, Random rn){
		this.k = k;
		this.v = v;
		this.f = v;   
		parameters = new double[k][v];
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				parameters[i][j] =  2*rn.nextDouble()*lambda - lambda;
			}
		}
	}
	
	@Override
	public int getNumParameters() {
		return k * f;
	}

	@Override
	public void getParameters(double[] buffer) {
		for(int i = 0; i < k; i++){
			for(int j = 0; j < f; j++){
				buffer[i * f + j ] = parameters[i][j];
			}
		}
	}

	@Override
	public double getParameter(int index) {
		return parameters[index/f][index % f];
	}

	@Override
	public void setParameters(double[] params) {
		for(int i = 0; i < k; i++){
			for(int j = 0; j < f; j++){
				parameters[i][j] = params[i * f + j];
			}
		}
	}

	@Override
	public void setParameter(int index, double value) {
		parameters[index/f][index % f] = value;
	}

	int k = 10;
	int v = 1928;
	/**
	 * Row width of the flat vector; the constructors set it to v, and the gradient indexes rows
	 * with v, so the two must stay equal.
	 */
	int f = 1928;
	double[][] parameters = null;
	double[][] biasMatrix = null;
	
	@Override
	public void getValueGradient(double[] buffer) {
		double L = 0;
		for(int i = 0; i < buffer.length; i++){
			buffer[i] = 0;
		}
		
		for(int j = 0; j < v; j++){
			for(int i = 0; i < k; i++){
			}
		}

		biasMatrix = new double[k][v];
		// similarity regularization: pull each word's weight towards those of its similar words
		for(int to = 0; to < k; to++){
			for(int wo = 0; wo < v; wo++){
				double tmp = 0;
				// The gradient accepts a null Phi or a null entry, which then adds no penalty.
				if(Phi != null && Phi[wo] != null){
					for(int feat2 = 0; feat2 < Phi[wo].size(); feat2++){
						// Each listed neighbour adds (own - neighbour)/lambda^2 to the word's slot
						// and subtracts it from the neighbour's; with lambda 0.1, weights 0.3 and
						// 0.1 give +20 and -20 before the final negation. A pair listed in both
						// words' lists counts twice.
						buffer[to * v + wo] += (parameters[to][wo] - parameters[to][Phi[wo].get(feat2)])/(lambda * lambda);
						buffer[to * v + Phi[wo].get(feat2)] -= (parameters[to][wo] - parameters[to][Phi[wo].get(feat2)])/(lambda * lambda);
					}
				}
			}
		}
		
		// Prior totals here are plain sums of exp(weight), with no base weight.
		double[] sumBetas = new double[k];
		for(int j = 0; j < k; j++){
			double tmp = 0;
			for(int i = 0; i < v; i++){
				tmp += Math.exp(parameters[j][i]);
			}
			sumBetas[j] += tmp;
		}
				
		for(int j = 0; j < v; j++){
			for(int i = 0; i < k; i++){
				buffer[i * v + j] += (Gamma.digamma(sumBetas[i]+n_k[i]) - Gamma.digamma(sumBetas[i]))*Math.exp(parameters[i][j]);
				if( n_kv[j*k+i] > 0)
					buffer[i*v+j] += (Gamma.digamma(Math.exp(parameters[i][j])) - Gamma.digamma(Math.exp(parameters[i][j]) + n_kv[j * k + i]))*Math.exp(parameters[i][j]);
			}
		}
		
		for(int i = 0; i < buffer.length; i++){
			buffer[i] = -buffer[i];
		}
	}

	double[][] documentFeatures = null;
	/**
	 * Phi[w] lists word indices whose weights w is pulled towards; each must lie in [0, v).
	 */
	public TIntArrayList[] Phi;
	/**
	 * Penalty scale and start range; a smaller value tightens the pull between similar words.
	 */
	public double lambda = 0.1;
	public int[] n_k;
	public int[] n_kv;
	
	
	@Override
	public double getValue() {
		
		double res = 0;
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
			}
		}
				
		double[] sumBetas = new double[k];
		for(int j = 0; j < k; j++){
			double tmp = 0;
			for(int i = 0; i < v; i++){
				tmp += Math.exp(parameters[j][i]);
			}
			sumBetas[j] += tmp;
		}

		for(int j = 0; j < k; j++){
			for(int i = 0; i < v; i++){
				// getValue reads Phi without a null check on the array itself, so Phi must be
				// assigned before it is called; null entries are skipped.
				if(Phi[i] != null){
					for(int feat2 = 0; feat2 < Phi[i].size(); feat2++){
						// Each neighbour adds difference^2/(2*lambda^2); with lambda 0.1 and
						// weights 0.3 and 0.1 that is 0.04/0.02 = 2.
						res += (Math.pow(parameters[j][i] - (parameters[j][Phi[i].get(feat2)]), 2))/(2*lambda*lambda);
					}
				}

			}
		}
		
		double L = 0;
		for(int i = 0; i < k; i++){
			double tmp = 0;
			for(int j = 0; j < v; j++){
				tmp += Math.exp(parameters[i][j]);
			}
			L += Gamma.logGamma(tmp + n_k[i]) - Gamma.logGamma(tmp);
		}
		double sumProd =0;
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				double tmp = 0;
				// Zero counts are skipped since their logGamma difference is zero.
				if(n_kv[j * k +i] > 0)
					tmp +=  Gamma.logGamma(Math.exp(parameters[i][j])) -  Gamma.logGamma(Math.exp(parameters[i][j]) + n_kv[j*k +i]);
				sumProd += tmp;
			}
		}
	
		return -1*(L + sumProd + res);
	}
	
}
