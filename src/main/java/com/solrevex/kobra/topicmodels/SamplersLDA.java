package com.solrevex.kobra.topicmodels;

import gnu.trove.list.array.TIntArrayList;

import java.util.Random;

/**
 * An implementation of the classical latent Dirichlet allocation model.
 * 
 * <pre>
 * Algorithm:
 *          Foreach i in [1,..,numTokens]
 *          	p(z_i=k) \propto (alpha + n_dok)(beta+n_wik)/(alpha numTopics + doccount[docs]-1)(W*beta + topiccounts[k]-1)  
 *          End
 * </pre>
 * 
 * 
 */
public class SamplersLDA {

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
	public int seed = 2000;

	Random rn = null;

	double[] probs;
	/**
	 * Initializes the model with the training data
	 * @param docs Vector containing the document index for each token in the training 
	 * 	data.
	 * @param words Vector containing the word index for each token in the training 
	 * 	data.
	 * @param nTopics The number of topics to be assumed.
	 * @param numberOfTypes An upper bound of the word indices in words.
	 * @param numberOfDocuments The number of documents in the training data. If the training
	 *   data doesn't contain all documents, this parameter might give the real
	 *   total number.
	 * @param maxIterations The number of iterations of the Gibbs-Sampling.  
	 * @param beta the hyper-parameter for the words. smaller values lead to more fine-grained clustering
	 * @param alpha the hyper-parameter for the topics.
	 * @param useLocalseed If true, seed is used, otherwise the random generator draws its own seed.
	 * @param seed the seed used to initialize the sampling. only used, if
	 * 	parameter 'useLocalseed' is true. 
	 */
	public void init(int docs[],int words[], int nTopics,int numberOfTypes, int numberOfDocuments,int maxIterations,double beta,double alpha,boolean useLocalseed,int seed){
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
		if (useLocalseed) {
			this.seed = seed;
			rn = new Random(seed);
		} else {
			rn = new Random();
		}

		for (int i = 0; i < words.length; i++) {
			int wi = words[i];
			int di = docs[i];
			topic = rn.nextInt(numTopics);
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
	/**
	 * The Gibbs-Sampling procedure. It is assumed that {@link #init(int[], int[], int, int, int, int, double, double, boolean, int)} 
	 * is called beforehand.
	 */
	public void GibbsSampling(){
		int topic =0;
		this.WBETA = this.numWords * this.BETA;
		probs = new double[numTopics];
		this.tokenToTopic = new int[numTokens];
		// Averages are gathered only in the last tenth of iterations, every second one; 1000
		// iterations start at 900 and take 50 samples.
		int burnIn = (int) (maxIter *.9);
		//enumerate all current tokens
		TIntArrayList ll = new TIntArrayList(numTokens);
		for (int i=0;i<numTokens;i++) ll.add(i);
		ll.shuffle(rn);
		for (int iter=0;iter<maxIter;iter++){
			for (int ii=0;ii<numTokens;ii++){
				int i = ll.get(ii);
				int wi = words[i];
				int di = docs[i];
				//remove the token from the current model
				{
					topic = topics[i];
					topiccounts[topic]--;
					int wioffset = wi*numTopics;
					int dioffset = di*numTopics;
					wordtopiccounts[wioffset+topic]--;
					doctopiccounts[dioffset+topic]--;
					
					double totprob = 0;
					int docCounts = 0;
					for (int j=0;j<numTopics;j++){
						docCounts+=doctopiccounts[dioffset+j];
					}
					//Find the posterior probability over all phi
					for (int j=0;j<numTopics;j++){
						// Collapsed Gibbs weight: word-in-topic share times document-topic count,
						// both smoothed; the document-length denominator is the same for every
						// topic and so is left out.
						probs[j] = (wordtopiccounts[wioffset+j]+BETA)/(topiccounts[j]+WBETA)*(doctopiccounts[dioffset+j]+ALPHA);
						totprob += probs[j];
					}
					// Multinomial draw
					double rnx = rn.nextDouble();
					double r = totprob*rnx;
					double max = probs[0];
					topic = 0;
					while (r > max) max+=probs[++topic];
					topics[i] = topic;
					wordtopiccounts[wioffset+topic]++;
					doctopiccounts[dioffset+topic]++;
					topiccounts[topic]++;
				}
				// Indexed by token index i, so entries follow the order of the tokens in
				// words.
				this.tokenToTopic[i] = topic;
			}
			// Counts are clamped at zero after each sweep so no negative count reaches the
			// estimates.
			for (int i=0;i<numWords*numTopics;i++) if (wordtopiccounts[i]<0) wordtopiccounts[i]=0;
			for (int i=0;i<numDocs*numTopics;i++) if (doctopiccounts[i]<0) doctopiccounts[i]=0;
			if ((iter>=burnIn) && (iter %2==0))updateDistributions();
		}
	}
	/**
	 * Determines for each word the topic it is most often assigned to.
	 *  
	 * @return An array, in which the i-th entry contains the index of the topic
	 * 	with the highest count for the i-th word.
	 */
	public int[] assignedTopicsToWords(){
		int[] res = new int[numWords];
		double max =0;
		for (int i=0;i<numWords;i++){
			max = 0;
			for (int j=0;j<numTopics;j++){
				// Ties keep the lower topic; a word with no counts keeps topic 0.
				if (max <wordtopiccounts[i*numTopics+j]){
					max = wordtopiccounts[i*numTopics+j];
					res[i]=j;
				}
			}
		}
		return res;
	}
	double[][] phi = null, theta = null;
	int numStats=0;
	public void updateDistributions(){
		numStats++;
		updateWordDistribution();
		updateDocumentDistribution();

	}
	/**
	 * Adds one sample of the smoothed topic-word distribution; wordDistribution divides by
	 * numStats to average.
	 */
	public void updateWordDistribution(){
		if (theta == null) theta =new double[numTopics][numWords];
		for (int i=0;i<numWords;i++){
			for (int j=0;j<numTopics;j++){
				theta[j][i] += (double)(wordtopiccounts[i*numTopics+j]+BETA)/(topiccounts[j]+numWords*BETA);
			}
		}
	}
	/**
	 * Adds one sample of the smoothed document-topic mixture, denominator being document length
	 * plus numTopics*ALPHA.
	 */
	public void updateDocumentDistribution(){
		if (phi == null) phi =new double[numTopics][numDocs];
		for (int i=0;i<numDocs;i++){
			int docCounts = 0;
			for (int j=0;j<numTopics;j++){
				docCounts += doctopiccounts[i*numTopics+j];
			}
			for (int j=0;j<numTopics;j++){
				this.phi[j][i] += (doctopiccounts[i*numTopics+j]+ALPHA)/(docCounts+numTopics*ALPHA);
			}
		}
	}
	/**
	 * 
	 * @return The word distributions for each topic.
	 */
	public double[][] wordDistribution(){
		// Without collected samples the result comes straight from the current counts.
		double[][] res = new double[numTopics][numWords];
		if (numStats>0){
			for (int i=0;i<numWords;i++){
				for (int j=0;j<numTopics;j++){
					res[j][i] = this.theta[j][i]/numStats;
				}
			}
			return res;
		}
			for (int i=0;i<numWords;i++){
				for (int j=0;j<numTopics;j++){
					res[j][i] = (double)(wordtopiccounts[i*numTopics+j]+BETA)/(topiccounts[j]+numWords*BETA);
				}
			}
		return res;
	}
	/**
	 * 
	 * @return For each word, the frequency (number of occurrences in the training data)
	 * 	of this word in the different topics. 
	 */
	public int[][] getWordTopicCounts(){
		int[][] res = new int[numTopics][numWords];
		for (int i=0;i<numWords;i++){
			for (int j=0;j<numTopics;j++){
				res[j][i] = wordtopiccounts[i*numTopics+j];
			}
		}
		return res;
	}
	
	/**
	 * 
	 * @return An array containing for each topic the number of words assigned to this topic.
	 */
	public int[] getTopicCounts(){
		return topiccounts;
	}
	/**
	 * 
	 * @return The topic mixture proportions for each document and topic.
	 */
	public double[][] documentDistribution(){
		double[][] res = new double[numTopics][numDocs];
		if (numStats>0)
			for (int i=0;i<numDocs;i++){
				for (int j=0;j<numTopics;j++){
						res[j][i] =  this.phi[j][i]/numStats;
				}
			}
		else
		
		for (int i=0;i<numDocs;i++){
			int docCounts = 0;
			for (int j=0;j<numTopics;j++){
				docCounts += doctopiccounts[i*numTopics+j];
			}
			for (int j=0;j<numTopics;j++){
				res[j][i] = (double)(doctopiccounts[i*numTopics+j]+ALPHA)/(docCounts+numTopics*ALPHA);
			}
		}
		return res;
	}

	/**
	 * The same as {@link #assignedTopicsToWords()}, but returns the share of
	 * each word's tokens in its dominant topic instead of the topic index.
	 *  
	 * @return The probability of each word in the topic it is most often assigned to.
	 */
	public double[] assignedTopicsToWordsProbs(){
		// Gives the share of the dominant topic, 0 for words never seen.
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
			if (s > 0) res[i] /= s;
		}
		return res;
	}

	/**
	 * 
	 * @return The label (index) of the most dominant topic of each document
	 * contained in the training data.
	 */
	public int[] assignedTopicsToDocs(){
		int[] res = new int[numDocs];
		double max =0;
		for (int i=0;i<numDocs;i++){
			max = 0;
			for (int j=0;j<numTopics;j++){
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
