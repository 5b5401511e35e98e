/*
 * Runs lda_word_features on six bag-of-words documents, three weighted toward pet words and three
 * toward market words. Alongside them are a word adjacency table that links words only inside each
 * block and a table of word totals. The tests check the fitted per-word topic priors, word
 * clusters, p(w) values and topic assignments for each method. run writes all three inputs on
 * every call and connects the adjacency and totals only when asked, always with two topics, two
 * word groups, 40 iterations and seed 3. The last test calls the optimizable classes directly and
 * compares their analytic gradients with central differences.
 */
package com.solrevex.kobra.topicmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;

import cc.mallet.optimize.Optimizable;
import gnu.trove.list.array.TIntArrayList;

public class LDAWordFeaturesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The rows sum to 10, 11, 12, 11, 12 and 13, 69 tokens in all, which is the total the counts
	 * table must reproduce.
	 */
	static final String WORDS = "cat,dog,pet,fur,stock,market,trade,price\n3,2,4,1,0,0,0,0\n2,3,3,2,0,1,0,0\n4,2,3,2,0,0,0,1\n"
			+ "0,0,0,0,3,4,2,2\n0,1,0,0,4,3,3,1\n0,0,0,1,2,3,4,3\n";
	/**
	 * The table is symmetric with a zero diagonal; the first four words link only among
	 * themselves, and so do the last four.
	 */
	static final String ADJACENCY = "cat,dog,pet,fur,stock,market,trade,price\n0,2,2,1,0,0,0,0\n2,0,2,1,0,0,0,0\n2,2,0,1,0,0,0,0\n"
			+ "1,1,1,0,0,0,0,0\n0,0,0,0,0,2,2,1\n0,0,0,0,2,0,2,1\n0,0,0,0,2,2,0,1\n0,0,0,0,1,1,1,0\n";
	/**
	 * Per-word column totals of WORDS, for example market 1+4+3+3 = 11; together they also add up
	 * to 69.
	 */
	static final String PROBS = "word:nominal,total\ncat,9\ndog,8\npet,10\nfur,6\nstock,9\nmarket,11\ntrade,9\nprice,7\n";
	static final String OUT_WORDS = "lda.example set of word distributions for the topics";

	/** Runs lda_word_features with the method and parameters; adj and probs connect those inputs. */
	ProcessRun run(String method, String params, boolean adj, boolean probs) throws Exception {
		// All three files are written on every call; the adj and probs flags only decide whether
		// their ports are connected.
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv", WORDS).file("adj.csv", ADJACENCY).file("probs.csv", PROBS);
		return run.run("<input id='w' file='words.csv'/><input id='adj' file='adj.csv'/><input id='p' file='probs.csv'/>"
				+ "<operator id='lda' key='lda_word_features'><parameter key='methods' value='" + method + "'/>"
				+ "<parameter key='iterations' value='40'/><parameter key='number_of_topics' value='2'/>"
				+ "<parameter key='number of word groups' value='2'/><parameter key='path' value='" + tmp.getRoot() + "/'/>"
				+ "<parameter key='use_local_random_seed' value='true'/><parameter key='local_random_seed' value='3'/>" + params
				+ "</operator><connect from='w' to='lda.example set of documents as Bag-of-Words vectors with term occurrences'/>"
				+ (adj ? "<connect from='adj' to='lda.example set of word adjacency matrix for word correlations'/>" : "")
				+ (probs ? "<connect from='p' to='lda.example set of word probabilities'/>" : ""));
	}

	static double value(ExampleSet set, int row, String attribute) {
		return set.getExample(row).getValue(set.getAttributes().get(attribute));
	}

	/** The pet words share one topic, the market words the other, and each word's fitted prior is larger in its own topic. */
	static void assertPriorsFitted(ExampleSet words) {
		assertEquals(8, words.size());
		// The Topic column holds each word's top topic; with two topics, the other one is 1 -
		// first.
		int first = (int) value(words, 0, "Topic");
		for (int i = 0; i < 8; i++) {
			int top = (int) value(words, i, "Topic");
			assertEquals(i < 4 ? first : 1 - first, top);
			// Betas_k is the word's prior for topic k, and the prior for its top topic must be the
			// larger one.
			assertTrue(value(words, i, "Betas_" + top) > value(words, i, "Betas_" + (1 - top)));
		}
	}

	@Test
	public void wordFeaturesFitsThePriorsByLbfgsAndOwlqn() throws Exception {
		// Both settings of the regularization parameter must give the same pet/market split.
		for (String reg : new String[] { "false", "true" }) {
			ProcessRun run = run("LDA", "<parameter key='dfr' value='false'/><parameter key='regularization' value='" + reg + "'/>", false, false);
			assertPriorsFitted(run.set(OUT_WORDS));
			assertEquals(6, run.set("lda.example set of topic distributions for the documents").size());
			ExampleSet counts = run.set("lda.example set of counts of topics");
			// Every token is assigned: the two topic counts add up to all 69 tokens.
			assertEquals(69, value(counts, 0, "Topic_0") + value(counts, 0, "Topic_1"), 0);
		}
	}

	@Test
	public void groupLassoHandsItsWeightToTheOptimizer() throws Exception {
		assertPriorsFitted(run("LDA Word Features Grouped Lasso", "<parameter key='a' value='0.0001'/>", true, false).set(OUT_WORDS));
		// the two blocks of the adjacency table fall into two clusters
		Map<String, String> cluster = new HashMap<String, String>();
		// Each line of clusters.txt holds a word and its cluster, separated by a comma.
		for (String line : Files.readAllLines(new File(tmp.getRoot(), "clusters.txt").toPath())) {
			cluster.put(line.split(",")[0], line.split(",")[1]);
		}
		assertEquals(8, cluster.size());
		String[] words = WORDS.substring(0, WORDS.indexOf('\n')).split(",");
		for (int i = 0; i < 8; i++) {
			// A word is in cat's cluster exactly when it is one of the first four, the pet words.
			assertEquals(i < 4, cluster.get(words[i]).equals(cluster.get("cat")));
		}
		assertTrue(new File(tmp.getRoot(), "dt.json.zip").exists() && new File(tmp.getRoot(), "tw.json").exists());
		// the proximal group-lasso step keeps the groups for a small weight and zeroes them all for a large one
		String prox = "<parameter key='use proximal operator' value='true'/><parameter key='gamma' value='0'/><parameter key='dfr' value='false'/>";
		ExampleSet small = run("LDA Word Features Grouped Lasso", prox + "<parameter key='a' value='0.0001'/>", true, false).set(OUT_WORDS);
		ExampleSet large = run("LDA Word Features Grouped Lasso", prox + "<parameter key='a' value='1000'/>", true, false).set(OUT_WORDS);
		// With a = 0.0001 no word's Betas_0 is zero; with a = 1000 both beta columns are zero for
		// all eight words.
		for (int i = 0; i < 8; i++) {
			assertNotEquals(0, value(small, i, "Betas_0"), 0);
			assertEquals(0, value(large, i, "Betas_0"), 0);
			assertEquals(0, value(large, i, "Betas_1"), 0);
		}
	}

	@Test
	public void groupLassoWithoutAdjacencyTakesTheWordProbabilities() throws Exception {
		ExampleSet words = run("LDA Word Features Grouped Lasso", "<parameter key='dfr' value='false'/><parameter key='word probabilities' value='true'/>", false, true).set(OUT_WORDS);
		// market: total 11 of 69, scaled to beta times the vocabulary size
		assertEquals(11. / 69 * .1 * 8, value(words, 5, "p(w)"), 1e-9);
		words = run("LDA Word Features Grouped Lasso", "<parameter key='dfr' value='false'/>", false, false).set(OUT_WORDS);
		// With the probabilities port unconnected, market's p(w) is 0.1 instead of 11/69*0.1*8,
		// which is about 0.1275.
		assertEquals(.1, value(words, 5, "p(w)"), 1e-9);
	}

	@Test
	public void regularizedTopicModelAndSimilarityPriorRunOverTheWordGraph() throws Exception {
		ExampleSet docs = run("Regularized Topic Model", "<parameter key='dfr' value='false'/>", true, false).set("lda.example set of topic distributions for the documents");
		// Documents 1 and 2 must share document 0's topic, and documents 3 to 5 must not.
		for (int d = 1; d < 6; d++)
			assertEquals(d < 3, value(docs, d, "Topic") == value(docs, 0, "Topic"));
		assertPriorsFitted(run("Word Features LDA", "<parameter key='dfr' value='false'/>", true, false).set(OUT_WORDS));
	}

	/**
	 * The group optimizables' and Word Features LDA's similarity prior's gradients are those of their values (central
	 * differences), as the optimizers need; the prior pulls both words of each pair.
	 */
	@Test
	public void optimizableGradientsMatchTheirValues() {
		Random rn = new Random(1);
		int[] n_k = new int[2], n_kv = new int[10];
		for (int i = 0; i < 10; i++)
			n_k[i % 2] += n_kv[i] = rn.nextInt(4);
		MySparseGroupWordFeatOptimizable all = new MySparseGroupWordFeatOptimizable(2, 5, 10, rn);
		MySparseGroupOptimizable group = new MySparseGroupOptimizable(2, 5);
		// Both objects get the same counts, lambda 0.5 and the word groups {0,1} and {2,3,4};
		// group fits into this array because it is a MySparseGroupWordFeatOptimizable.
		for (MySparseGroupWordFeatOptimizable o : new MySparseGroupWordFeatOptimizable[] { all, group }) {
			o.n_k = n_k;
			o.n_kv = n_kv;
			o.lambda = .5;
			o.groups = new int[][] { { 0, 1 }, { 2, 3, 4 } };
		}
		// group is set to group 1 and topic 1 before init is called.
		group.currentGroup = 1;
		group.currentK = 1;
		group.init(1, 1, rn);
		MyWordSimilarityOptimizable similarity = new MyWordSimilarityOptimizable(2, 4, new Random(2));
		similarity.n_k = new int[2];
		similarity.n_kv = new int[8];
		for (int i = 0; i < 8; i++)
			similarity.n_k[i % 2] += similarity.n_kv[i] = rn.nextInt(4);
		similarity.Phi = new TIntArrayList[4];
		// Word j links to j+1 and j-1 modulo 4, forming a ring in which each pair appears from
		// both ends; for example, word 0 has neighbours 1 and 3.
		for (int j = 0; j < 4; j++)
			similarity.Phi[j] = new TIntArrayList(new int[] { (j + 1) % 4, (j + 3) % 4 });
		similarity.lambda = .5;
		for (Optimizable.ByGradientValue o : new Optimizable.ByGradientValue[] { all, group, similarity }) {
			double[] x = new double[o.getNumParameters()], g = new double[x.length];
			o.getParameters(x);
			// The value at x is computed before the gradient is read.
			o.getValue();
			o.getValueGradient(g);
			for (int i = 0; i < x.length; i++) {
				// Each coordinate is moved +1e-6 and then -1e-6 from x, and the difference of the
				// two values over 2e-6 must match the gradient within 1e-5.
				double[] y = x.clone();
				y[i] += 1e-6;
				o.setParameters(y);
				double up = o.getValue();
				y[i] -= 2e-6;
				o.setParameters(y);
				assertEquals((up - o.getValue()) / 2e-6, g[i], 1e-5);
				// Restores x so that the next coordinate starts from the unperturbed parameters.
				o.setParameters(x);
			}
		}
	}
}
