/*
 * An optimizable that moves only the log-parameters of one word group within one topic. It
 * inherits the shared state: parameters[topic][word], groups, p_v, n_k, n_kv, lambda, sigma,
 * currentK, currentGroup and numTokens. paras holds the active group's values in group order, and
 * setting parameters or calling getValue copies them into row currentK at the group's word ids.
 * Before optimizing, the caller must set currentK and currentGroup and call init, so that paras
 * matches the group's length. The value and gradient are the negated, per-token sum of log-gamma
 * count terms and a squared-parameter term.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.types.Dirichlet;

import java.util.Random;

import org.apache.commons.math3.special.Gamma;

public class MySparseGroupOptimizable extends  MySparseGroupWordFeatOptimizable {
	
	/**
	 * One value per word id of the active group, in the order of groups[currentGroup].
	 */
	double[] paras;
	
	public MySparseGroupOptimizable(int k, int v) {
		super(k,v);
		this.k=k;
		this.v=v;
		this.currentGroup=0;
	}
	
	public MySparseGroupOptimizable(int k, int v,int num) {
		super(k,v);
		this.k=k;
		this.v=v;
		this.currentGroup=0;
		this.numTokens=num;
	}
	
	/**
	 * Draws each value uniformly from [-sigma, sigma), for example [-0.5, 0.5) when sigma is 0.5.
	 */
	public void init(int group,int topic){
		int[] ids=groups[group];
		paras=new double[ids.length];
		for (int i=0;i<ids.length;i++)
			paras[i]=2.0*Math.random()*sigma - sigma;
	}
	
	/**
	 * Same draw, taken from the supplied generator so runs can be repeated.
	 */
	public void init(int group,int topic, Random rn){
		int[] ids=groups[group];
		paras=new double[ids.length];
		for (int i=0;i<ids.length;i++)
			paras[i]=2.0*rn.nextDouble()*sigma - sigma;
	}
	
	/**
	 * Depends on currentGroup, so a change of group must be followed by init before the optimizer
	 * asks again.
	 */
	public int getNumParameters() {
		return groups[this.currentGroup].length;
	}

	public void getParameters(double[] buffer) {
		int i=this.currentK;
		int[] ids=this.groups[this.currentGroup];
		for (int j=0;j<groups[currentGroup].length;j++)
			buffer[j]=paras[j];
	}

	public double getParameter(int index) {
		return paras[index];
	}

	/**
	 * For group ids {3,7}, params [0.1,-0.2] sets parameters[currentK][3]=0.1 and
	 * parameters[currentK][7]=-0.2.
	 */
	public void setParameters(double[] params) {
		for (int j=0;j<params.length;j++)
			paras[j]=params[j];
		int[] ids=this.groups[this.currentGroup];
		for (int j=0;j<ids.length;j++){
			int i=this.currentK;
			parameters[i][ids[j]]=paras[j];
		}
		
	}


	public void setParameter(int index, double value) {
		paras[index]=value;
		int[] ids=this.groups[this.currentGroup];
		for (int j=0;j<ids.length;j++){
			int i=this.currentK;
			parameters[i][ids[j]]=paras[j];
		}
	}


	public void getValueGradient(double[] buffer) {
		double L=0.0;
		int[] ids=null;
		// A currentGroup of -1 selects every index in all.
		if (this.currentGroup==-1) ids=all;
		else ids=groups[currentGroup];
		
		for (int i=0;i<buffer.length;i++)
			buffer[i]=0.0;
		// sum over exp(parameter) weighted by p_v per topic (avoids log(beta))
		double[] sumBetas=new double[k];
		// Per topic, the p_v-weighted total of exp(parameter), the prior mass used in the digamma
		// terms.
		for (int i=0;i<k;i++)
			for (int j=0;j<v;j++)
				sumBetas[i]+=Math.exp(parameters[i][j])*p_v[j];
		
		// perform regularization on the current topic set
		double tmp=0.0;
		for (int j=0;j<ids.length;j++)
			tmp+=parameters[currentK][ids[j]]*parameters[currentK][ids[j]];
		// an all-zero block hands back the saved gradient, if it has this group's length
		if (tmp==0.0){
			if (lastBuffer!=null && lastBuffer.length==buffer.length)
				System.arraycopy(lastBuffer, 0, buffer, 0, buffer.length);
			return;
		}
		for (int j=0;j<ids.length;j++){
			int i=this.currentK;
			// Derivative of the squared-parameter term p^2/(2*lambda^2).
			buffer[j]+= parameters[i][ids[j]] / ( lambda * lambda );
		}
		
		
		for (int j=0;j<ids.length;j++){
			int i=this.currentK;
			
			// Both digamma terms take the chain factor exp(p)*p_v, the derivative of the prior
			// mass with respect to p. Counts are laid out as n_kv[word*k+topic], so with k=4, word
			// 3 and topic 1 the index is 13.
			buffer[j]+= ( Dirichlet.digamma( sumBetas[i] + n_k[i] ) - Dirichlet.digamma( sumBetas[i]) ) *Math.exp(parameters[i][ids[j]]) *p_v[ids[j]];
			if (n_kv[ids[j]*k+i]>0) 
				buffer[j]+= ( Dirichlet.digamma( Math.exp(parameters[i][ids[j]])*p_v[ids[j]] ) - Dirichlet.digamma( Math.exp(parameters[i][ids[j]])*p_v[ids[j]] + n_kv[ ids[j]*k+i])  )* Math.exp(parameters[i][ids[j]])*p_v[ids[j]]; 
		}
		
		// Kept for the all-zero early return above.
		this.lastBuffer=new double[buffer.length];
		// normalize to the number of tokens in the current corpus
		for (int i=0;i<buffer.length;i++){
			// Negating and dividing by numTokens matches the sign and scale of getValue.
			buffer[i]/=-(double)numTokens;
			lastBuffer[i]=buffer[i];
		}
	}

	public double getValue(){
		// paras is pushed into parameters first, so the value reflects the optimizer's latest
		// point.
		int[] ids=this.groups[this.currentGroup];
		for (int j=0;j<ids.length;j++){
			int i=this.currentK;
			parameters[i][ids[j]]=paras[j];
		}
		
		double res=0.0;
		
		// The squared-parameter term covers every topic and word, not only the active group.
		for (int i=0;i<k;i++){
			for (int j=0;j<v;j++){
				res+=( parameters[i][j]*parameters[i][j] ) / (2.0 * lambda*lambda);
			}
		}
		double gl=0.0;
		
		double L=0.0;
		for (int i=0;i<k;i++){
			double tmp=0.0;
			for (int j=0;j<v;j++){
				tmp+=Math.exp(parameters[i][j])*p_v[j];
			}
			L+=Gamma.logGamma(tmp + n_k[i]) - Gamma.logGamma(tmp);
		}
	
		double sumProd=0.0;
		for (int i=0;i<k;i++){
			for (int j=0;j<v;j++){
				double tmp=0.0;
				// Zero counts are skipped because logGamma(x)-logGamma(x+0) is 0.
				if (n_kv[j*k+i]>0){
					tmp+= Gamma.logGamma(Math.exp(parameters[i][j])*p_v[j]) - 
					Gamma.logGamma(Math.exp(parameters[i][j])*p_v[j] + n_kv[j*k+i]);
				}
				sumProd+=tmp;
			}
		}
	
		// last keeps the value that is also returned below.
		last=-1.0*(L + sumProd + res + gl);
		last /=(double)numTokens;
		
		return -1.0 / (double)numTokens*(L + sumProd + res + gl);
	}


}
