/*
 * Runs collapsed Gibbs sampling for an author-topic model, where each token carries a word id, a
 * document id and an author id. Each token's topic is resampled from the word-topic and
 * author-topic counts. init must run first: it gives each token a uniform random topic and builds
 * the count arrays. GibbsSampling keeps those counts consistent by removing a token's counts,
 * sampling a topic and adding the counts back. assignedTopicsToAuthors then reads the final
 * author-topic counts.
 */
package com.solrevex.kobra.topicmodels;

import java.util.Random;

public class SamplersATLDA extends SamplersLDA{


	int[] words;
	int[] docs;
	int[] authors;
	int[] topics;
	

	/**
	 * Each per-id count array is row-major with numTopics columns, so the count for an id and a
	 * topic sits at id*numTopics+topic.
	 */
	int[] wordtopiccounts; 
	int[] doctopiccounts;
	int[] authortopiccounts;
	int[] topiccounts;
	int[] authorcounts;
	int numTokens = 0;
	int numTopics = 2;
	int maxIter = 100;
	int numWords;
	int numDocs;
	int numAuthors;
	
	
	double BETA;
	double ALPHA;
	
	double WBETA;
	double[] probs;
	
	
	/**
	 * docIds, wordIds and authorIds are parallel arrays, one entry per token; each id must be
	 * below numDocs, numWords or numAuthors respectively.
	 */
	public void init(int[] docIds, int[] wordIds, int[] authorIds, int numTopics, int numWords, int numDocs, int numAuthors,  int iter, double beta, double alpha) {
		maxIter = iter;
		BETA = beta;
		ALPHA = alpha;
		int topic = 0;
		
		numTokens = wordIds.length;	
		this.numTopics = numTopics;
		this.numDocs = numDocs;
		this.numWords = numWords;
		this.numAuthors = numAuthors;
		topics = new int[numTokens];
		
		wordtopiccounts = new int[numWords*numTopics];
		doctopiccounts = new int[numDocs*numTopics];
		authortopiccounts = new int[numAuthors*numTopics];
		topiccounts = new int[numTopics];
		
		authorcounts = new int[numAuthors];
		
		words = wordIds;
		docs = docIds;
		authors = authorIds;
		for (int i = 0; i < wordIds.length; i++) {
			int wi = words[i];
			int di = docs[i];
			int ai = authors[i];
			topic = (new Random()).nextInt(numTopics);
			topics[i] = topic;
			wordtopiccounts[wi*numTopics+topic]++;
			doctopiccounts[di*numTopics+topic]++;
			authortopiccounts[ai*numTopics+topic]++;
			authorcounts[ai]++;
			topiccounts[topic]++;
		}
	}
	
	
	
	
	@Override
	public void GibbsSampling() {
		int topic = 0;		
		WBETA = numWords*BETA;
		
		double KALPHA = numTopics*ALPHA;
		probs = new double[numTopics];
		for (int iter = 0; iter < maxIter; iter++) {					
			 for (int ii = 0; ii < numTokens; ii++) {
				 int i = ii;
				int wi = words[i];
				 int di = docs[i];
				 int ai = authors[i];
				 topic = topics[i];
					 // Taking the token's own assignment out first makes the weights below
					 // conditional on every other token.
					 topiccounts[topic]--;	
					 authorcounts[ai]--;	
					 int wioffset = wi*numTopics;
					 int dioffset = di*numTopics;
					 int aioffset = ai*numTopics;
					 
					 
					 wordtopiccounts[wioffset+topic]--;		
					 doctopiccounts[dioffset+topic]--;	
					 authortopiccounts[aioffset+topic]--;	
					 

				double totprob = 0;
				for (int j = 0; j < numTopics; j++) {
					// The weight is the smoothed share of word wi in topic j times the smoothed
					// share of topic j for author ai; the document counts are kept up to date but
					// do not enter this weight.
					probs[j] = ((wordtopiccounts[wioffset+j] + BETA ) / (topiccounts[j]+WBETA) 
							) * ( (authortopiccounts[aioffset + j] + ALPHA) / (authorcounts[ai] + KALPHA));
					totprob+= probs[j];										
				}
				// Walks the cumulative sum of the weights: with probs [0.2, 0.5, 0.3] and r = 0.6,
				// topic 0 reaches 0.2, then topic 1 reaches 0.7 >= 0.6, so topic 1 is chosen.
				double r = totprob*(new Random()).nextDouble();

				double max = probs[0];
				 topic = 0;
				 
				 while (r > max) {
				 	topic++;
				 	max += probs[topic];
				 }
				 topics[i] = topic;
				 wordtopiccounts[wioffset+topic]++;		
				 doctopiccounts[dioffset+topic]++;	
				 authortopiccounts[aioffset+topic]++;
				 topiccounts[topic]++;	
				 authorcounts[ai]++;
				
			}
		}
	}
	
	public int[] assignedTopicsToAuthors(){
		int[] res = new int[numAuthors];
		double max = 0;
		for (int i = 0; i < numAuthors; i++) {
			max = 0;			
			for (int j = 0; j < numTopics; j++) {
				// The strict comparison keeps the first topic on ties, and an author with no
				// tokens keeps the default topic 0.
				if(max < authortopiccounts[i*numTopics+ j] ){
					max = authortopiccounts[i*numTopics+ j];
					res[i] = j;
				}
			}		
		}
		return res;
	}
	
	public static void main(String[] args) {

	}

}
