/*
 * Runs a Gibbs sampler for a temporal topic model whose time factor is a constant, so each token's
 * draw rests only on its word-topic and document-topic counts. Each sweep also tallies, per topic,
 * how many tokens fall at each document time. Once the first 90% of iterations have passed,
 * updateDistributions is called on even iterations.
 */
package com.solrevex.kobra.topicmodels;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TDoubleIntHashMap;

public class SamplersUniformTLDA extends SamplersGTLDA{

	
	/**
	 * Ignores x, a and b; as a factor shared by every topic, 1/maxTime cancels in the normalised
	 * draw.
	 */
	@Override
	public double dist(double x, double a, double b) {
		return (1./maxTime);
	}

	
	@Override
	public void GibbsSampling()
	{
		int burnIn = (int)(((double)maxIter)*0.9);
		
		int di,wi;
		int topic=0;
		WBETA=numWords*BETA;
		probs=new double[numTopics];
		tokenToTopic=new int[numTokens];
		
		TIntArrayList ll=new TIntArrayList(numTokens);
		
		for(int i=0;i<numTokens;i++)
		{
			ll.add(i);
		}
		ll.shuffle(rn);
		
		testStatistics=new double [maxIter][numTopics];
		hsValues=new TDoubleIntHashMap[numTopics];
		
		for(int iter=0;iter<maxIter;iter++)
		{
			System.out.println("Current Gibbs Sampler iteration: "+iter);
			
			// Fresh per sweep, so each map counts only this sweep's assignments.
			for(int i=0;i<numTopics;i++)hsValues[i]=new TDoubleIntHashMap();
			
			for(int ii=0;ii<numTokens;ii++)
			{
				int i=ll.get(ii);
				wi=words[i];
				di=docs[i];
				topic = topics[i];
				topiccounts[topic]--;
				int wioffset=wi*numTopics,dioffset=di*numTopics;
				wordtopiccounts[wioffset + topic]--;
				doctopiccounts[dioffset + topic]--;				
				double totprob = 0;
				
				for(int j=0;j<numTopics;j++) 
				{
					probs[j]=(wordtopiccounts[wioffset + j]+BETA)/(topiccounts[j]+WBETA)*(doctopiccounts[dioffset + j]+ALPHA) *
							 dist(times[di], pGombertz[j][0],pGombertz [j][1] );
					totprob+=probs[j];
					
									
				}
				double r = totprob*rn.nextDouble();
				double max = probs[0];
				topic = 0;
				while (r > max) {
					topic++;
					max += probs[topic];
				}
				topics[i] = topic; 
				wordtopiccounts[wioffset + topic]++;
				doctopiccounts[dioffset + topic]++;	
				topiccounts[topic]++;
				// If the topic already holds 2 tokens at this time, the entry becomes 3.
				int n=1;
				if(hsValues[topic].contains(times[di]))n+=hsValues[topic].get(times[di]);
				hsValues[topic].put(times[di],n );
				tokenToTopic[i]=topic;
			}
			for(int i=0;i<numWords*numTopics;i++)
				if(wordtopiccounts[i]<0)wordtopiccounts[i]=0;
			for(int i=0;i<numDocs*numTopics;i++)
				if(doctopiccounts[i]<0)doctopiccounts[i]=0;
			
			if(iter>=burnIn)
			{
				if(iter%2==0)
					updateDistributions();
			}
						
		}
	}
}
