/*
 * Reuses the parent's weights, counts and base weights but drops the squared-weight penalty, so
 * value and gradient come from the Dirichlet-multinomial likelihood terms alone.
 */
package com.solrevex.kobra.topicmodels;

import org.apache.commons.math3.special.Gamma;

public class MyWordFeatRegOptimizable extends MyWordFeatOptimizable{


	/**
	 * Only the two-argument parent constructor is offered, so weights start from Math.random in
	 * [-sigma, sigma).
	 */
	public MyWordFeatRegOptimizable(int k, int v) {
		super(k, v);
	}

	/**
	 * Same likelihood gradient as the parent without the weight/(sigma*sigma) term; the buffer is
	 * zeroed first because every term is added with +=.
	 */
	@Override
	public void getValueGradient(double[] buffer) {
		double L = 0;
		for(int i = 0; i < buffer.length; i++){
			buffer[i] = 0;
		}
		
		double[] sumBetas = new double[k];
		for(int i = 0; i < k; i++){
			for(int j = 0; j < v; j++){
				sumBetas[i] += Math.exp(parameters[i][j])*p_v[j];
			}
		}
		
	
		for(int j = 0; j < v; j++){
			for(int i = 0; i < k; i++){
				buffer[i * v + j] += (Gamma.digamma(sumBetas[i]+n_k[i]) - Gamma.digamma(sumBetas[i]))*Math.exp(parameters[i][j])*p_v[j];
				if( n_kv[j*k+i] > 0)
					buffer[i*v+j] += (Gamma.digamma(Math.exp(parameters[i][j])*p_v[j]) - Gamma.digamma(Math.exp(parameters[i][j])*p_v[j] + n_kv[j * k + i]))*Math.exp(parameters[i][j])*p_v[j];
			}
		}
		
		for(int i = 0; i < buffer.length; i++){
			buffer[i] = (-buffer[i]);
		}
	}

	@Override
	public double getValue() {
		// res stays zero, keeping the parent's formula with no penalty.
		double res = 0;
		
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
