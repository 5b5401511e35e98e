/*
 * Fits two positive parameters, alpha and beta, to a weighted sample by letting a gradient
 * optimizer move their logarithms a and b. vals maps each observed value to its count, so it must
 * be set before any evaluation. getValue and getValueGradient both rebuild alpha=exp(a) and
 * beta=exp(b), sum over the keys and divide by the total count n. An empty map gives n=0 and a NaN
 * result.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.Optimizable;

import gnu.trove.map.hash.TDoubleIntHashMap;

public class MyHashGompertzOptimizable implements Optimizable.ByGradientValue {
	public double alpha=0.0;
	public double beta=0.0;
	
	// log-transformed shadow parameters of alpha and beta, these are the
	// values seen by the optimizer
	public double a=0.0;
	public double b=0.0;
	
	double[] values;
	
	/**
	 * Keys are the observed values and entries their multiplicities, so a value seen three times
	 * counts three times in every sum.
	 */
	public TDoubleIntHashMap vals=null;
	
	public MyHashGompertzOptimizable() {
		
	}


	public int getNumParameters() {
		return 2;
	}

	public void getParameters(double[] buffer) {
		buffer[0]=this.a;
		buffer[1]=this.b;
	}

	public double getParameter(int index) {
		return (index==0?this.a:this.b);
	}

	public void setParameters(double[] params) {
		this.a=params[0];
		this.b=params[1];
	}

	public void setParameter(int index, double value) {
		if (index==0)this.a=value;
		else this.b=value;
	}

	public void getValueGradient(double[] buffer) {
		int n=0;
		
		// transform a, b back into their corresponding alpha, beta
		alpha=Math.exp(a);
		beta=Math.exp(b);
		
		
		double s2=0.0;
		double s3=0.0;
		double s4=0.0;
		double s5=0.0;
		int nv=0;
		n=0;
		for (double k:vals.keys()){
			nv=vals.get(k);
			n+=nv;
			s2-=nv*Math.exp(-beta*k);
			s3+=nv*(1.0-Math.exp(-beta*k)) / (1.0+alpha*(1.0-Math.exp(-beta*k)));
			s4+=nv*k*(1.0-alpha*Math.exp(-beta*k));
			s5+=nv*(k*Math.exp(-beta*k)) / (1.0+alpha*(1.0-Math.exp(-beta*k)));
		}
		
		// Chain rule for a=log(alpha): the alpha derivative is (s2+s3)/n, where s2 already holds
		// the negated exponential sum, and it is then scaled by alpha.
		buffer[0]=alpha*(s2+s3)/ (double)n;
		// The beta derivative n/beta - s4 + alpha*s5 is scaled by beta for b=log(beta) and then
		// averaged over n.
		buffer[1]=beta*( (double)n/beta - s4 + alpha*s5 ) / (double)n;
	}

	
	public double getValue(){
		// transform a, b back into their corresponding alpha, beta
		alpha=Math.exp(a);
		beta=Math.exp(b);
		
		int n=0;
		
		double s1=0.0;
		double s2=0.0;
		double s3=0.0;
		int nv=0;
		n=0;
		for (double k:vals.keys()){
			nv=vals.get(k);
			n+=nv;
			s1+=nv*k;
			s2+=nv*Math.exp(-beta*k);
			s3+=nv*Math.log(1.0+alpha*(1.0-Math.exp(-beta*k)));
		}
		
		
		return (n*Math.log(beta)-beta*s1-alpha*s2+s3)/ (double)n;
	}
	
	/**
	 * Same sums as getValue, but it returns the total over all counts rather than the per-count
	 * average.
	 */
	public double getValue2(){
		// transform a, b back into their corresponding alpha, beta
		alpha=Math.exp(a);
		beta=Math.exp(b);
		
		int n=0;
		
		double s1=0.0;
		double s2=0.0;
		double s3=0.0;
		int nv=0;
		n=0;
		for (double k:vals.keys()){
			nv=vals.get(k);
			n+=nv;
			s1+=nv*k;
			s2+=nv*Math.exp(-beta*k);
			s3+=nv*Math.log(1.0+alpha*(1.0-Math.exp(-beta*k)));
		}
		
		
		return (n*Math.log(beta)-beta*s1-alpha*s2+s3);
	}
}
