/*
 * Provides a gradient optimizer with a regularized least-squares objective over a weight vector of
 * length k. Each label is predicted by the dot product of the weights with that document's row of
 * z_bar. Squared residuals are scaled by rho, and a Gaussian prior with mean mu and variance sigma
 * pulls the weights back. The constructor keeps the label and z_bar arrays it is given and starts
 * from random weights.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.Optimizable;

public class MyEtasOptimizable implements Optimizable.ByGradientValue {

	@Override
	public int getNumParameters() {
		return parameters.length;
	}

	@Override
	public void getParameters(double[] buffer) {
		// The buffer length sets how many weights are copied, so it must not exceed k.
		for(int i=0;i<buffer.length;i++){
			buffer[i] = parameters[i];
		}

	}

	@Override
	public double getParameter(int index) {
		return parameters[index];
	}

	@Override
	public void setParameters(double[] params) {
		for(int i=0;i<params.length;i++){
			parameters[i] = params[i];
		}

	}

	@Override
	public void setParameter(int index, double value) {
		parameters[index] = value;

	}
	
	public MyEtasOptimizable(double[] labels, int topics, double[][] z){
		k = topics;
		d = labels.length;
		this.labels = labels;
		z_bar = z;
		this.parameters = new double[k];
		for(int i=0;i<k;i++){
			// Math.random gives starting weights in [-1, 1), different on every construction.
			parameters[i]= 2*Math.random() - 1;
		}
	}
	
	
	int k = 10;
	int d = 200;
	double mu = 0.0;
	double sigma = 100.0;
	double rho = 0.1;
	double[] parameters = null;
	double[][] z_bar; // document x topic
	double[] b = null;
			
	double[] labels;	
	@Override
	public void getValueGradient(double[] buffer) {
		double L = 0.0;
		double[] outers = new double[d];
		for(int i=0; i<parameters.length; i++) buffer[i] = 0.0;
		for(int i=0; i<parameters.length ;i++){

			// Predictions are recomputed inside the loop over weights, so one gradient costs about
			// k times k times d multiplications.
			for(int j = 0;j<d;j++){
				double inner = 0.0;
				for(int k = 0;k<parameters.length;k++){
					inner += parameters[k] * z_bar[j][k];
				}
				outers[j] = labels[j] - inner;
				buffer[i] = buffer[i] + outers[j]*z_bar[j][i] / rho;
			}
		}

		for(int i = 0; i< parameters.length;i++){
			// Prior part of the gradient. With k = 1, weight 1, z_bar [[1]], label 2 and the
			// defaults, the gradient is 1/0.1 - 1/100 = 9.99.
			buffer[i] -= (parameters[i]-mu) / sigma;
		}

		for(int i=0; i<parameters.length;i++){
			buffer[i] = buffer[i];
		}
	}

	double[][] documentFeatures = null;
	
	@Override
	public double getValue() {
		double L = 0;
		double first = 0.0;
		for(int i=0;i<labels.length;i++){
			double inner = 0.0;
			for(int j=0;j<z_bar[i].length;j++){
				inner += parameters[j] * z_bar[i][j]; 
			}
			first += (labels[i] - inner)*(labels[i] - inner);
		}
		// In that example the residual is 1, so the fit term is -1/0.2 = -5; the prior adds
		// -1/200, for a value of -5.005.
		first /= -2.0*rho;
		
		double second = 0.0;
		for(int i=0;i<parameters.length;i++){
			second += (parameters[i] - mu) * (parameters[i] - mu);
		}
		second /= (-2.0 * sigma);
		L = first + second;
		
		return L;
	}
	
}
