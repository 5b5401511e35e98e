/*
 * Runs a collapsed Gibbs sampler for LDA in which each document also carries a label vector, and
 * each topic owns a two-component Gaussian mixture over those labels. init draws a random topic
 * per token, fills the flat count arrays and files one copy of the document's label per token
 * under its topic. GibbsSampling fits the mixtures by EM, then resweeps the tokens, weighting each
 * topic by its counts times its mixture density at the document's label. The mean, deviation and
 * covariance getters read component 0 of each mixture, so GibbsSampling must have run first.
 */
package com.solrevex.kobra.topicmodels;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Random;

import org.apache.commons.math3.distribution.MixtureMultivariateNormalDistribution;
import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.distribution.fitting.MultivariateNormalMixtureExpectationMaximization;
import org.apache.commons.math3.exception.MathIllegalArgumentException;

public class SamplersSupervisedLDA extends SamplersLDA{

	
	double [][] z_bar;
	
	int []doc_lengths;
	
	public Random rn=null;
	/**
	 * One label vector per document, indexed by document id; the rows are fed to EM together, so
	 * they share one length.
	 */
	double [][]labels;
	
	/**
	 * Per topic, the labels of the tokens now assigned to it, one entry per token, so a document
	 * with five tokens in a topic counts five times in that topic's fit.
	 */
	ArrayList <double []>[] labels_topic = null;
	/**
	 * wordIds and docIds are parallel, one entry per token, and labels needs a row for every
	 * document id used. Counts are row-major: with numTopics = 4, word 3 in topic 2 sits at
	 * wordtopiccounts[14].
	 */
	public void init(int [] docIds, int [] wordIds,int numTopics, int numWords, int numDocs, int iter,double beta,double alpha,double [][]labels,int []doc_lengths, boolean locSeed, int seed)
	{
		this.labels=labels;
		this.doc_lengths=doc_lengths;
		
		maxIter=iter;
		 BETA = beta;
		 ALPHA=alpha;
		
		int topic=0;
	
		numTokens = wordIds.length;
		this.numTopics=numTopics;
		this.numDocs=numDocs;
		this.numWords=numWords;
		
		topics = new int[numTokens];
		wordtopiccounts = new int[numWords*numTopics];
	
		doctopiccounts = new int[numDocs*numTopics];
		
		topiccounts = new int[numTopics];
		words=wordIds;
		docs=docIds;
		
		if(locSeed)
		{
			this.seed=seed;
			rn=new Random(seed);
		}
		else rn = new Random();
		
		labels_topic=new ArrayList [numTopics];
		
		for(int i=0;i<numTopics;i++)
		{
			labels_topic[i]=new ArrayList<double []>();
		}

		for(int i=0;i<wordIds.length;i++)
		{
			int wi=words[i];
			int di=docs[i];
			
			topic = rn.nextInt(numTopics);
			topics[i] = topic;
			wordtopiccounts[wi*numTopics+topic]++;
			doctopiccounts[di*numTopics+topic]++;
			topiccounts[topic]++;
			labels_topic[topic].add(labels[di]);
		}
	}
	
	double [][] pi = null;
	
	/**
	 * One mixture per topic; its density at a document's label is the supervised factor in each
	 * topic weight.
	 */
	MixtureMultivariateNormalDistribution []nd = null; 

	
	@Override
	public void GibbsSampling()
	{
		// Before burnIn the mixtures are refit, and afterwards updateDistributions is called. With
		// maxIter = 2000, burnIn is 1800, so refits happen at 0, 10, ..., 1790 and updates at
		// 1800, 1802, ..., 1998.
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
		// Every sweep visits the tokens in this one shuffled order.
		ll.shuffle(rn);
		double [] eta = new double[numTopics];
		for(int j=0;j<numTopics;j++)eta[j]=1./numTopics;
		nd = new MixtureMultivariateNormalDistribution[numTopics];
		int dim=labels[0].length;
		for(int i=0;i<numTopics;i++)
		{
			
			double [][]data =labels_topic[i].toArray(new double[0][]);
			// EM fits two components to the labels currently assigned to topic i. A topic whose
			// labels are too few or too alike for that starts from the fit to all documents' labels.
			try {
				nd[i]= MultivariateNormalMixtureExpectationMaximization.estimate(labels_topic[i].toArray(new double[0][]),2);
			} catch (MathIllegalArgumentException e) {
				nd[i]= MultivariateNormalMixtureExpectationMaximization.estimate(labels,2);
			}
		}
		pi = new double[numTopics][2];
		
		for(int iter=0;iter<maxIter;iter++)
		{
			
			z_bar = new double[numDocs][numTopics];
			// Rebuilt from this sweep's draws, so the refits below see only the current
			// assignments.
			for(int i=0;i<numTopics;i++)labels_topic[i].clear();
			
			for(int ii=0;ii<numTokens;ii++)
			{
				int i=ll.get(ii);
				wi=words[i];
				di=docs[i];
				topic = topics[i];
				// The token's own assignment leaves all three counts before its new topic is
				// weighed.
				topiccounts[topic]--;
				int wioffset=wi*numTopics,dioffset=di*numTopics;
				wordtopiccounts[wioffset + topic]--;
				doctopiccounts[dioffset + topic]--;				
				double totprob = 0;
				
				
				
				for(int j=0;j<numTopics;j++) 
				{
					double normal = nd[j].density(labels[di]);
					// Weight = (n_wt + BETA)/(n_t + numWords·BETA) · (n_dt + ALPHA) · mixture
					// density at the document label.
					probs[j]=(wordtopiccounts[wioffset + j]+BETA)/(topiccounts[j]+WBETA)*(doctopiccounts[dioffset + j]+ALPHA) *normal;
					
					totprob+=probs[j];
									
				}
				
				// Walks the cumulative weights: for {0.2, 0.5, 0.3} and r = 0.6 the running sum
				// first reaches r at 0.7, giving topic 1.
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
				labels_topic[topic].add(labels[di]);
				tokenToTopic[i]=topic;
			}
			for(int i=0;i<numWords*numTopics;i++)
				if(wordtopiccounts[i]<0)wordtopiccounts[i]=0;
			for(int i=0;i<numDocs*numTopics;i++)
				if(doctopiccounts[i]<0)doctopiccounts[i]=0;
			
			if(iter>=burnIn)
			{
				if(iter%2==0)
				{
					updateDistributions();
				}
					
			}
			if((iter==0||iter%10==0) && iter<burnIn)
			{
				for(int i=0;i<numTopics;i++)
				{
					// A topic whose labels are too few or too alike for a two-component fit (fewer
					// than four, or a singular covariance) keeps its previous mixture.
					try {
						nd[i]= MultivariateNormalMixtureExpectationMaximization.estimate(labels_topic[i].toArray(new double[0][]),2);
					} catch (MathIllegalArgumentException e) {
						continue;
					}
					double [] mean=((MultivariateNormalDistribution)(nd[i].getComponents().get(0).getSecond())).getMeans();
					double [] sd=((MultivariateNormalDistribution)(nd[i].getComponents().get(0).getSecond())).getStandardDeviations();
					double [][] cv=((MultivariateNormalDistribution)(nd[i].getComponents().get(0).getSecond())).getCovariances().getData();
					
					
				}
			}
			
						
		}
	

	}

	/**
	 * nd stays null until GibbsSampling runs, so calling this earlier throws NullPointerException.
	 */
	public double [][]getMeans()
	{
		double [][] res=new double [numTopics][];
		for(int i=0;i<numTopics;i++)
		{
			 res[i]=((MultivariateNormalDistribution)(nd[i].getComponents().get(0).getSecond())).getMeans();
		}
		return res;
	}
	
	public double [][]getStdDev()
	{
		double [][] res=new double [numTopics][];
		for(int i=0;i<numTopics;i++)
		{
			 res[i]=((MultivariateNormalDistribution)(nd[i].getComponents().get(0).getSecond())).getStandardDeviations();
		}
		return res;
	}
	
	public double [][][]getCov()
	{
		double [][][] res=new double [numTopics][][];
		for(int i=0;i<numTopics;i++)
		{
			 res[i]=((MultivariateNormalDistribution)(nd[i].getComponents().get(0).getSecond())).getCovariances().getData();
		}
		return res;
	}
	
	/**
	 * Returns the array GibbsSampling allocates, or null before it runs.
	 */
	public double [][]getPi()
	{
		return pi;
	}
	
	public static void main(String[] args) {
		
		
	}

}
