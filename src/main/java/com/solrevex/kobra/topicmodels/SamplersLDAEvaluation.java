/*
 * Runs a plain collapsed Gibbs sampler for latent Dirichlet allocation, without a configurable
 * seed. init gives each token a uniformly random topic and builds three count tables from it: word
 * by topic, document by topic, and per topic. GibbsSampling then sweeps all tokens in one shuffled
 * order for maxIter iterations, removing each token's topic from the tables, drawing a new one
 * from the smoothed posterior, and adding it back. The query methods read those tables afterwards,
 * so they reflect only the final state.
 */
package com.solrevex.kobra.topicmodels;

import gnu.trove.list.array.TIntArrayList;

import java.util.Random;

public class SamplersLDAEvaluation {

	int[] words; // words[i] is the i-th word in the dataset
	int[] docs; // docs[i] is the document of the i-th word
	int[] topics; // topics[i] is the topic of the i-th word
	int[] wordtopiccounts; // wordtopiccounts[i * numTopics + 2] stores the count of word
						// "i", in topic "2".
	int[] doctopiccounts; // doctopiccounts[d * numTopics + 2] stores the count of tokens of document
						// "d", in topic "2".
	int[] topiccounts; // topiccounts[i] stores the count of tokens assigned to topic
					// "i".
	int numTokens =0; // The overall number of tokens
	int numTopics = 4;
	int maxIter=1000;
	int numWords;
	int numDocs;
	double BETA = .1, ALPHA = .25, WBETA;

	double[] probs;
	/**
	 * Tables are flat arrays of rows × numTopics, so every word index must be below numberOfTypes
	 * and every document index below numberOfDocuments; each token draws from a fresh unseeded
	 * generator, so runs differ.
	 */
	public void init(int docs[],int words[], int nTopics,int numberOfTypes, int numberOfDocuments,int maxIterations,double beta,double alpha,double[][] topicassigns){
		maxIter = maxIterations;
		this.BETA = beta;
		this.ALPHA = alpha;
		int topic = 0;
		numTokens = words.length;
		numTopics = nTopics;
		numDocs = numberOfDocuments;
		numWords = numberOfTypes;
		topics = new int[numTokens];
		wordtopiccounts = new int[numWords*numTopics];
		doctopiccounts = new int[numDocs*numTopics];
		topiccounts = new int[numTopics];
		this.words = words;
		this.docs = docs;

		for (int i = 0; i < words.length; i++) {
			int wi = words[i];
			int di = docs[i];
			topic = new Random().nextInt(numTopics);
			topics[i] = topic;
			wordtopiccounts[wi*numTopics+topic]++;
			doctopiccounts[di*numTopics+topic]++;
			topiccounts[topic]++;
		}
	}
	int[] tokenToTopic = null;
	public int[] getTokenToTopic(){
		return tokenToTopic;
	}
	
	public void GibbsSampling(){
		int topic =0;
		this.WBETA = this.numWords * this.BETA;
		probs = new double[numTopics];
		this.tokenToTopic = new int[numTokens];

		//enumerate all current tokens
		TIntArrayList ll = new TIntArrayList(numTokens);
		// One shuffled order is drawn once and reused by every iteration.
		for (int i=0;i<numTokens;i++) ll.add(i);
		ll.shuffle(new Random());
		for (int iter=0;iter<maxIter;iter++){
			for (int ii=0;ii<numTokens;ii++){
				int i = ll.get(ii);
				int wi = words[i];
				int di = docs[i];
				//remove the token from the current model
				{
					// Removing the token first conditions its draw on all other tokens.
					topic = topics[i];
					topiccounts[topic]--;
					int wioffset = wi*numTopics;
					int dioffset = di*numTopics;
					wordtopiccounts[wioffset+topic]--;
					doctopiccounts[dioffset+topic]--;
					
					double totprob = 0;
					//Find the posterior probability over all phi
					for (int j=0;j<numTopics;j++){
						// Unnormalized weight (word count in topic + BETA)/(topic total + W·BETA)
						// × (document count in topic + ALPHA); the document-side divisor is the
						// same for every topic, so it is left out.
						probs[j] = (wordtopiccounts[wioffset+j]+BETA)/(topiccounts[j]+WBETA)*(doctopiccounts[dioffset+j]+ALPHA);
						totprob += probs[j];
					}
					// Multinomial draw
					double r = totprob*Math.random();
					// Walks the running sum until it reaches r; e.g. probs [0.2,0.5,0.3] with
					// r=0.6 stops at topic 1, since 0.2 < 0.6 ≤ 0.7.
					double max = probs[0];
					topic = 0;
					while (r > max) max+=probs[++topic];
					
					topics[i] = topic;
					wordtopiccounts[wioffset+topic]++;
					doctopiccounts[dioffset+topic]++;
					topiccounts[topic]++;
				}
				// Indexed by token position, holding the topic from the last iteration.
				this.tokenToTopic[i] = topic;
			}
		}
		// Runs once after all iterations, raising any negative count to zero.
		for (int i=0;i<numWords*numTopics;i++) if (wordtopiccounts[i]<0) wordtopiccounts[i]=0;
		for (int i=0;i<numDocs*numTopics;i++) if (doctopiccounts[i]<0) doctopiccounts[i]=0;
	}
	public int[] assignedTopicsToWords(){
		int[] res = new int[numWords];
		double max =0;
		for (int i=0;i<numWords;i++){
			max = 0;
			for (int j=0;j<numTopics;j++){
				// The strict comparison keeps the first topic among ties, and a word with no
				// tokens stays at topic 0.
				if (max <wordtopiccounts[i*numTopics+j]){
					max = wordtopiccounts[i*numTopics+j];
					res[i]=j;
				}
			}
		}
		return res;
	}
	
	public double[][] wordDistribution(){
		double[][] res = new double[numTopics][numWords];
			for (int i=0;i<numWords;i++){
				for (int j=0;j<numTopics;j++){
					// Smoothed estimate; e.g. count 3, topic total 10, BETA 0.1 and 100 words give
					// 3.1/20 = 0.155.
					res[j][i] = (double)(wordtopiccounts[i*numTopics+j]+BETA)/(topiccounts[j]+numWords*BETA);
				}
			}
		return res;
	}
	
	public double[][] documentDistribution(){
		double[][] res = new double[numTopics][numDocs];
		for (int i=0;i<numDocs;i++){
			int docCounts = 0;
			for (int j=0;j<numTopics;j++){
				docCounts += doctopiccounts[i*numTopics+j];
			}
			for (int j=0;j<numTopics;j++){
				// E.g. counts [3,1] with ALPHA 0.25 give (3+0.25)/(4+0.5) ≈ 0.722 for topic 0.
				res[j][i] = (double)(doctopiccounts[i*numTopics+j]+ALPHA)/(docCounts+numTopics*ALPHA);
			}
		}
		return res;
	}
	
	public double[] assignedTopicsToWordsProbs(){
		double[] res = new double[numWords];
		double max =0;
		double s;
		for (int i=0;i<numWords;i++){
			max = 0;
			s = 0;
			for (int j=0;j<numTopics;j++){
				s+=(double)wordtopiccounts[i*numTopics+j];;
				if (max <wordtopiccounts[i*numTopics+j]){
					max = wordtopiccounts[i*numTopics+j];
					res[i]=wordtopiccounts[i*numTopics+j];
				}
			}
			// Turns the dominant topic's count into its share of the word's tokens; unseen words
			// keep 0.
			if (s > 0) res[i] /= s;
		}
		return res;
	}
	
	public int[] assignedTopicsToDocs(){
		int[] res = new int[numDocs];
		double max =0;
		for (int i=0;i<numDocs;i++){
			max = 0;
			for (int j=0;j<numTopics;j++){
				// Same tie rule as for words: the first maximal topic wins, and a document with no
				// tokens gets topic 0.
				if (max <doctopiccounts[i*numTopics+j]){
					max = doctopiccounts[i*numTopics+j];
					res[i]=j;
				}
			}
		}
		return res;
	}
	public static void main( String[] args ) {

	}
}
