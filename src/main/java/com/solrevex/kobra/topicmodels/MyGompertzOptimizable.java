/*
 * Fits two positive parameters to the sample in values by maximizing an average log-likelihood
 * with a gradient optimizer. The optimizer moves a and b, the logs of alpha and beta, which keeps
 * alpha and beta positive; getValue and getValueGradient both refresh alpha and beta from them.
 * values must be set before either is called, and an empty array makes n zero and both results
 * NaN.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.Optimizable;

public class MyGompertzOptimizable implements Optimizable.ByGradientValue {

    double alpha = 0; // Scale = e^a
    double beta = 0.; // Shape = e^b
    double a = 0;
    double b = 0.;
    double[] values;
    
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
     
    public void getValueGradient(double[] buffer) {
        
        int n = values.length;
        alpha = Math.exp(a);
        beta = Math.exp(b);
        
        // Calculate the gradient in logs
        double s2 = 0.0;
        for (int i = 0; i < n; i++) {
           s2 -= Math.exp(-beta*values[i]);
        }
        double s3 = 0.0;
        for (int i = 0; i < n; i++) {
           s3 += (1.0 - Math.exp(-beta * values[i])) / (1.0 + alpha * (1.0 - Math.exp(-beta * values[i])));
        }
        // (s2 + s3)/n is the derivative of the average log-likelihood with respect to alpha;
        // multiplying by alpha turns it into the derivative with respect to a.
        buffer[0] = alpha* (s2 + s3) / n;
        
        
        double s4 = 0.0;
        for (int i = 0; i < n; i++) {
            s4 += (values[i]) * (1.0 - alpha * Math.exp(-beta*values[i])); 
        }
        double s5 = 0.0;
        for (int i = 0; i < n; i++) {
            s5 += values[i] * Math.exp(-beta*values[i]) / (1.0 + alpha * (1.0 - Math.exp(-beta * values[i])));
        }
        // n/beta - s4 + alpha*s5 is the derivative of the summed log-likelihood with respect to
        // beta, and the leading beta converts it to the derivative with respect to b.
        buffer[1] = beta * (n / beta - s4 + alpha * s5) / n;
        
    }

    public double getValue() {
        alpha = Math.exp(a);
        beta = Math.exp(b);
    	int n = values.length;
    	double res = n * Math.log(beta);
    	double s1 = 0.0;
    	for (int i = 0; i < n; i++) {
            s1 += values[i];
        }
    	double s2 = 0.0;
        for (int i = 0; i < n; i++) {
            s2 += Math.exp(-beta*values[i]);
        } 
        double s3 = 0.0;
        for (int i = 0; i < n; i++) {
            s3 += Math.log(1.0 + alpha*(1.0 - Math.exp(-beta * values[i])));
        }
        // With a = b = 0 and values {1}, this is (0 - 1 - 0.368 + ln 1.632) / 1, about -0.878.
        return 1.0 * (res - beta*s1 - alpha*s2 + s3) / n;   
    }
    
    
}
