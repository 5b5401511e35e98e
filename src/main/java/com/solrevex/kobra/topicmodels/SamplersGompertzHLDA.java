/*
 * Extends a hierarchical LDA sampler so that each tree node also carries a two-parameter time
 * density, fitted from the times of the tokens placed in it. init sets random flat-topic counts,
 * shuffled token sequences, a random root-to-leaf path per document and a random level per token.
 * Each GibbsSampling iteration then resamples every document's path and every token's level,
 * weighting levels by the node's density at the document time and recording that time in the
 * chosen node's histogram. After the sweep the histograms are summed up the tree, one density is
 * fitted per node, and the histograms are cleared for the next sweep.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.OptimizationException;

import com.solrevex.kobra.opt.MyOrthantWiseLimitedMemoryBFGS;
import com.solrevex.tools.RandomGenerator;

import gnu.trove.TIntArrayList;
import gnu.trove.map.hash.TDoubleIntHashMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Random;

/**
 * Hierarchical LDA sampler in which every node additionally models the document
 * times with a Gompertz-type density whose parameters are fitted after each iteration.
 */
public class SamplersGompertzHLDA extends SamplersHLDA{
	/**
	 * Time value of each document, indexed by document; sampleTopics reads it at the document
	 * index, so it must cover every document.
	 */
	double[] times;
	/**
	 * Fitted parameter pairs, one row per node in allCurrentNodes order; each row is the same
	 * array object as that node's pGompertz, not a copy.
	 */
	double[][] pGompertz;
	
	double [][] pi;
	class GNCRPNode extends NCRPNode {

		public GNCRPNode (NCRPNode parent, int dimensions, int level) {
			super(parent, dimensions, level);
			customers = 0;
			this.parent = parent;
			this.children = new ArrayList<NCRPNode>();
			this.level = level;
			this.totalTokens = 0;
			this.typeCounts = new int[dimensions];
			this.nodeID = totalNodes;
			totalNodes++;
			hsValues = new TDoubleIntHashMap();
			// Starts each node with random parameters in [0,1), so its density can be evaluated
			// before the first fit.
			pGompertz = new double[]{Math.random(), Math.random()};
		}

		
		public GNCRPNode(int dimensions) {
			super(dimensions);
		}
	}
	/**
	 * Gompertz-type density at x with parameters a and b: b·exp(-(b·x + a·e^(-b·x)))·(1 + a·(1 −
	 * e^(-b·x))); for x=0, a=1, b=1 this gives e^(-1) ≈ 0.368.
	 */
	public static double  dist(double x,double a,double b){
		return b*Math.exp(-(b*x+a*Math.exp(-b*x)))*(1+a*(1-Math.exp(-b*x)));
	}
	
	/** Resamples the level of each token of a document along the document's current path. */
	@Override
	public void sampleTopics (int doc) {
		int type, token; 
		int [] tokens = sequences[doc];
		int[] levels = this.levels[doc];
		NCRPNode[] path = new NCRPNode[numLevels];
		int[] levelCounts = new int[numLevels];
		NCRPNode node;
	
		// Walks from the document's leaf up through parent links, filling path from the deepest
		// level back to the root at index 0.
		node = documentLeaves[doc];
		for (int level = numLevels - 1; level >= 0; level--) {
			path[level] = node;
			node = node.parent;
		}
	
		double[] levelWeights = new double[numLevels];
	
		double sum = 0.0;
	
		// Count the tokens per level
		for (token = 0; token < tokens.length; token++) {
			levelCounts[levels[token]]++;
		}
		for (token = 0; token < tokens.length; token++) {
			type = tokens[token];
			// Remove the tokens
			levelCounts[levels[token]]--;
			// Taking the token's own assignment out of the level and node counts first means its
			// new level is drawn given all other tokens only.
			node = path[levels[token]];
			node.typeCounts[type]--;
			node.totalTokens--;
		
			// Weight each level by prior, word likelihood and time density
			sum = 0.0;
			for (int i = 0; i < numLevels; i++) {
				int[] counts= path[i].typeCounts;
				NodeIdToTopic.get(path[i].nodeID);
				double[] pGompertz = path[i].pGompertz;
				
				// Get the total over all words for this topic
				int topicSum = path[i].totalTokens;
				// Level weight = (alpha + this document's tokens on that level) × (eta + this
				// word's count in the node) / (etaSum + node total) × the node's density at the
				// document time.
				levelWeights[i] =
					(alpha + levelCounts[i]) *
					(eta + counts[type]) /
					(etaSum + topicSum)*dist(this.times[doc], pGompertz[0], pGompertz[1]);
				sum += levelWeights[i];
			}
	
			// Normalize
			for (int i = 0; i < numLevels; i++) {
				// A zero sum would make every normalized weight NaN before randomIndex picks a
				// level.
				levelWeights[i] /= sum;
			}
			int sample = RandomGenerator.getGlobalRandomGenerator().randomIndex(levelWeights);
			
			
			levels[token] = sample;
			levelCounts[levels[token]]++;
			node = path[ levels[token] ];
			node.typeCounts[type]++;
			node.totalTokens++;
			NodeIdToTopic.get(node.nodeID);
			TDoubleIntHashMap hsValues = node.hsValues;
			int n =  1;
			// Adds one to this document time's count in the node histogram, once per token placed
			// there; the density fit in GibbsSampling reads this histogram.
			if (hsValues.contains(this.times[doc]))
				n+= hsValues.get(this.times[doc]);
			hsValues.put(this.times[doc],n);
			
		}
	}
	
	public void init(int docs[],int words[],double[] times, int nTopics,int numberOfTypes, int numberOfDocuments,int maxIterations,double beta,double alpha,boolean useLocalseed,int seed){
		this.times = times;
		// Hyperparameters are stored under both the flat-LDA names and the hierarchy names; etaSum
		// is the word prior summed over all types.
		maxIter = maxIterations;
		this.BETA = beta;
		this.ALPHA = alpha;
		this.alpha = alpha;
		this.eta = beta;
		this.etaSum = numberOfTypes * beta;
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
		levels = new int[numberOfDocuments][];
		documentLeaves = new NCRPNode[numberOfDocuments];
		sequences = new int[numberOfDocuments][];
		NCRPNode[] path = new NCRPNode[numLevels];
	
		rootNode = new NCRPNode(numWords);
		TIntArrayList[] tmpTokens = new TIntArrayList[numDocs];
		for (int i = 0; i < numDocs; i++) {
			tmpTokens[i] = new TIntArrayList();
		}
		// Random flat topic assignments fill the inherited count arrays as in plain LDA, while
		// each document's words are gathered into its sequence.
		for (int i = 0; i < words.length; i++) {
			int wi = words[i];
			int di = docs[i];
			tmpTokens[di].add(wi);
			topic = rn.nextInt(numTopics);
			topics[i] = topic;
			wordtopiccounts[wi*numTopics+topic]++;
			doctopiccounts[di*numTopics+topic]++;
			topiccounts[topic]++;
		}
		for (int i = 0; i < numDocs; i++) {
			// Token order within each document is shuffled with the same generator, so a fixed
			// seed reproduces it.
			tmpTokens[i].shuffle(rn);
			sequences[i] = tmpTokens[i].toNativeArray();
		}
		documentLeaves = new NCRPNode[numberOfDocuments];
		for (int doc = 0; doc < numberOfDocuments; doc++) {
			int[] tokens = sequences[doc];
		
			// Create a new path
			path[0] = rootNode;
			// Each document seats one customer at the root and at each node select() returns down
			// the levels, giving a path of numLevels nodes.
			rootNode.customers++;
			for (int level = 1; level < numLevels; level++) {
				path[level] = path[level-1].select();
				path[level].customers++;
			}
			node = path[numLevels - 1];
			levels[doc] = new int[tokens.length];
			documentLeaves[doc] = node;
			for (int token = 0; token < tokens.length; token++) {
				int type2 = tokens[token];
				// Assign a random level on the path
				levels[doc][token] = rn.nextInt(numLevels);
			    node = path[ levels[doc][token] ];
			    node.totalTokens++;
			    node.typeCounts[type2]++;
			}
		}
		this.allCurrentNodes = new ArrayList<NCRPNode>();
		NodeIdToTopic = new TIntIntHashMap();
		System.out.println(totalNodes);
		


		
	}
	ArrayList<NCRPNode> allCurrentNodes = null;
	int size=0;
	@Override
	public void countNodes(NCRPNode node){
		size++;
		for (NCRPNode child: node.children)
			countNodes(child);
	}
	public void numerateNodes(NCRPNode node){
		allCurrentNodes.add(node);
		for (NCRPNode child: node.children){
			numerateNodes(child);
			// Merges each child's histogram into the parent after the child's own subtree was
			// merged, so every node ends with its whole subtree's counts; e.g. child {2.0:3} and
			// parent {2.0:1} leave the parent at {2.0:4}.
			for (double t : child.hsValues.keys())
				node.hsValues.adjustOrPutValue(t, child.hsValues.get(t), child.hsValues.get(t));
		}
		
	}
	
	@Override
	public void GibbsSampling(){
		for (int iter=0;iter<maxIter;iter++){
			for (int i=0;i<this.numDocs;i++){
				samplePath(i, iter);
			}
			// Resample the token levels of each document
			for (int i=0;i<numDocs;i++){
				sampleTopics(i);
			}
			next = 0;
			// Enumerate the currently existing nodes.
			this.allCurrentNodes = new ArrayList<NCRPNode>();
		    numerateNodes(rootNode);
		    // numTopics follows the number of live nodes, which can change each iteration as paths
		    // are resampled.
		    numTopics = allCurrentNodes.size();

			// Fit the Gompertz parameters of each node
			pGompertz= new double[numTopics][2];
			int s = 0;
			for (int i = 0; i < numTopics; i++) {
				NCRPNode node = allCurrentNodes.get(i);	
				// Each node gets a fresh objective over its merged histogram with random starting
				// values, run for at most 100 optimizer iterations.
				MyHashGompertzOptimizable opt = new MyHashGompertzOptimizable();
				opt.vals = node.hsValues;
				s += opt.vals.size();
				opt.alpha = rn.nextDouble();
				opt.beta = rn.nextDouble();
				opt.a = rn.nextDouble();
				opt.b=rn.nextDouble();
				MyOrthantWiseLimitedMemoryBFGS optimizer = new MyOrthantWiseLimitedMemoryBFGS(opt);
					boolean converged = false;
					double[] paras = new double[2];
					try {
						converged = optimizer.optimize(100);
					} catch (OptimizationException e) {
						// On failure the trace is printed and the parameters are still read back.
						e.printStackTrace();
					}
					opt.getParameters(paras);
					// Exponentiating keeps both stored parameters positive.
					node.pGompertz[0] = Math.exp(paras[0]);
					node.pGompertz[1] = Math.exp(paras[1]);
					pGompertz[i] = node.pGompertz;
				// Clearing after the fit lets the next sweep rebuild histograms from scratch;
				// otherwise token counts and upward merges would pile up across iterations.
				opt.vals.clear();
				
			}

			size = 0;
			countNodes(rootNode);
			System.out.println(size);
		}
		
	}

	

	/**
	 * @return the fitted Gompertz parameters of each node
	 */
	public double[][] getPi() {
		// Null until the first iteration of GibbsSampling has run.
		return pGompertz;
	}
	double[] predictions = null;
	/**
	 * @return the predictions
	 */
	public double[] getPredictions() {
		// Created lazily as zeros, one entry per document; nothing here fills it.
		if(predictions == null)
			this.predictions = new double[numDocs];
		return predictions;
	}
	
}
