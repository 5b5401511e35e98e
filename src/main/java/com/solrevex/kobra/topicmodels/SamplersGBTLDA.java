/*
 * Runs a collapsed Gibbs sampler for a topic model in which a token's topic weight also depends on
 * its document's timestamp, through a time factor chosen per topic. Each sweep resamples every
 * token and tallies, per topic, how many tokens fall at each timestamp. It then fits a Gompertz
 * curve to each topic's tallies and compares its log-likelihood with a uniform model or, when emp
 * is set, an empirical one. The winner sets that topic's time factor for the next sweep, and a
 * statistic is stored per sweep and topic. It reads times, maxTime, minTime and pGombertz from the
 * class hierarchy, so those must be set before sampling.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.OptimizationException;

import com.solrevex.kobra.opt.MyOrthantWiseLimitedMemoryBFGS;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TDoubleIntHashMap;
import gnu.trove.set.hash.TDoubleHashSet;

public class SamplersGBTLDA extends SamplersGTLDA{
	/**
	 * Time model per topic: 0 is uniform over the time range, 1 is the share of all tokens at that
	 * timestamp, and any other value uses the Gompertz density with pGombertz parameters.
	 */
	int[] type=null;
	TDoubleIntHashMap[] hsValues2=null;
	public boolean emp=false;
	@Override
	public void GibbsSampling() {
		TIntArrayList t = new TIntArrayList();
		// Both branches add 0, so every topic starts uniform, and because that factor is equal for
		// all topics the first sweep ignores time.
		for(int i =0; i<numTopics;i++){
			if(i%2==0){
				t.add(0);
			}else{
				t.add(0);
			}
		}
		type=t.toArray();
	    int burnIn = (int) (maxIter * 0.9);
	    int topic=0;
		WBETA = numWords*BETA;
        probs = new double[numTopics];
        tokenToTopic=new int[numTokens];
        TIntArrayList ll = new TIntArrayList(numTokens);
        for(int i =0;i<numTokens;i++) ll.add(i);
        ll.shuffle(rn);
        hsValues=new TDoubleIntHashMap[numTopics];
        hsValues2=new TDoubleIntHashMap[numTopics];
        testStatistics = new double[this.maxIter][numTopics];
		// Counted once before sampling, so order does not matter; every token is counted, so sum
		// equals numTokens and timeMap.get(t)/sum is the fraction of tokens at time t.
		TDoubleIntHashMap timeMap = new TDoubleIntHashMap();
		int sum = numTokens;
		for(int ii =0; ii<numTokens;ii++){
			int i = ll.get(ii);
			int di=docs[i];
			int n=1;
			double time=times[di];
			if(timeMap.contains(time)){
				n=n+(timeMap.get(time));
			}
			timeMap.put(time, n);
		}
        for (int iter = 0; iter < maxIter; iter++) {
        	System.out.println("Current Gibbs Sampler iteration: "+iter);
			for(int i =0;i< numTopics;i++){
				hsValues[i]=new TDoubleIntHashMap();
				hsValues2[i]=new TDoubleIntHashMap();
			}
        	for(int ii =0; ii<numTokens;ii++){
        		int i = ll.get(ii);
                int wi = words[i];
                int di=docs[i];
                topic = topics[i];
                topiccounts[topic]--;
                int wioffset=wi*numTopics;
                int dioffset=di*numTopics;
                wordtopiccounts[wioffset+topic]--;
                doctopiccounts[dioffset+topic]--;
                double totprob=0;
                for(int j=0;j<numTopics;j++){
                	if(type[j]==0){
                		probs[j]=((wordtopiccounts[wioffset+j]+BETA)/(topiccounts[j]+WBETA))*(doctopiccounts[dioffset+j]+ALPHA)*1/(maxTime-minTime);
                	}else if(type[j]==1){
                		probs[j]=((wordtopiccounts[wioffset+j]+BETA)/(topiccounts[j]+WBETA))*(doctopiccounts[dioffset+j]+ALPHA)*(timeMap.get(times[di]))/sum;
                	}else{
                		probs[j]=((wordtopiccounts[wioffset+j]+BETA)/(topiccounts[j]+WBETA))*(doctopiccounts[dioffset+j]+ALPHA)*dist(times[di], pGombertz[j][0], pGombertz[j][1]);
                	}
                	totprob+=probs[j];
                }
                // Cumulative walk: with probs 0.2, 0.5, 0.3 and r=0.6, max goes 0.2 then 0.7, so
                // topic 1 is chosen.
                double r = totprob*rn.nextDouble();
                // go through s until it breaks the ceiling
                double max = probs[0];
                topic = 0;
                while(r>max){
                	topic++;
                	max=max+probs[topic];
                }
                topics[i]=topic;
                wordtopiccounts[wioffset+topic]++;
                doctopiccounts[dioffset+topic]++;
                topiccounts[topic]++;
    			int n=1;
    			if(hsValues[topic].contains(times[di])){
    				n=n+(hsValues[topic].get(times[di]));
    			}
    			// hsValues is rebuilt each sweep, so it holds only the latest assignments, which
    			// the fit below and getAssignedTimes read.
    			hsValues[topic].put(times[di], n);
                tokenToTopic[i]=topic;
			}
			for(int i =0;i<numWords*numTopics;i++){
				if(wordtopiccounts[i]<0){
					wordtopiccounts[i]=0;
				}
			}
			for(int i=0;i<numDocs*numTopics;i++){
				if(doctopiccounts[i]<0){
					doctopiccounts[i]=0;
				}
			}
			TDoubleHashSet set = new TDoubleHashSet();
			for(int i =0;i<numTopics;i++){
				set.addAll(hsValues[i].keys());
			}
			for(int i =0;i<numTopics;i++){
				MyHashGompertzOptimizable opt = new MyHashGompertzOptimizable();
				opt.vals=hsValues[i];
				opt.alpha=rn.nextDouble();
				opt.beta=rn.nextDouble();
				opt.a=rn.nextDouble();
				opt.b=rn.nextDouble();
				MyOrthantWiseLimitedMemoryBFGS optimizer = new MyOrthantWiseLimitedMemoryBFGS(opt);
				boolean converged = false;
				double[] paras=new double[2];
				try {
					converged = optimizer.optimize(100);
				} catch (OptimizationException e) {
					e.printStackTrace();
				}
				opt.getParameters(paras);
				// Optimised values are exponentiated, so both Gompertz parameters stay positive.
				pGombertz[i][0]=Math.exp(paras[0]);
				pGombertz[i][1]=Math.exp(paras[1]);
				double optGomp=opt.getValue2();
				int nv=0;
				int n =0;
				double p=1.0/(double)set.size();
				double lL=0;
				// Empirical log-likelihood: each timestamp adds its count times the log of its
				// overall share.
				for(double k: hsValues[i].keys()){
					nv=hsValues[i].get(k);
					lL+=nv*Math.log((double)timeMap.get(k)/(double)sum);
					n+=nv;
				}
				if(!this.emp){
					// Without emp the empirical sum is replaced by the uniform log-likelihood, n
					// times log of 1/(maxTime-minTime).
					lL=-n*Math.log(maxTime-minTime);
				}
				System.out.println("Gom: "+optGomp+" vs. Uni: "+lL);
				// AIC charges Gompertz two parameters and the uniform model none; optGomp=-100 and
				// lL=-103 give AICg=204 and AICu=206, so the statistic is 1-exp(-1), about 0.63.
				double AICg=-2*optGomp+2*2;
				double AICu=-2*lL;
				double AICmin=0;
				double AICmax=0;
				if(AICg<AICu){
					AICmin=AICg;
					AICmax=AICu;
					testStatistics[iter][i]=1-Math.exp((AICmin-AICmax)/2);
				}else{
					AICmin=AICu;
					AICmax=AICg;
					testStatistics[iter][i]=Math.exp((AICmin-AICmax)/2);
				}
				double ratio = Math.exp((AICmin-AICmax)/2);
				System.out.println(i+": Gom: "+optGomp+" vs. Uni: "+lL+" AIC ratio "+(ratio));
				System.out.println(i+" AIC 1 "+AICmin+" AIC 2 "+AICmax);

				// Keep the Gompertz fit only if its log-likelihood is not below the uniform (or empirical) one
				if(lL>optGomp){
					// The choice compares raw log-likelihoods, not AIC, so in that example (-100
					// against -103) the topic becomes type 2.
					pGombertz[i][0]=0;
					pGombertz[i][1]=0;
					if(this.emp){
						type[i]=1;
					}else{
						type[i]=0;
					}
				}else{
					type[i]=2;
				}
			}
        	// With maxIter=100, distributions are updated on sweeps 90, 92, 94, 96 and 98.
        	if (iter >= burnIn && iter % 2 == 0) {
        		this.updateDistributions();
        	}
        }

	}
	@Override
	public TDoubleArrayList[] getAssignedTimes(){
		// Expands each topic's timestamp counts from the last sweep into a flat list with one
		// entry per token.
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
	private static long binomial(int n, int k)
	{
	    if (k>n-k)
	        k=n-k;
	    long b=1;
	    for (int i=1, m=n; i<=k; i++, m--)
	        b=b*m/i;
	    return b;
	}
	public static void main(String[] args){
	}
	
}
