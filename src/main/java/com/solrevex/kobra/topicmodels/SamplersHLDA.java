package com.solrevex.kobra.topicmodels;

import gnu.trove.map.hash.TDoubleIntHashMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.util.ArrayList;
import java.util.Random;

/**
 * Gibbs sampler for hierarchical LDA: every document follows a path from the root to a leaf of a
 * topic tree drawn from the nested Chinese restaurant process, and each of its tokens sits on one
 * level of that path.
 * 
 * <pre>
 * Algorithm (per iteration):
 *          Foreach document d: resample its path
 *          	p(c_d | c_-d, w) \propto nCRP(c_d | c_-d, gamma) * p(w_d | c, z, eta)
 *          Foreach token i of d: resample its level
 *          	p(z_i=l) \propto (alpha + n_dl)(eta + n_{c_dl,w_i})/(V eta + n_{c_dl})
 * </pre>
 * 
 * Nodes above pruneLevel are the topics the tables report; a deeper node counts to the topic of
 * its ancestor at level pruneLevel-1.
 */
public class SamplersHLDA extends SamplersLDA {

	double gamma = 0.1; // nCRP concentration: weight of a new branch
	int numLevels = 5;
	int pruneLevel = 5;
	double alpha, eta, etaSum;

	NCRPNode rootNode, node;
	NCRPNode[] documentLeaves; // the leaf of the path of each document
	int[][] sequences; // the word types of each document
	int[][] levels; // the level of each token of each document

	int totalNodes = 0;
	int globalSum = 0;
	int globalNew = 0; // new branches drawn in the current iteration
	int size = 0;
	String tree = "";

	TIntIntHashMap NodeIdToTopic = new TIntIntHashMap();
	int next = 0; // the next free topic id
	ArrayList<NCRPNode> allCurrentNodes = new ArrayList<NCRPNode>();

	/**
	 * A table of the nested restaurant: a topic with its word counts, the documents passing it
	 * (customers) and, for the time-aware samplers, the times of its tokens.
	 */
	class NCRPNode {
		int customers = 0;
		NCRPNode parent;
		ArrayList<NCRPNode> children;
		int level;
		int totalTokens = 0;
		int[] typeCounts;
		int nodeID;
		TDoubleIntHashMap hsValues; // time -> count
		double[] pGompertz; // a, b of the node's Gompertz time density
		int type = 0; // 0: uniform time, 1: Gompertz
		int[] changes; // how often the node was found uniform, Gompertz

		public NCRPNode(NCRPNode parent, int dimensions, int level) {
			this.parent = parent;
			this.level = level;
			children = new ArrayList<NCRPNode>();
			typeCounts = new int[dimensions];
			hsValues = new TDoubleIntHashMap();
			pGompertz = new double[2];
			changes = new int[2];
			// Ids come from a counter that only grows, so they are never reused, even after nodes
			// are cut off.
			nodeID = totalNodes;
			totalNodes++;
		}

		public NCRPNode(int dimensions) {
			this(null, dimensions, 0);
		}

		/**
		 * Node ids are unique; as hash codes they fix the node order of the weight maps, so runs
		 * repeat with a local seed.
		 */
		@Override
		public int hashCode() {
			return nodeID;
		}

		public boolean isLeaf() {
			// A leaf sits at depth numLevels-1, so numLevels must not change once nodes exist.
			return level == numLevels - 1;
		}

		public NCRPNode addChild() {
			NCRPNode child = new NCRPNode(this, typeCounts.length, level + 1);
			children.add(child);
			return child;
		}

		/** Grows a new branch from this node down to the leaf level. */
		public NCRPNode getNewLeaf() {
			NCRPNode leaf = this;
			while (!leaf.isLeaf()) {
				leaf = leaf.addChild();
			}
			return leaf;
		}

		/** One customer more on the path from the root to this node. */
		public void addPath() {
			for (NCRPNode n = this; n != null; n = n.parent) {
				n.customers++;
			}
		}

		/** One customer less on the path to this node; a node left without customers is cut off. */
		public void dropPath() {
			for (NCRPNode n = this; n != null; n = n.parent) {
				n.customers--;
				// The cut-off node keeps its parent pointer, so the loop still walks up to the
				// root. The root is never cut off.
				if (n.customers == 0 && n.parent != null) {
					n.parent.children.remove(n);
				}
			}
		}

		/**
		 * Draws the table of the next level: an existing child by its customers, or a new child
		 * by gamma. The node's own customers already count the document that is seated.
		 */
		public NCRPNode select() {
			double[] weights = new double[children.size() + 1];
			for (int i = 0; i < children.size(); i++) {
				weights[i] = children.get(i).customers;
			}
			weights[children.size()] = gamma;
			int i = draw(weights);
			// A new child is one level deeper. When it is not a leaf, the caller goes on selecting
			// below it.
			return i < children.size() ? children.get(i) : addChild();
		}

		public void addTime(double t) {
			hsValues.adjustOrPutValue(t, 1, 1);
		}

		/** The node's Gompertz density at t, the form of SamplersGTLDA.dist. */
		public double getTimeWeight(double t) {
			double a = pGompertz[0], b = pGompertz[1];
			return b * Math.exp(-(b * t + a * Math.exp(-b * t))) * (1 + a * (1 - Math.exp(-b * t)));
		}
	}

	/** An index drawn with rn in proportion to the non-negative weights. */
	int draw(double[] weights) {
		double sum = 0;
		for (double w : weights) {
			sum += w;
		}
		double r = rn.nextDouble() * sum;
		int i = 0;
		// r lies in [0, sum). The last index is taken when rounding leaves r non-negative.
		// Example: weights {2,1,0.1} and r 2.5 give 1.
		while (i < weights.length - 1 && (r -= weights[i]) >= 0) {
			i++;
		}
		return i;
	}

	/**
	 * Seats every document on a path drawn from the nCRP and puts each token on a random level of
	 * it. numLevels and gamma must be set before.
	 */
	@Override
	public void init(int[] docs, int[] words, int numTopics, int numWords, int numDocs, int iters, double beta,
			double alpha, boolean locSeed, int seed) {
		maxIter = iters;
		BETA = beta;
		ALPHA = alpha;
		this.alpha = alpha;
		eta = beta;
		// The Dirichlet mass over all V word types.
		etaSum = numWords * beta;
		numTokens = words.length;
		this.numTopics = numTopics;
		this.numDocs = numDocs;
		this.numWords = numWords;
		this.words = words;
		this.docs = docs;
		if (locSeed) {
			this.seed = seed;
			rn = new Random(seed);
		} else {
			rn = new Random();
		}

		int[] lengths = new int[numDocs];
		for (int d : docs) {
			lengths[d]++;
		}
		sequences = new int[numDocs][];
		levels = new int[numDocs][];
		for (int d = 0; d < numDocs; d++) {
			sequences[d] = new int[lengths[d]];
			levels[d] = new int[lengths[d]];
			// lengths is reused as the fill position of each document, so each document's tokens
			// keep the order they have in words.
			lengths[d] = 0;
		}
		for (int i = 0; i < numTokens; i++) {
			sequences[docs[i]][lengths[docs[i]]++] = words[i];
		}

		rootNode = new NCRPNode(numWords);
		documentLeaves = new NCRPNode[numDocs];
		for (int d = 0; d < numDocs; d++) {
			node = rootNode;
			// Each node on the path gets one customer as it is entered. The new-branch weight of
			// calculateNCRP depends on these counts.
			node.customers++;
			while (!node.isLeaf()) {
				node = node.select();
				node.customers++;
			}
			documentLeaves[d] = node;
			NCRPNode[] path = pathOf(d);
			for (int token = 0; token < sequences[d].length; token++) {
				levels[d][token] = rn.nextInt(numLevels);
				path[levels[d][token]].typeCounts[sequences[d][token]]++;
				path[levels[d][token]].totalTokens++;
			}
		}
	}

	/** The nodes of a document's path, root first. */
	NCRPNode[] pathOf(int doc) {
		NCRPNode[] path = new NCRPNode[numLevels];
		NCRPNode n = documentLeaves[doc];
		// Walks up from the leaf, which must be at the deepest level for every slot to be filled.
		for (int level = numLevels - 1; level >= 0; level--) {
			path[level] = n;
			n = n.parent;
		}
		return path;
	}

	/**
	 * Each iteration draws the path of every document, then the levels of its tokens; init comes
	 * first.
	 */
	@Override
	public void GibbsSampling() {
		for (int iter = 0; iter < maxIter; iter++) {
			for (int doc = 0; doc < numDocs; doc++) {
				samplePath(doc, iter);
			}
			for (int doc = 0; doc < numDocs; doc++) {
				sampleTopics(doc);
			}
			removeUnusedNodes(rootNode);
			size = 0;
			countNodes(rootNode);
			globalNew = 0;
		}
	}

	/**
	 * Takes the document off its path with its word counts and draws a new path, existing or with
	 * a new branch, by the nCRP prior and the likelihood of its words level by level.
	 */
	public void samplePath(int doc, int iteration) {
		NCRPNode[] path = pathOf(doc);
		// The path is read before dropPath, which may detach nodes the document alone used.
		documentLeaves[doc].dropPath();

		TIntIntHashMap[] typeCounts = new TIntIntHashMap[numLevels];
		for (int level = 0; level < numLevels; level++) {
			typeCounts[level] = new TIntIntHashMap();
		}
		for (int token = 0; token < levels[doc].length; token++) {
			int level = levels[doc][token], type = sequences[doc][token];
			typeCounts[level].adjustOrPutValue(type, 1, 1);
			// Takes the document's words off its old path, so the likelihood below counts only the
			// other documents.
			path[level].typeCounts[type]--;
			path[level].totalTokens--;
		}

		// the words of each level under an empty topic, for the levels of a new branch
		double[] newTopicWeights = new double[numLevels];
		// Level 0 is skipped: the root is on every path, so a new branch never replaces it.
		for (int level = 1; level < numLevels; level++) {
			newTopicWeights[level] = levelLikelihood(null, typeCounts[level]);
		}

		TObjectDoubleHashMap<NCRPNode> nodeWeights = new TObjectDoubleHashMap<NCRPNode>();
		calculateNCRP(nodeWeights, rootNode, 0.0);
		// Must follow calculateNCRP: adjustValue only changes keys that are already in the map.
		calculateWordLikelihood(nodeWeights, rootNode, 0.0, typeCounts, newTopicWeights, 0, iteration);

		NCRPNode[] nodes = nodeWeights.keys(new NCRPNode[0]);
		double[] weights = new double[nodes.length];
		// Subtracts the largest log weight before exp so that nothing underflows to zero. Example:
		// -1000 and -1001 become 1 and about 0.37.
		double max = Double.NEGATIVE_INFINITY;
		for (NCRPNode n : nodes) {
			max = Math.max(max, nodeWeights.get(n));
		}
		for (int i = 0; i < nodes.length; i++) {
			weights[i] = Math.exp(nodeWeights.get(nodes[i]) - max);
		}
		NCRPNode leaf = nodes[draw(weights)];
		// Drawing an inner node means a new branch below it, grown down to a leaf.
		if (!leaf.isLeaf()) {
			globalNew++;
			leaf = leaf.getNewLeaf();
		}
		// The nodes of a new branch start with no customers, so the whole path is counted here.
		leaf.addPath();
		documentLeaves[doc] = leaf;

		path = pathOf(doc);
		// Puts the document's words back, level by level, on the nodes of the new path.
		for (int level = 0; level < numLevels; level++) {
			for (int type : typeCounts[level].keys()) {
				path[level].typeCounts[type] += typeCounts[level].get(type);
				path[level].totalTokens += typeCounts[level].get(type);
			}
		}
	}

	/**
	 * Log probability of a level's words under a node's word counts (an empty topic for null):
	 * the Dirichlet-multinomial with eta, word by word.
	 */
	double levelLikelihood(NCRPNode n, TIntIntHashMap counts) {
		double weight = 0;
		int seen = n == null ? 0 : n.totalTokens;
		for (int type : counts.keys()) {
			int have = n == null ? 0 : n.typeCounts[type];
			for (int i = 0; i < counts.get(type); i++) {
				// Each repeat of a word raises both its count and the total. Example: empty topic,
				// eta 0.1, V 1000, a word twice: log(0.1/100) + log(1.1/100.1).
				weight += Math.log((eta + have + i) / (etaSum + seen));
				seen++;
			}
		}
		return weight;
	}

	/**
	 * Log nCRP prior of each node of the subtree: for a leaf, the path to it; for an inner node,
	 * the path to it and a new child there.
	 */
	public void calculateNCRP(TObjectDoubleHashMap<NCRPNode> nodeWeights, NCRPNode node, double weight) {
		for (NCRPNode child : node.children) {
			// Counts are taken with the document removed. The division is in double because gamma
			// is a double.
			calculateNCRP(nodeWeights, child, weight + Math.log(child.customers / (node.customers + gamma)));
		}
		// A leaf closes a path. At an inner node, the weight also pays for opening a new child.
		nodeWeights.put(node, node.isLeaf() ? weight : weight + Math.log(gamma / (node.customers + gamma)));
	}

	/**
	 * Adds to each node's weight the log likelihood of the document's words on the path to it,
	 * and for an inner node that of the words of the deeper levels under new topics.
	 */
	public void calculateWordLikelihood(TObjectDoubleHashMap<NCRPNode> nodeWeights, NCRPNode node, double weight,
			TIntIntHashMap[] typeCounts, double[] newTopicWeights, int level, int iteration) {
		// A node's depth is its level, so it is scored on the words of that level.
		weight += levelLikelihood(node, typeCounts[level]);
		for (NCRPNode child : node.children) {
			// Children get the weight before the new-topic levels are added below, since they have
			// their own nodes at those levels.
			calculateWordLikelihood(nodeWeights, child, weight, typeCounts, newTopicWeights, level + 1, iteration);
		}
		// For a leaf this adds nothing: there are no deeper levels.
		for (int l = level + 1; l < numLevels; l++) {
			weight += newTopicWeights[l];
		}
		nodeWeights.adjustValue(node, weight);
	}

	/**
	 * Resamples the level of each token of a document along its path.
	 */
	public void sampleTopics(int doc) {
		NCRPNode[] path = pathOf(doc);
		int[] docLevels = levels[doc];
		int[] levelCounts = new int[numLevels];
		for (int level : docLevels) {
			levelCounts[level]++;
		}
		double[] levelWeights = new double[numLevels];
		for (int token = 0; token < docLevels.length; token++) {
			int type = sequences[doc][token];
			// The token is taken off its level before the weights, so it does not count for
			// itself.
			levelCounts[docLevels[token]]--;
			path[docLevels[token]].typeCounts[type]--;
			path[docLevels[token]].totalTokens--;
			for (int level = 0; level < numLevels; level++) {
				levelWeights[level] = (alpha + levelCounts[level]) * (eta + path[level].typeCounts[type])
						/ (etaSum + path[level].totalTokens);
			}
			docLevels[token] = draw(levelWeights);
			levelCounts[docLevels[token]]++;
			path[docLevels[token]].typeCounts[type]++;
			path[docLevels[token]].totalTokens++;
		}
	}

	/** Cuts off the nodes below this one that no document passes any more. */
	public void removeUnusedNodes(NCRPNode node) {
		// Runs backwards so that removing a child does not skip the next one.
		for (int i = node.children.size() - 1; i >= 0; i--) {
			if (node.children.get(i).customers == 0) {
				node.children.remove(i);
			} else {
				removeUnusedNodes(node.children.get(i));
			}
		}
	}

	public void countNodes(NCRPNode node) {
		size++;
		for (NCRPNode child : node.children) {
			countNodes(child);
		}
	}

	/**
	 * Cuts off the unused nodes and starts a new topic numbering; numerateTopics follows.
	 */
	public void pruneTree(NCRPNode node) {
		removeUnusedNodes(node);
		allCurrentNodes = new ArrayList<NCRPNode>();
		NodeIdToTopic = new TIntIntHashMap();
		next = 0;
	}

	/**
	 * Lists the nodes of the subtree, parents first, into allCurrentNodes and gives each node above
	 * pruneLevel the next topic id, a deeper one the topic of its parent. Ids run 0..next-1.
	 */
	public void numerateTopics(NCRPNode node) {
		allCurrentNodes.add(node);
		// The root always gets a topic of its own, whatever pruneLevel is.
		if (node.level < pruneLevel || node.parent == null) {
			NodeIdToTopic.put(node.nodeID, next++);
		} else {
			// The parent is numbered before its children, because this node is reached only after
			// its parent was put in the map.
			NodeIdToTopic.put(node.nodeID, NodeIdToTopic.get(node.parent.nodeID));
		}
		for (NCRPNode child : node.children) {
			numerateTopics(child);
		}
	}

	public void printNode(NCRPNode node, int indent) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			out.append("  ");
		}
		// Topics are shown counted from 1.
		out.append(node.totalTokens + "/" + node.customers + " topic: " + (NodeIdToTopic.get(node.nodeID) + 1));
		tree += out.toString() + "\n";
		for (NCRPNode child : node.children) {
			printNode(child, indent + 1);
		}
	}

	/** Numbers the topics of the current tree and writes it to tree; returns the number of topics. */
	int numerateTree() {
		pruneTree(rootNode);
		numerateTopics(rootNode);
		tree = "";
		printNode(rootNode, 0);
		return next;
	}

	/**
	 * @return For each topic of the tree and document, the share of the document's tokens on it,
	 *         smoothed with alpha for each level of the document's path.
	 */
	@Override
	public double[][] documentDistribution() {
		// numerateTree must run first: it fills NodeIdToTopic and fixes the number of topics.
		double[][] res = new double[numerateTree()][numDocs];
		for (int doc = 0; doc < numDocs; doc++) {
			NCRPNode[] path = pathOf(doc);
			for (int level = 0; level < numLevels; level++) {
				// Levels that fall on one merged topic each add alpha to it.
				res[NodeIdToTopic.get(path[level].nodeID)][doc] += alpha;
			}
			for (int level : levels[doc]) {
				res[NodeIdToTopic.get(path[level].nodeID)][doc]++;
			}
			for (int t = 0; t < res.length; t++) {
				// Tokens plus numLevels*alpha is the total added above, so each document's column
				// sums to 1. Example: 10 tokens, 5 levels, alpha 1 give a divisor of 15.
				res[t][doc] /= levels[doc].length + numLevels * alpha;
			}
		}
		return res;
	}

	/**
	 * @return The word distributions of the tree's topics, smoothed with eta.
	 */
	@Override
	public double[][] wordDistribution() {
		int topics = numerateTree();
		double[][] res = new double[topics][numWords];
		int[] totals = new int[topics];
		for (NCRPNode n : allCurrentNodes) {
			int topic = NodeIdToTopic.get(n.nodeID);
			// Nodes merged into one topic pool their counts before smoothing.
			totals[topic] += n.totalTokens;
			for (int w = 0; w < numWords; w++) {
				res[topic][w] += n.typeCounts[w];
			}
		}
		for (int t = 0; t < topics; t++) {
			for (int w = 0; w < numWords; w++) {
				res[t][w] = (res[t][w] + eta) / (totals[t] + etaSum);
			}
		}
		return res;
	}

	/**
	 * @return The tree topic of each token, in the order of the docs and words given to init.
	 */
	@Override
	public int[] getTokenToTopic() {
		numerateTree();
		tokenToTopic = new int[numTokens];
		int[] seen = new int[numDocs];
		for (int i = 0; i < numTokens; i++) {
			int doc = docs[i];
			// seen[doc] steps through the document's tokens in the order init stored them, which
			// matches the order of docs.
			tokenToTopic[i] = NodeIdToTopic.get(pathOf(doc)[levels[doc][seen[doc]++]].nodeID);
		}
		return tokenToTopic;
	}
}
