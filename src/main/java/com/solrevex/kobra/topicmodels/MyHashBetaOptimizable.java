/*
 * Fits the two parameters of a Beta distribution to a sample by maximizing the log-likelihood with
 * a gradient optimizer. The sample is given as a histogram that maps each value to how often it
 * occurs. The optimizer works on a and b, the logs of alpha and beta, and each call recomputes
 * alpha and beta from them. vals must be set before any call, and its keys must lie strictly
 * between 0 and 1, because 0 or 1 makes a logarithm infinite.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.Optimizable;

import gnu.trove.map.hash.TDoubleIntHashMap;

import org.apache.commons.math3.special.Beta;
import org.apache.commons.math3.special.Gamma;

public class MyHashBetaOptimizable implements Optimizable.ByGradientValue {

	public double alpha = 0; // alpha
	public double beta = 0.; // beta
	public double a = 0;
	public double b = 0.;
	double[] values;
	
	public TDoubleIntHashMap vals = null;
	
	public int getNumParameters() {
        return 2;
    }
	
	 public void getParameters(double[] buffer) {
	        buffer[0] = a;
	        buffer[1] = b;
	    }
	    
	    public double getParameter(int index) {
	        return index == 0 ? a : b;
	    }
	    
	    
	    public void setParameters(double[] params) {
	        a = params[0];
	        b = params[1];
	    }
	    
	    public void setParameter(int index, double value) { 
	        if (index == 0) a = value;
	        else b = value; 
	    }
	     
	    /**
	     * Gradient of getValue with respect to a and b, with the exp chain factor (d/da = alpha *
	     * d/dalpha).
	     */
	    public void getValueGradient(double[] buffer) {
	        
	        int n = 0;
	        alpha = Math.exp(a);
	        beta = Math.exp(b);
	        
	        // Calculate the gradient in logs
	        double s2 = 0.0;
	        double s3 = 0.0;
	        int nv = 0;
	        n = 0;
	        
	        double gab = - Gamma.digamma(alpha + beta);
	        double ga = Gamma.digamma(alpha);
	        double gb = Gamma.digamma(beta);
	        // each key is a value, mapped to how often it occurs
	        for (double k :  vals.keys()) {
	        	nv = vals.get(k);
	        	n += nv;
	           s2 = s2 - nv * Math.log(k);
	           s3 = s3 + nv * Math.log(1.0 - k);
	        }
	        // Neither the value nor the gradient is divided by the sample size. With one key 0.5
	        // seen twice and a = b = 0, both entries are 2 ln 0.5 + 2, about 0.614.
	        buffer[0] = alpha * (- s2 - n * (gab + ga));
	        buffer[1] = beta * (s3 - n * (gab + gb));
	        
	    }

	    public double getValue() {
	        alpha = Math.exp(a);
	        beta = Math.exp(b);
	    	int n = 0;
	    	double s1 = 0.0;
	    	double s2 = 0.0;
	    	double s3 = 0.0;
	        int nv = 0;
	        n = 0;
	    	for (double k :  vals.keys()) {
	        	nv = vals.get(k);
	        	n += nv;
	            s1 = s1 + nv * Math.log(k);
	            s2 = s2 + nv * Math.log(1.0-k);
	            
	        }
	      
	        // For that same sample the value is 0, because logBeta(1, 1) is 0 and both log sums
	        // are multiplied by zero.
	        return (-n*(Beta.logBeta(alpha, beta)) + (alpha-1)*s1 + (beta-1)*s2);   
	    }
}
