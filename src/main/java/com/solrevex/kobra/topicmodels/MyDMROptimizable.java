/*
 * Scores and differentiates a Dirichlet-multinomial regression objective for a MALLET gradient
 * optimizer. A k-by-f weight matrix turns each document's f features into per-topic Dirichlet
 * parameters, exp(features · weights). The value is a Gaussian prior on the weights plus the log
 * Dirichlet-multinomial likelihood of each document's topic counts, averaged over n documents.
 * Callers must run an init method and fill documentFeatures, n_d and n_td before asking for the
 * value or gradient.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.Optimizable;
import cc.mallet.types.Dirichlet;

import java.util.Random;

import org.apache.commons.math3.special.Gamma;

public class MyDMROptimizable implements Optimizable.ByGradientValue{
	
	/**
	 * Arguments come in the order features, topics, documents.
	 */
	public MyDMROptimizable(int f, int k, int n){
		this.k = k;
		this.f = f;
		this.n = n; 
	}
	
	/**
	 * Draws each weight uniformly from [-sigma, sigma), which is [-1, 1) with the default sigma.
	 */
	public void init(){
		parameters = new double[k][f];
		for(int i=0;i<k;i++)
			for(int j=0;j<f;j++)
				parameters[i][j] = 2 * Math.random() * sigma - sigma;
	}
	
	public void init(Random rn){
		parameters = new double[k][f];
		for(int i=0;i<k;i++)
			for(int j=0;j<f;j++)
				parameters[i][j] = 2 * rn.nextDouble() * sigma - sigma;
	}

	
	public int getNumParameters() {
		return f*k;
	}

	
	/**
	 * The weight matrix is flattened row by row, so weight (i, j) sits at i*f+j; with f = 10,
	 * index 23 is row 2, column 3.
	 */
	public void getParameters(double[] buffer) {
		for(int i=0;i<k;i++){
			for(int j=0;j<f;j++){
				buffer[i*f+j] = parameters[i][j];
			}
		}
	}

	
	public double getParameter(int index) {
		return parameters[index/f][index%f];
	}

	
	public void setParameters(double[] params) {
		for(int i=0;i<k;i++){
			for(int j=0;j<f;j++){
				parameters[i][j] = params[i*f+j];
			}
		}

	}

	
	public void setParameter(int index, double value) {
		parameters[index/f][index%f] = value;

	}
	
	int k = 10;
	int f = 10;
	int n = 1928;
	double sigma = 1.0;
	double[][] parameters = null;
	double[] b = null;
	double[][] documentFeatures = null;
	
	/**
	 * n_d[d] acts as document d's total token count in the likelihood.
	 */
	int[] n_d = null;
	int[] n_td = null; // indexed by document * k + topic
			
			
	@Override
	public void getValueGradient(final double[] buffer) {
		double L = 0.0;
		for(int i=0; i<buffer.length; i++){
			buffer[i] = 0.0;
		}
		for(int i=0;i<k;i++)
			for(int j=0;j<f;j++){
				// Derivative of the prior term -w²/(2 sigma²) from getValue.
				buffer[i*f+j] = - this.parameters[i][j] / (this.sigma * this.sigma );
			}
		
		for(int d=0;d<n;d++){
			double[] inner = new double[k];
			double[] expInner = new double[k];
			double sumExpInner = 0.0;
			for(int k2 = 0;k2<this.k;k2++){
				for(int f2 = 0;f2<this.f;f2++){
					inner[k2] += this.documentFeatures[d][f2] * this.parameters[k2][f2];
				}
				//FIXME: We could have a problem with overflow
				expInner[k2] = Math.exp(inner[k2]);
				sumExpInner += expInner[k2];
			}
			
			for(int j=0; j<this.f;j++){
				for(int t=0; t<k; t++){
					// The digamma terms are the derivatives of getValue's log-gamma terms with
					// respect to each topic's Dirichlet parameter. The chain rule multiplies them
					// by that parameter and the feature value.
					buffer[t*f+j] += documentFeatures[d][j] * expInner[t] * (Dirichlet.digamma(sumExpInner) - Dirichlet.digamma(sumExpInner + this.n_d[d]) + Dirichlet.digamma(expInner[t] + this.n_td[d*k+t]) - Dirichlet.digamma(expInner[t]));
				}
			}
		}
		for(int i=0; i<buffer.length; i++){
			// Divided by n, matching the scale of getValue.
			buffer[i] = buffer[i] / n;
		}
	}

	
	public double getValue() {
		double L = 0;
		for(int j=0; j< this.f;j++){
			for(int i=0; i< this.k;i++){
			L += - (parameters[i][j] * parameters[i][j]) / (2 * sigma*sigma);
			}
		}
		
		for(int d=0;d<n;d++){
			double[] inner = new double[k];
			double[] expInner = new double[k];
			double sumExpInner = 0.0;
			for(int k2 = 0;k2<this.k;k2++){
				for(int f2 = 0;f2<this.f;f2++){
					inner[k2] += this.documentFeatures[d][f2] * this.parameters[k2][f2];
				}
				//FIXME: We could have a problem with overflow
				expInner[k2] = Math.exp(inner[k2]);
				sumExpInner += expInner[k2];
			}
			
			// This total ratio and the per-topic log-gamma ratios below form the log
			// Dirichlet-multinomial likelihood of document d's topic counts, leaving out terms
			// that do not depend on the weights.
			L += Gamma.logGamma(sumExpInner) - Gamma.logGamma(sumExpInner + this.n_d[d]);
			for(int t=0; t<this.k; t++){
				L += Gamma.logGamma(expInner[t] + this.n_td[d*this.k+t]) - Gamma.logGamma(expInner[t]);
			}
			
		}
		// Average over documents, to be maximised.
		L=L/n;		
		return L;
	}
}
