/*
 * Fits a k-by-v matrix of log-scale topic-word weights through MALLET's gradient interface. The
 * objective is the Dirichlet-multinomial likelihood over the counts n_k and n_kv, plus a penalty
 * of weight^2/(2*sigma^2) on every weight. The prior for topic i and word j is exp(weight)*p_v[j],
 * with p_v set uniform at 1/v. getValue returns the negated sum and getValueGradient its matching
 * derivative; n_k and n_kv must be set before either is called.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.Optimizable;

import gnu.trove.list.array.TIntArrayList;

import java.util.Random;

import org.apache.commons.math3.special.Gamma;

public class MyWordFeatOptimizable implements Optimizable.ByGradientValue {
	
	/**
	 * Weights start uniform in [-sigma, sigma), which is [-2, 2) with the default sigma, since
	 * field initializers run before this body.
	 */
	public MyWordFeatOptimizable(int k, int v){
		this.k = k;
		this.v = v;
		parameters = new double[k][v];
		p_v = new double[v];
		for(int j = 0; j < v; j++)
			p_v[j] = 1.0/v;
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				parameters[i][j] =  2*Math.random()*sigma - sigma;
			}
		}
	}
	
	/**
	 * Same start drawn from the supplied generator, so a seeded Random repeats it.
	 */
	public MyWordFeatOptimizable(int k, int v, Random rn){
		this.k = k;
		this.v = v;
		parameters = new double[k][v];
		p_v = new double[v];
		for(int j = 0; j < v; j++)
			p_v[j] = 1.0/v;
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				parameters[i][j] =  2*rn.nextDouble()*sigma - sigma;
			}
		}
	}
	
	@Override
	public int getNumParameters() {
		return k * v;
	}

	@Override
	public void getParameters(double[] buffer) {
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				buffer[i*v + j] = parameters[i][j];
			}
		}
	}

	/**
	 * Row-major index: index/v is the topic, index % v the word.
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
	
	@Override
	public void getValueGradient(double[] buffer) {
		double L = 0;
		for(int i = 0; i < buffer.length; i++){
			buffer[i] = 0;
		}
		
		for(int j = 0; j < v; j++){
			for(int i = 0; i < k; i++){
				// Prior term is the derivative of the parameter^2/(2*sigma*sigma) term in
				// getValue.
				buffer[i * v + j] = parameters[i][j]/(sigma*sigma);
			}
		}
		
		// Each topic's prior total, the sum of exp(weight)*p_v, feeds the digamma term of every
		// word in that topic.
		double[] sumBetas = new double[k];
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				sumBetas[i] += Math.exp(parameters[i][j])*p_v[j];
			}
		}
		
	
		for(int j = 0; j < v; j++){
			for(int i = 0; i < k; i++){
				buffer[i * v + j] += (Gamma.digamma(sumBetas[i]+n_k[i]) - Gamma.digamma(sumBetas[i]))*Math.exp(parameters[i][j])*p_v[j];
				// Counts are word-major (j*k+i) while buffer is topic-major (i*v+j); zero counts
				// add nothing and are skipped.
				if( n_kv[j*k+i] > 0)
					buffer[i*v+j] += (Gamma.digamma(Math.exp(parameters[i][j])*p_v[j]) - Gamma.digamma(Math.exp(parameters[i][j])*p_v[j] + n_kv[j * k + i]))*Math.exp(parameters[i][j])*p_v[j];
			}
		}
		
		// Negated because getValue returns the negated objective.
		for(int i = 0; i < buffer.length; i++){
			buffer[i] = -(buffer[i]);
		}
	}

	double[][] documentFeatures = null;
	public TIntArrayList[] Phi;
	public double[] p_v;
	public double lambda = 1;
	/**
	 * Prior scale, read at construction for the start range and again by every value and gradient
	 * call, so changing it later changes the penalty.
	 */
	public double sigma = 2;
	public int[] n_k;
	public int[] n_kv;
	
	
	@Override
	public double getValue() {
		// With sigma 2, for example, a weight of 1 adds 1/8 to res.
		double res = 0;
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				res += (parameters[i][j]*parameters[i][j])/(2*sigma*sigma);
			}
		}
		
		double L = 0;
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
				if(n_kv[j * k +i] > 0)
					tmp +=  Gamma.logGamma(Math.exp(parameters[i][j])*p_v[j]) -  Gamma.logGamma(Math.exp(parameters[i][j])*p_v[j] + n_kv[j*k +i]);
				sumProd += tmp;
			}
		}
	
		return -1*(L + sumProd + res);
	}
	
}
