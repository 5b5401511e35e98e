/*
 * Runs collapsed Gibbs sampling for a topic model in which the token times of each topic follow
 * either a uniform density over [minTime, maxTime] or the two-parameter dist with parameters from
 * pGombertz; the choice is redone per topic every iteration. Each sweep visits tokens in one fixed
 * shuffled order, reassigns their topics and counts, per topic, how many tokens fall at each time
 * in hsValues. After each sweep, those counts are fitted per topic with an L-BFGS optimiser and
 * compared against the uniform fit, which sets type and an AIC-based statistic. Late iterations
 * call updateDistributions, and getAssignedTimes expands the last sweep's counts.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.OptimizationException;

import com.solrevex.kobra.opt.MyOrthantWiseLimitedMemoryBFGS;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TDoubleIntHashMap;
import gnu.trove.set.hash.TDoubleHashSet;

public class CopyOfSamplersGBTLDA extends SamplersGTLDA {

	/**
	 * Time model per topic: 0 means uniform and 1 means dist. All topics start at 0, because both
	 * branches of the initial loop add 0.
	 */
	int[] type = null;
	TDoubleIntHashMap[] hsValues2 = null;
	
	@Override
	public void GibbsSampling() {
		TIntArrayList t = new TIntArrayList();
		for (int i=0;i<numTopics;i++)
			if (i%2==0)
				t.add(0);
			else t.add(0);
		type = t.toArray(); 
		// Example: with maxIter = 1000, burnIn is 900, and updateDistributions runs at iterations
		// 900, 902, …, 998.
		int burnIn = (int)(maxIter*0.9);
		int topic = 0;
		WBETA = numWords * BETA;
		probs = new double[numTopics];

		tokenToTopic = new int[numTokens];
		
		// This shuffled order is fixed once and reused for every sweep.
		TIntArrayList ll = new TIntArrayList(numTokens);
		for (int i=0;i<numTokens;i++)
			ll.add(i);
		ll.shuffle(rn);
		hsValues = new TDoubleIntHashMap[numTopics];
		hsValues2 = new TDoubleIntHashMap[numTopics];
		testStatistics = new double[maxIter][numTopics];
		TDoubleIntHashMap timeMap = new TDoubleIntHashMap();
		int sum = numTokens;
		for (int ii = 0; ii < numTokens; ii++) {
			int i = ll.get(ii);
			int di = docs[i];			
			int n = 1;
			double time = times[di];
			if (timeMap.contains(time))
				n += timeMap.get(time);
			timeMap.put(time,n);
		}
		
		for (int iter = 0; iter < maxIter; iter++) {
			System.out.println("Current Gibbs Sampler iteration: "+iter);
			// Fresh maps each iteration, so hsValues reflects only the current sweep's
			// assignments.
			for (int i = 0; i < numTopics; i++) {
				
				hsValues[i] = new TDoubleIntHashMap();
				hsValues2[i] = new TDoubleIntHashMap();
			}
			for (int ii = 0; ii < numTokens; ii++) {
				int i = ll.get(ii);
				int wi = words[i];
				int di = docs[i];
				topic = topics[i];

				// The token is removed from all counts so that its conditional depends only on the
				// other tokens.
				topiccounts[topic]--;
				int wioffset = wi * numTopics;
				int dioffset = di * numTopics;
				wordtopiccounts[wioffset + topic]--;
				doctopiccounts[dioffset + topic]--;

				double totprob = 0;
				for (int j = 0; j < numTopics; j++) {
					// Type 0 topics use the constant uniform density 1/(maxTime - minTime); type 1
					// topics use dist at the document's time.
					if (type[j]==0)
						probs[j] = (wordtopiccounts[wioffset + j] + BETA)
						/ (topiccounts[j] + WBETA)
						* (doctopiccounts[dioffset + j] + ALPHA) * 1./(maxTime-minTime);
					
					else probs[j] = (wordtopiccounts[wioffset + j] + BETA)
					/ (topiccounts[j] + WBETA)
					* (doctopiccounts[dioffset + j] + ALPHA) 
					* dist(times[di],pGombertz[j][0],pGombertz[j][1]);
					totprob += probs[j];
				}

				// If every weight is zero, r is 0 and topic 0 is chosen.
				double r = totprob * rn.nextDouble();
				double max = probs[0];
				
				
				// still need to deal with roundoff error here...
				
				topic = 0;
				
				while (r > max) {
					topic++;
					max += probs[topic];
				}
				
				
				topics[i] = topic;
				wordtopiccounts[wioffset + topic]++;
				doctopiccounts[dioffset + topic]++;
				topiccounts[topic]++;
				// Records one more token of this topic at this document time; these counts are the
				// data for the fit below.
				int n = 1;
				if (hsValues[topic].contains(times[di]))
					n+= hsValues[topic].get(times[di]);
				hsValues[topic].put(times[di],n);
				
				tokenToTopic[i] = topic;
			}
			// Negative counts are clamped to zero before the next sweep.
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
			
			TDoubleHashSet set = new TDoubleHashSet();
			for (int i=0;i<numTopics;i++)	
				set.addAll(hsValues[i].keys());

			for (int i = 0; i < numTopics; i++) {

				MyHashGompertzOptimizable opt = new MyHashGompertzOptimizable();

				opt.vals = hsValues[i];

				// Random starting point, so fits can differ between runs with the same data.
				opt.alpha = rn.nextDouble();
				opt.beta = rn.nextDouble();
				opt.a =  rn.nextDouble();
				opt.b =  rn.nextDouble();
				
				MyOrthantWiseLimitedMemoryBFGS optimizer =new MyOrthantWiseLimitedMemoryBFGS(opt);
				boolean converged = false;
				double[] paras = new double[2];
				// A failed optimisation is only printed; the parameters are still read from
				// whatever state opt reached.
				try {
						converged = optimizer.optimize(100); 

				}

				catch (OptimizationException e) {
				e.printStackTrace();}

				opt.getParameters(paras);
				// Exponentiating maps the optimiser's values back to positive parameters.
				pGombertz[i][0] = Math.exp(paras[0]);
				pGombertz[i][1] = Math.exp(paras[1]);
				
				double optGomp = opt.getValue2();
				int nv = 0;
				int n = 0;
				double p = 1. / (double) set.size();
				for (double k : hsValues[i].keys()) {
					nv = hsValues[i].get(k);
					n += nv;
				}
				// log-likelihood of the topic's times under a uniform distribution
				double lL = -n * Math.log((maxTime-minTime));
				System.out.println("Gom: "+optGomp +" vs. Uni: " +lL);
				// compare Gompertz (2 parameters) and uniform (0 parameters) fits via AIC
				double AICg = -2. * optGomp + 2 * 2;
				double AICu = -2. * lL + 2 * 0;
				double AICmin  =0.;
				double AICmax = 0.;
				if (AICg < AICu){
					 AICmin  = AICg;
					 AICmax = AICu;
					 testStatistics[iter][i] = 1.- Math.exp((AICmin - AICmax) / 2.);
				}
				else {
					 AICmin  = AICu;
					 AICmax = AICg;
					 testStatistics[iter][i] = Math.exp((AICmin - AICmax) / 2.);
				}
				double ratio = Math.exp((AICmin - AICmax) / 2.);
				System.out.println (i+": "+"Gom: "+optGomp +" vs. Uni: " +lL + " AIC ratio " +ratio );
				System.out.println (i+" AIC 1 "+ AICmin+" AIC 2 "+ AICmax );
				
				// The type is chosen by raw log-likelihood, not by AIC; a uniform topic also has
				// its parameters zeroed.
				if (lL>optGomp) {
					pGombertz[i][0] = 0;
					pGombertz[i][1] = 0;
					type[i] = 0;
				}
				else
					type[i] = 1;
				

			}
			
			// update sums and other parameters here...
			
				if (iter >= burnIn&& (iter) % 2 == 0)
				{
				updateDistributions();
			}
		}

	}

	/**
	 * Expands each topic's time counts from the last sweep into a list with one entry per token.
	 * GibbsSampling must have run first so that hsValues exists.
	 */
	@Override
	public TDoubleArrayList[] getAssignedTimes() {
		TDoubleArrayList[] res = new TDoubleArrayList[numTopics];
		for (int i = 0; i < numTopics; i++) {
			TDoubleArrayList ls = new TDoubleArrayList();
			int nv = 0;
			for (double k : hsValues[i].keys()) {
				nv = hsValues[i].get(k);
				for (int kn = 0; kn < nv; kn++)
					ls.add(k);
			}
			res[i] = ls;
		}
		return res;
	}

	/**
	 * Computes C(n, k) using C(n, k) = C(n, n-k) to shorten the loop. After step i, b is a product
	 * of i consecutive integers divided by i!, so the division is exact. Example: binomial(5, 3)
	 * becomes k = 2; then b = 5, and then 5·4/2 = 10.
	 */
	private static long binomial(int n, int k)
	{
	    if (k>n-k)
	        k=n-k;

	    long b=1;
	    for (int i=1, m=n; i<=k; i++, m--)
	        b=b*m/i;
	    return b;
	}
	public static void main(String[] args) {
	}
	
}
