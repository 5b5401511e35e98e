package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.OptimizationException;

import com.solrevex.kobra.opt.MyOrthantWiseLimitedMemoryBFGS;
import com.solrevex.tools.RandomGenerator;

import gnu.trove.TIntArrayList;
import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * Gibbs sampler for hierarchical LDA (nested Chinese restaurant process) in
 * which every node of the tree may carry a Gompertz distribution over the
 * time stamps of its documents.
 */
public class SamplersGHLDA extends SamplersHLDA {

	/**
	 * Adds a log-domain weight to the accumulated score of the given node; the adjustment stays on
	 * that node and does not move down its subtree.
	 */
	public void addProbs(double prob, NCRPNode start, TObjectDoubleHashMap<NCRPNode> nodeWeights) {
		NCRPNode node = start;

		nodeWeights.adjustValue(node, prob);

	}

	double[] times = null;

	/**
	 * The stochastic algorithm for sampling a path from the Nested Chinese
	 * Restaurant Process.
	 * 
	 * @param doc Document index
	 * @param iteration The iteration number
	 * 
	 */
	@Override
	public void samplePath(int doc, int iteration) {

		// Path is filled from the leaf upwards, so path[level] holds the node the document uses at
		// each level, with the root at index 0.
		NCRPNode[] path = new NCRPNode[numLevels];
		NCRPNode node;

		node = documentLeaves[doc];
		int level;

		for (level = numLevels - 1; level >= 0; level--) {
			path[level] = node;
			node = node.parent;
		}

		// Calculate p(c_m
		// | c_{-m},w_m)

		// Remove this document from the path
		documentLeaves[doc].dropPath();

		// Holds a log weight per candidate node; calculateNCRP seeds it with the path prior before
		// the word likelihoods are added.
		TObjectDoubleHashMap<NCRPNode> nodeWeights = new TObjectDoubleHashMap<NCRPNode>();
		this.calculateNCRP(nodeWeights, rootNode, 0.0);

		// Calculate the weight for the rest of the path, as a product of p(w|c)

		// ... of the words assigned to each level

		TIntIntHashMap[] typeCounts = new TIntIntHashMap[numLevels];

		for (level = 0; level < numLevels; level++) {
			typeCounts[level] = new TIntIntHashMap();
		}

		int[] docLevels;

		docLevels = levels[doc];
		for (int token = 0; token < docLevels.length; token++) {
			level = docLevels[token];
			int type = sequences[doc][token];

			if (!typeCounts[level].containsKey(type)) {
				typeCounts[level].put(type, 1);
			} else {
				typeCounts[level].increment(type);
			}

			// Remove the document's words from the nodes of its old path
			path[level].typeCounts[type]--;
			assert (path[level].typeCounts[type] >= 0);

			path[level].totalTokens--;
			assert (path[level].totalTokens >= 0);
		}

		// Calculate the word weight of a new topic at each level.

		// Skip the root... it's done (and might have an effective alpha of 0,
		// which would cause NaNs.
		double[] newTopicWeights = new double[numLevels];

		// Each loop adds the log Dirichlet-multinomial probability of this document's words at one
		// level under a fresh, empty topic. For example, two tokens of one type give
		// log(eta/etaSum) + log((eta+1)/(etaSum+1)).
		for (level = 1; level < numLevels; level++) {
			int[] types = typeCounts[level].keys();

			int totalTokens = 0;
			for (int t : types) {
				for (int i = 0; i < typeCounts[level].get(t); i++) {
					// totalTokens counts tokens across all types at this level, but i restarts for
					// each type, so the denominator keeps growing while the numerator does not.
					double weight = Math.log((eta + i) / (etaSum + totalTokens));
					newTopicWeights[level] += weight;
					totalTokens++;
				}
			}
		}

		this.calculateWordLikelihood(nodeWeights, rootNode, 0.0, typeCounts, newTopicWeights, 0, iteration);

		double sum;
		double max = Double.NEGATIVE_INFINITY;
		NCRPNode[] nodes = nodeWeights.keys(new NCRPNode[0]);
		double[] weights = new double[nodes.length];

		sum = 0.0;

		double tp;
		// Time term: a Gompertz node (type 1) uses its density at the document's time, and any
		// other node uses the uniform density 1/maxTime. A zero density also falls back to
		// uniform, which keeps log(0) out of the weights.
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].type == 1) {
				tp = nodes[i].getTimeWeight(times[doc]);
				if (tp == 0) {
					this.addProbs(Math.log(1.0 / maxTime), nodes[i], nodeWeights);
				} else {
					this.addProbs(Math.log(nodes[i].getTimeWeight(times[doc])), nodes[i], nodeWeights);
				}
			} else {
				this.addProbs(Math.log(1.0 / maxTime), nodes[i], nodeWeights);
			}
		}
		// The maximum log weight is subtracted before exponentiating, so the largest weight
		// becomes exp(0) = 1 and no weight underflows to zero in total.
		for (int i = 0; i < nodes.length; i++) {
			if (nodeWeights.get(nodes[i]) > max) {
				max = nodeWeights.get(nodes[i]);
			}
		}

		for (int i = 0; i < nodes.length; i++) {
			weights[i] = Math.exp(nodeWeights.get(nodes[i]) - max);
			sum += weights[i];
		}

		TObjectDoubleHashMap<NCRPNode> nnodeWeights = new TObjectDoubleHashMap<NCRPNode>(nodeWeights);
		for (int i = 0; i < nodes.length; i++)
			nodeWeights.put(nodes[i], weights[i]);
		// randomIndex draws from the unnormalised weights; weights[i] belongs to nodes[i] because
		// both arrays come from the same key order.
		node = nodes[RandomGenerator.getGlobalRandomGenerator().randomIndex(weights)];
		globalSum = 0;

		if (!node.isLeaf()) {
			// But it may be an internal node, so we have to finish drawing the
			// path
			// Note that this is drawing from p(c_m | c_{-m}), not
			// p(c_m | c_{-m}, w_m).
			globalNew++;
			// Choosing an internal node means a new branch, so the path is extended with fresh
			// nodes down to leaf depth.
			node = node.getNewLeaf();

		}

		
		node.addPath();
		documentLeaves[doc] = node;

		// Walks back from the new leaf to the root, giving each node on the path the document's
		// time stamp and word counts at that level. This keeps the tree counts equal to the
		// document assignments again.
		for (level = numLevels - 1; level >= 0; level--) {

			node.addTime(times[doc]);
			int[] types = typeCounts[level].keys();

			for (int t : types) {
				node.typeCounts[t] += typeCounts[level].get(t);
				node.totalTokens += typeCounts[level].get(t);
			}
			node = node.parent;
		}
		
		
	}

	/**
	 * GibbsSampling for topic u of each word at each level l. Indexes are
	 * [document][token] with values ranging across [0..numLevels-1].
	 * 
	 * @param doc Document index
	 */
	@Override
	public void sampleTopics(int doc) {

		NCRPNode node;
		int seqLen = sequences[doc].length;
		int[] docLevels = levels[doc];
		NCRPNode[] path = new NCRPNode[numLevels];
		int[] levelCounts = new int[numLevels];

		node = documentLeaves[doc];
		for (int level = numLevels - 1; level >= 0; level--) {
			path[level] = node;
			node = node.parent;
		}

		double[] levelWeights = new double[numLevels];
		double sum;

		for (int token = 0; token < seqLen; token++) {
			levelCounts[docLevels[token]]++;
		}

		// Each token is first taken out of its level's counts, then a level is resampled from the
		// time term times the document-level count (alpha + count) times the word probability at
		// that level's node.
		for (int token = 0; token < seqLen; token++) {
			int type = sequences[doc][token];

			levelCounts[docLevels[token]]--;
			int level;

			node = path[docLevels[token]];
			node.typeCounts[type]--;
			node.totalTokens--;
			sum = 0.0;
			for (level = 0; level < numLevels; level++) {
				double pp = 1;

				// Same time weighting as samplePath: Gompertz density for type-1 nodes, and
				// uniform 1/maxTime for other nodes or when the density is zero.
				if (path[level].type == 1) {
					double tp = path[level].getTimeWeight(times[doc]);
					if (tp == 0) {
						pp = 1.0 / maxTime;
					} else {
						pp = (path[level].getTimeWeight(times[doc]));
					}
				} else
					pp = 1.0 / maxTime;
				levelWeights[level] = pp * (alpha + levelCounts[level])
						* (eta + path[level].typeCounts[type]) / (etaSum + path[level].totalTokens);
				sum += levelWeights[level];
				
			}
			for (level = 0; level < numLevels; level++)
				levelWeights[level] /= sum;

			level = RandomGenerator.getGlobalRandomGenerator().randomIndex(levelWeights);

			docLevels[token] = level;

			levelCounts[docLevels[token]]++;

			node = path[level];
			// The time is added once for every token placed, so a node's hsValues counts tokens,
			// not documents.
			node.addTime(times[doc]);
			node.typeCounts[type]++;

			node.totalTokens++;

		}
	}

	double maxTime = 0;

	public void init(int[] docIds, int[] wordIds, double[] times, int numTopics, int numWords, int numDocs, int iter,
			double beta, double alpha, boolean locSeed, int seed) {
		this.times = times;
		this.maxIter = iter;
		BETA = beta;
		ALPHA = alpha;
		this.alpha = alpha;
		eta = beta;
		etaSum = numWords * beta;
		int topic = 0;
		numTokens = wordIds.length;
		this.numTopics = numTopics;
		this.numDocs = numDocs;
		this.numWords = numWords;
		topics = new int[numTokens];
		wordtopiccounts = new int[numWords * numTopics];
		doctopiccounts = new int[numDocs * numTopics];
		topiccounts = new int[numTopics];
		words = wordIds;
		docs = docIds;

		if (locSeed) {
			this.seed = seed;
			rn = new Random(seed);

		} else {
			rn = new Random();
		}

		levels = new int[numDocs][];

		documentLeaves = new NCRPNode[numDocs];
		sequences = new int[numDocs][];
		// Initialize the tree with L nodes, one for each level
		NCRPNode[] path = new NCRPNode[numLevels];
		rootNode = new NCRPNode(numWords);

		TIntArrayList[] tmpTokens = new TIntArrayList[numDocs];
		for (int i = 0; i < numDocs; i++)
			tmpTokens[i] = new TIntArrayList();

		// Splits the flat token arrays into per-document sequences; every docIds entry must lie in
		// [0, numDocs).
		for (int i = 0; i < wordIds.length; i++) {
			int wi = words[i];
			int di = docs[i];
			tmpTokens[di].add(wi);
		}
		for (int i = 0; i < numDocs; i++)
			sequences[i] = tmpTokens[i].toNativeArray();

		documentLeaves = new NCRPNode[numDocs];

		for (int doc = 0; doc < numDocs; doc++) {
			int seqLen = sequences[doc].length;
			path[0] = rootNode;
			// Create a path through all levels for each document.
			rootNode.customers++;

			// Starting path: each level picks a child through select() and counts one more
			// customer, so every document ends on a node at depth numLevels-1.
			for (int level = 1; level < numLevels; level++) {
				path[level] = path[level - 1].select();
				path[level].customers++;
			}

			node = path[numLevels - 1];
			levels[doc] = new int[seqLen];

			documentLeaves[doc] = node;

			for (int token = 0; token < seqLen; token++) {
				int type = sequences[doc][token];

				// Each token starts at a random level along its document's path. maxTime is
				// tracked here, so a document with no tokens never affects it.
				levels[doc][token] = rn.nextInt(numLevels);
				node = path[levels[doc][token]];
				node.addTime(times[doc]);
				if (times[doc] > maxTime) {
					maxTime = times[doc];
				}
				node.totalTokens++;

				node.typeCounts[type]++;
			}

		}
		System.out.println(totalNodes);

	}

	/***
	 * Adds all nodes of the subtree to allCurrentNodes.
	 * 
	 * @param node The root node
	 */
	public void numerateNodes(NCRPNode node) {
		allCurrentNodes.add(node);

		for (NCRPNode child : node.children) {
			this.numerateNodes(child);
		}
	}

	/**
	 * Depth-first walk that adds up weights until the sum reaches r. Only the first child of each
	 * node is ever visited, because the loop returns at once, and sum is a local boxed value, so
	 * totals do not carry between siblings.
	 */
	public NCRPNode sampleNode(NCRPNode node, double r, Double sum, TObjectDoubleHashMap<NCRPNode> weights) {
		sum = sum + weights.get(node);
		if (r <= sum)
			return node;
		for (Iterator childIterator = node.children.iterator(); childIterator.hasNext();) {
			NCRPNode child = (NCRPNode) childIterator.next();
			return sampleNode(child, r, sum, weights);
		}
		return null;

	}

	double[][] pGompertz = null;

	/**
	 * Run the gibbs sampler. Call after init() only.
	 * 
	 */
	@Override
	public void GibbsSampling() {
		for (int iter = 0; iter < maxIter; iter++) {

			/*
			 * At each iteration, every document could potentially follow any
			 * path. Note that dropping a path means all of the customer
			 * assignments to that path's tables are deleted. This function does
			 * not delete documents from the tree.
			 */

			for (int doc = 0; doc < numDocs; doc++) {
				samplePath(doc, iter);
			}

			for (int doc = 0; doc < numDocs; doc++) {
				this.sampleTopics(doc);
			}

			// Unused nodes are pruned before the nodes are listed again, so allCurrentNodes and
			// numTopics match the current tree.
			this.allCurrentNodes = new ArrayList<NCRPNode>();
			this.removeUnusedNodes(this.rootNode);
			this.numerateNodes(this.rootNode);
			numTopics = this.allCurrentNodes.size();
			this.pGompertz = new double[numTopics][2];

			int s = 0;
			// Gompertz fitting is skipped in the last iteration, because the condition needs iter
			// < maxIter-1.
			for (int i = 0; i < numTopics & iter < maxIter - 1; i++) {

				NCRPNode node = allCurrentNodes.get(i);
				MyHashGompertzOptimizable opt = new MyHashGompertzOptimizable();
				opt.vals = node.hsValues;
				s += opt.vals.size();
				opt.alpha = rn.nextDouble();
				opt.beta = rn.nextDouble();
				opt.a = rn.nextDouble();
				opt.b = rn.nextDouble();
				MyOrthantWiseLimitedMemoryBFGS optimizer = new MyOrthantWiseLimitedMemoryBFGS(opt);
				boolean converged = false;
				double[] paras = new double[2];
				try {
					converged = optimizer.optimize(100);
				} catch (OptimizationException e) {
					e.printStackTrace();
				}

				opt.getParameters(paras);
				// The optimiser works in log space, so exp keeps both Gompertz parameters
				// positive.
				node.pGompertz[0] = Math.exp(paras[0]);
				node.pGompertz[1] = Math.exp(paras[1]);
				this.pGompertz[i] = node.pGompertz;
				double optGomp = opt.getValue2();

				int nv = 0;
				int n = 0;
				double p = 1.0 / (this.maxTime);
				for (double k : node.hsValues.keys()) {
					nv = node.hsValues.get(k);
					n += nv;
				}

				// Log-likelihood of the node's time stamps under a uniform distribution
				double lL = -n * Math.log((this.maxTime));

				int oldType = node.type;
				// The node keeps the Gompertz model only when its fitted likelihood is at least
				// the uniform one; otherwise it falls back to uniform (type 0) with zeroed
				// parameters. changes[] counts how often each outcome is chosen.
				if (lL > optGomp) {
					node.pGompertz[0] = 0;
					node.pGompertz[1] = 0;
					node.type = 0;
					this.pGompertz[i] = node.pGompertz;
					node.type = 0;
					node.changes[0]++;
				} else {
					node.type = 1;
					node.changes[1]++;
				}

				// Clearing the map also empties node.hsValues, since it is the same object, so
				// time counts start again with the next iteration's assignments.
				opt.vals.clear();

			}
			size = 0;

			this.countNodes(rootNode);

			System.out.println(iter + ":" + size + ":" + globalNew);
			globalNew = 0;
		}
	}

	@Override
	public void printNode(NCRPNode node, int indent) {
		StringBuffer out = new StringBuffer();

		for (int i = 0; i < indent; i++) {
			out.append("  ");
		}

		out.append(node.totalTokens + "/" + node.customers + " " + node.changes[0] + ":" + node.changes[1]);
		out.append(" topic: " + (this.NodeIdToTopic.get(node.nodeID) + 1));

		tree += (out.toString() + "\n");

		for (NCRPNode child : node.children) {
			printNode(child, indent + 1);
		}
	}

	public double[][] getPi() {

		pruneTree(rootNode);

		this.numerateTopics(rootNode);

		this.numTopics = this.allCurrentNodes.size();
		ArrayList<double[]> tmp_res = new ArrayList<double[]>();
		HashMap<Integer, double[]> map = new HashMap<Integer, double[]>();
		for (int i = 0; i < numTopics; i++) {

			NCRPNode child = allCurrentNodes.get(i);
			int next = NodeIdToTopic.get(child.nodeID);

			if (child.level < this.pruneLevel) {

				tmp_res.add(child.pGompertz);
				if (!map.containsKey(next)) {
					map.put(next, child.pGompertz);
				}
			}

		}
		// res is indexed by topic id, so the ids from NodeIdToTopic must be exactly 0..size-1. The
		// first node seen for each topic id supplies the parameters.
		double[][] res = new double[map.size()][];
		for (Integer k : map.keySet()) {
			res[k] = map.get(k);
		}
		return res;
	}

	double[] predictions = null;

	public double[] getPredictions() {
		if (predictions == null)
			predictions = new double[this.numDocs];
		return predictions;
	}

	public TDoubleArrayList[] getAssignedTimes() {

		pruneTree(rootNode);

		this.numerateTopics(rootNode);

		HashMap<Integer, TDoubleArrayList> map = new HashMap<Integer, TDoubleArrayList>();
		for (int i = 0; i < numTopics; i++) {

			TDoubleArrayList ls = new TDoubleArrayList();
			int nv = 0;
			for (double k : allCurrentNodes.get(i).hsValues.keys()) {
				nv = allCurrentNodes.get(i).hsValues.get(k);
				for (int kn = 0; kn < nv; kn++) {
					ls.add(k);
				}
			}

			NCRPNode child = allCurrentNodes.get(i);
			int next = this.NodeIdToTopic.get(child.nodeID);
			if (!map.containsKey(next)) {
				TDoubleArrayList ls2 = new TDoubleArrayList();
				map.put(next, ls2);
			}

			TDoubleArrayList ls2 = map.get(next);
			ls2.addAll(ls);
		}
		// As in getPi, topic ids must fill 0..size-1. The times of every node that maps to the
		// same topic are merged.
		TDoubleArrayList[] res = new TDoubleArrayList[map.size()];
		for (Integer k : map.keySet()) {
			res[k] = map.get(k);
		}

		return res;
	}

}
