package com.solrevex.kobra.topicmodels;

import gnu.trove.TIntHashSet;
import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TDoubleIntHashMap;

import java.util.Random;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.Variance;

/**
 * Gibbs sampler that weights each topic by a per-topic Beta density over the document timestamp,
 * refitted every iteration from the times assigned to that topic.
 */
public class SamplersDTLDA extends SamplersSLDA{
	double[] times;
	double[] meanTimes;
	double[] varianceTimes;
	int[] uniqueIds;
	public void init(
			int[] docNums,
			int[] wordNums,
			double[] timestamps,
			int[] timeIds,
			int numTopics,
			int numWords,
			int numDocs,
			int maxIter,
			double beta, double alpha,boolean emp,int seed) {
		this.maxIter=maxIter;
		BETA=beta;
		ALPHA = alpha;
		// initialise the values
		int topic = 0;
		numTokens=wordNums.length;
		this.numTopics=numTopics;
		this.numDocs=numDocs;
		this.numWords=numWords;
		topics= new int[numTokens];
		// create the three main count arrays
		wordtopiccounts=new int[numWords*numTopics];
		doctopiccounts=new int[numDocs*numTopics];
		topiccounts=new int[numTopics];
		words=wordNums;
		docs=docNums;
		if(emp){
			this.seed=seed;
			rn=new Random(seed);
		}else{
			rn= new Random();
		}
		
		// assign topics to each token
		for (int i = 0; i < wordNums.length; i++) {
			int wi = words[i];
			int di = docs[i];
			topic = rn.nextInt(numTopics);
			topics[i] = topic;
			wordtopiccounts[wi * numTopics + topic]++;
			doctopiccounts[di * numTopics + topic]++;
			topiccounts[topic]++;
		}
		// Times are indexed by document, not by token, so all tokens of a document share one time;
		// Beta densities make sense only for times inside the open interval (0,1).
		times=timestamps;
		double maxTime=0;
		double minTime=Double.MAX_VALUE;
		double mean=0;
		double variance=0;
		//initial beta function parameter values
		pi = new double[numTopics][2];
		// one beta distribution per topic, starting as uniform
		pBeta=new BetaDistribution[numTopics];
		meanTimes=new double[numTopics];
		varianceTimes=new double[numTopics];
		// Beta(1,1) is uniform on (0,1), so the first iteration samples as if there were no time
		// term.
		for(int i =0;i<numTopics;i++){
			pi[i][0]=1;
			pi[i][1]=1;
			pBeta[i]=new BetaDistribution(pi[i][0], pi[i][1]);
		}
		uniqueIds=timeIds;
	}
	BetaDistribution[] pBeta=null;
	double[][] pi;
	TDoubleIntHashMap[] hsValues=null;
	@Override
	public void GibbsSampling() {
		// distributions are only updated during the last 10% of the iterations
		int burnIn = (int) (maxIter * 0.9);
		int topic = 0;
		WBETA = numWords * BETA;
		probs = new double[numTopics];
		tokenToTopic = new int[numTokens];
		TIntArrayList ll = new TIntArrayList(numTokens);
		for (int i = 0; i < numTokens; i++)
			ll.add(i);
		// Tokens are visited in one fixed shuffled order for every iteration; tokenToTopic is
		// indexed by token id.
		ll.shuffle(rn);
		hsValues = new TDoubleIntHashMap[numTopics];
		// For each Sampling iteration
		for (int iter = 0; iter < maxIter; iter++) {
			// For watching progress of sampler.
			System.out.println("Current Gibbs Sampler iteration: " + iter);
			// Moments and time histograms are rebuilt from scratch each iteration, so they
			// describe only the latest sweep's assignments.
			Mean[] currmeans = new Mean[numTopics];
			Variance[] currvars = new Variance[numTopics];
			TIntHashSet[] set = new TIntHashSet[numTopics];
			for(int i =0;i< numTopics;i++){
				hsValues[i]=new TDoubleIntHashMap();
				currmeans[i]=new Mean();
				currvars[i]=new Variance(false);
			}

			// For each Token
			for (int ii = 0; ii < numTokens; ii++) {
				int i = ll.get(ii);
				int wi = words[i];
				int di = docs[i];
				topic = topics[i];
				// The token's own assignment is removed from all three counts before its topic is
				// resampled, as collapsed Gibbs sampling requires.
				topiccounts[topic]--;
				int wioffset = wi * numTopics;
				int dioffset = di * numTopics;
				wordtopiccounts[wioffset + topic]--;
				doctopiccounts[dioffset + topic]--;
				double totprob = 0;
				// sum topic counts for the document, which includes the topic assignments of other words in the same document
				int docCounts = 0;
				for (int j = 0; j < numTopics; j++) {
					docCounts += doctopiccounts[dioffset + j];
				}
				for (int j = 0; j < numTopics; j++) {
					probs[j] = ((wordtopiccounts[wioffset + j] + BETA) / (topiccounts[j] + WBETA))
							* (doctopiccounts[dioffset + j] + ALPHA)*pBeta[j].density(times[di]);
					totprob += probs[j];
				}
				// Inverse-CDF draw over the unnormalised weights; the loop stops at the first
				// topic whose running sum reaches r.
				double r = totprob * rn.nextDouble();
				// go through s until it breaks the ceiling
				double max = probs[0];
				topic = 0;
				while (r > max) {
					topic++;
					max = max + probs[topic];
				}
				topics[i] = topic;
				wordtopiccounts[wioffset + topic]++;
				doctopiccounts[dioffset + topic]++;
				topiccounts[topic]++;
				currmeans[topic].increment(times[di]);
				currvars[topic].increment(times[di]);
				int n = 1;
				// hsValues holds, per topic, how many tokens at each distinct time were assigned
				// to it; getAssignedTimes expands these counts back into a list.
				if (hsValues[topic].contains(times[di])) {
					n = n + (hsValues[topic].get(times[di]));
				}
				hsValues[topic].put(times[di], n);
				tokenToTopic[i] = topic;
			}
			// Sometimes for some reason count values are < 0, this is a fail safe.
			for (int i = 0; i < numWords * numTopics; i++) {
				if (wordtopiccounts[i] < 0) {
					wordtopiccounts[i] = 0;
				}
			}
			for (int i = 0; i < numDocs * numTopics; i++) {
				if (doctopiccounts[i] < 0) {
					doctopiccounts[i] = 0;
				}
			}
			for (int i = 0; i < numTopics ; i++) {
				// If there is only 1 observation in a distribution, this can cause variance to be 0, which results in Beta blowing up
				if(currmeans[i].getN()==1){
					double point = currmeans[i].getResult();
					// Ten jittered points with standard deviation 0.01 are added around the single
					// time, giving a small non-zero variance.
					for(int p =0 ;p <10;p++){
						double nextPoint=point+rn.nextGaussian()*.01;
						// The loop repeats while the point lies outside (0,1), so only points
						// inside (0,1) are kept; a time outside [0,1] cannot be moved inside and
						// is kept as is.
						while((!(nextPoint>0.)||!(nextPoint<1.))&&point>=0.&&point<=1.){
							nextPoint=point+rn.nextGaussian()*.01;
						}
						currmeans[i].increment(nextPoint);
						currvars[i].increment(nextPoint);
					}
				}else if(currvars[i].getResult()<=.01){
					double point = currmeans[i].getResult();
					long n = currmeans[i].getN();
					currmeans[i].clear();
					currvars[i].clear();
					for(int p =0 ;p <n;p++){
						double nextPoint=point+rn.nextGaussian()*.01;
						while((!(nextPoint>0.)||!(nextPoint<1.))&&point>=0.&&point<=1.){
							nextPoint=point+rn.nextGaussian()*.01;
						}
						currmeans[i].increment(nextPoint);
						currvars[i].increment(nextPoint);
					}
				}
				// If no token was assigned to the topic
				if (currmeans[i].getN()<1) {
					pi[i][0]=1;
					pi[i][1]=1;
					pBeta[i]=new BetaDistribution(pi[i][0], pi[i][1]);
				}else{
					// update the beta pdf parameters for each topic
					meanTimes[i]=currmeans[i].getResult();
					varianceTimes[i]=currvars[i].getResult();
					// Method of Moment Computations for Beta Distribution Parameters
					double x=meanTimes[i];
					double v=varianceTimes[i];
					// Method of moments: with mean 0.5 and variance 0.05, the common factor is
					// 0.25/0.05-1 = 4, so both shape parameters are 2.
					pi[i][0]=x*((x*(1-x)/v)-1);
					pi[i][1]=(1-x)*((x*(1-x)/v)-1);
					pBeta[i]=new BetaDistribution(pi[i][0], pi[i][1]);
				}
			}
			if (iter >= burnIn && iter % 2 == 0) {
				updateDistributions();
			}
		}
	}
	public TDoubleArrayList[] getAssignedTimes(){
		TDoubleArrayList[] res = new TDoubleArrayList[numTopics];
		for(int i =0;i<numTopics;i++){
			TDoubleArrayList ls = new TDoubleArrayList();
			int nv=0;
			for(double k: hsValues[i].keys()){
				nv=hsValues[i].get(k);
				for(int kn =0;kn<nv;kn++){
					ls.add(k);
				}
			}
			res[i]=ls;
		}
		return res;
	}
	public double[][] getPi(){
		return pi;
	}
	public static void main(String[] args){
	}
}
