/*
 * Runs the plug-in's topic-model evaluators on tiny fixed corpora and checks their scores against
 * each other or against exact values. Each test writes CSV inputs into a fresh temporary folder,
 * builds a process of one or two operators, and reads a named column from an output example set;
 * scores() and column() carry this path for most tests. The six-word vocabulary splits into two
 * three-word topics, so documents drawn from one topic can be compared with the same tokens
 * shuffled across documents. The Palmetto tests first build an index with the
 * palmetto_lucene_index operator and hand its path to the evaluator.
 */
package com.solrevex.kobra.topicmodels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;

/** The held-out evaluations, variational LDA and Palmetto coherence, run through the launcher. */
public class TopicEvaluationTest {

	/**
	 * Each test gets its own folder, removed afterwards, so the CSV files and index of one test do
	 * not reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The vocabulary as a CSV header line; each document row below it gives one count per word, in
	 * this column order.
	 */
	static final String WORDS = "cat,dog,pet,stock,market,trade\n";

	/**
	 * Topic 0 weights cat, dog and pet at 0.3 and the other words at 0.03 to 0.04, topic 1 the
	 * reverse; the Topic column gives each word's topic.
	 */
	static final String TOPICS = "Word:string,Word_id,Topic,Topic_0,Topic_1\ncat,1,0,0.3,0.03\ndog,2,0,0.3,0.03\n"
			+ "pet,3,0,0.3,0.04\nstock,4,1,0.03,0.3\nmarket,5,1,0.03,0.3\ntrade,6,1,0.04,0.3\n";

	/** Two documents drawn from the topics, and the same tokens shuffled between them. */
	static final String TOPICAL = WORDS + "2,1,1,0,0,0\n0,0,0,1,2,1\n";

	/**
	 * Both sets hold the same tokens (cat 2, dog 1, pet 1, stock 1, market 2, trade 1 in all), but
	 * here each document mixes both topics, e.g. the first has cat, pet, market and trade.
	 */
	static final String SHUFFLED = WORDS + "1,0,1,0,1,1\n1,1,0,1,1,0\n";

	/**
	 * Connects the test documents to input port in and the topic table to port words of the
	 * operator key, runs it with the given parameter elements and returns the negloglikelihood
	 * column, one value per scored document.
	 */
	double[] scores(String key, String in, String words, String test, String params) throws Exception {
		ProcessRun run = new ProcessRun(tmp.newFolder()).file("test.csv", test).file("topics.csv", TOPICS);
		run.run("<input id='t' file='test.csv'/><input id='w' file='topics.csv'/><operator id='e' key='" + key + "'>" + params
				+ "</operator><connect from='t' to='e." + in + "'/><connect from='w' to='e." + words + "'/>");
		return column(run.set("e.output neg log likelihoods"), "negloglikelihood");
	}

	/**
	 * Reads the named attribute of every example in row order; the lookup by name is repeated for
	 * each row.
	 */
	static double[] column(ExampleSet set, String name) {
		double[] v = new double[set.size()];
		for (int i = 0; i < v.length; i++) {
			v[i] = set.getExample(i).getValue(set.getAttributes().get(name));
		}
		return v;
	}

	/**
	 * Sets tests to 2 and turns on the local random seed; smc and lsa put this ahead of their own
	 * parameters.
	 */
	static final String SEEDED = "<parameter key='tests' value='2'/><parameter key='use_local_random_seed' value='true'/>";

	double[] smc(String test, String params) throws Exception {
		return scores("lda_evaluation_smc", "example set input test documents as BoW", "example set topic-word distributions", test,
				SEEDED + params);
	}

	@Test
	public void leftToRightScoresTopicalDocumentsAboveShuffledOnes() throws Exception {
		double[] topical = smc(TOPICAL, "");
		assertEquals(2, topical.length);
		// Both first documents have four tokens, yet the topical one must score more than 2 above
		// the shuffled one.
		assertTrue(topical[0] > smc(SHUFFLED, "")[0] + 2);
	}

	@Test
	public void leftToRightComesCloseToTheExactLikelihood() throws Exception {
		// exact log p: -11.669 and -16.315 (as for the fold-in); the first token counts to the topic prior
		String params = "<parameter key='tests' value='20'/><parameter key='use_local_random_seed' value='true'/>";
		// Each case is a test set, its exact log likelihood and the tolerance; with 20 tests the
		// mean over both documents must come within 0.3 for the topical set and 0.5 for the
		// shuffled one.
		for (String[] c : new String[][] { { TOPICAL, "-11.669", "0.3" }, { SHUFFLED, "-16.315", "0.5" } }) {
			double[] v = scores("lda_evaluation_smc", "example set input test documents as BoW", "example set topic-word distributions",
					c[0], params);
			assertEquals(Double.parseDouble(c[1]), java.util.Arrays.stream(v).average().getAsDouble(), Double.parseDouble(c[2]));
		}
	}

	@Test
	public void supervisedScoresDocumentsAtTheTimesTheirTopicsFavourAbove() throws Exception {
		// The evaluator also scores each document's time label under a Gompertz density whose
		// parameters per topic come from pi.
		String params = "<parameter key='supervised' value='true'/><parameter key='label distribution' value='Gompertz'/>";
		// alpha and beta per topic: topic 0 at 2 and 1.5, topic 1 at 8 and 1.2.
		String pi = "Topic,alpha,beta\n0,2,1.5\n1,8,1.2\n";
		// The folder with its topics and pi files serves all three runs; only test.csv is
		// rewritten in the loop.
		ProcessRun run = new ProcessRun(tmp.newFolder()).file("topics.csv", TOPICS).file("pi.csv", pi);
		String header = "time:real:label," + WORDS;
		// topic 1 has little mass before time 1; a one-token document (dropped) comes first
		double[][] r = new double[3][];
		// Set 0 puts the topic-0 document at time 1 and the topic-1 document at time 2, set 1
		// swaps the times, and set 2 is set 0 behind a time-1 document of a single trade token.
		String[] tests = { header + "1,2,1,1,0,0,0\n2,0,0,0,1,2,1\n", header + "2,2,1,1,0,0,0\n1,0,0,0,1,2,1\n",
				header + "1,0,0,0,0,0,1\n1,2,1,1,0,0,0\n2,0,0,0,1,2,1\n" };
		for (int i = 0; i < 3; i++) {
			run.file("test.csv", tests[i]).run("<input id='t' file='test.csv'/><input id='w' file='topics.csv'/>"
					+ "<input id='p' file='pi.csv'/><operator id='e' key='lda_evaluation_smc'>" + SEEDED + params + "</operator>"
					+ "<connect from='t' to='e.example set input test documents as BoW'/>"
					+ "<connect from='w' to='e.example set topic-word distributions'/>"
					+ "<connect from='p' to='e.example set of topic parameters for label distribution'/>");
			r[i] = column(run.set("e.output neg log likelihoods"), "negloglikelihood");
		}
		// Moving the first document from time 1 to time 2 must cost it more than 1 in score.
		assertTrue(r[0][0] > r[1][0] + 1);
		// The time term brings the score below the unsupervised one for the same words.
		assertTrue(r[0][0] < smc(TOPICAL, "")[0]);
		// The one-token document leaves no row, so set 2 gives exactly set 0's two values.
		assertArrayEquals(r[0], r[2], 1e-9);
	}

	/**
	 * The fold-in evaluator with 1000 iterations, one test and two topics; its ports are named
	 * differently from the SMC evaluator's.
	 */
	double[] foldIn(String test) throws Exception {
		return scores("lda_fold_in", "example set input", "example set words", test,
				"<parameter key='iterations' value='1000'/><parameter key='tests' value='1'/><parameter key='number_of_topics' value='2'/>");
	}

	@Test
	public void importanceSamplingComesCloseToTheExactLikelihood() throws Exception {
		// exact log p over all topic assignments: -11.669 and -16.315
		assertEquals(-11.669, foldIn(TOPICAL)[0], 0.3);
		assertEquals(-16.315, foldIn(SHUFFLED)[0], 0.3);
	}

	/**
	 * The latent-space evaluator, taking the test word vectors and the topic table as word
	 * factors, with the SEEDED parameters.
	 */
	double[] lsa(String test) throws Exception {
		return scores("lsa_evaluation", "example set test set input as word-vectors",
				"example set of words represented as factors (for instance singular vectors)", test, SEEDED);
	}

	@Test
	public void latentSpaceScoresTextAsItsWordCounts() throws Exception {
		double[] counts = lsa(TOPICAL);
		// The topical first document must outscore the shuffled one by more than 5.
		assertTrue(counts[0] > lsa(SHUFFLED)[0] + 5);
		// The words come as text with every count zero; cat dog cat pet makes cat 2, dog 1, pet 1,
		// the counts of TOPICAL's first document.
		String texts = "text:string," + WORDS + "cat dog cat pet,0,0,0,0,0,0\nmarket stock trade market,0,0,0,0,0,0\n";
		// So the text must score within 0.01 of those counts.
		assertEquals(counts[0], lsa(texts)[0], 0.01);
	}

	@Test
	public void variationalLdaSeparatesTheTopicsAndWritesDfrFiles() throws Exception {
		File dfr = tmp.newFolder("dfr");
		// Three documents mostly of cat, dog and pet, then three of stock, market and trade.
		ProcessRun run = new ProcessRun(tmp.newFolder()).file("train.csv",
				WORDS + "3,2,4,0,0,0\n2,3,3,0,1,0\n4,2,3,0,0,0\n0,0,0,3,4,2\n0,1,0,4,3,3\n0,0,0,2,3,4\n");
		run.run("<input id='t' file='train.csv'/><operator id='lda' key='lda_var_inf'><parameter key='iterations' value='20'/>"
				+ "<parameter key='number_of_topics' value='2'/><parameter key='path' value='" + dfr + "'/>"
				+ "<parameter key='use_local_random_seed' value='true'/></operator>"
				+ "<connect from='t' to='lda.example set of documents as Bag-of-Words vectors with term occurrences'/>");
		// Topic holds one value per document and per word; reading it from both outputs lets rows
		// be matched by position.
		double[] docTopic = column(run.set("lda.example set of topic distributions for the documents"), "Topic");
		double[] wordTopic = column(run.set("lda.example set of word distributions for the topics"), "Topic");
		// Documents 0 to 2 must share one Topic value and 3 to 5 hold 1 minus it, so the groups
		// get different topics; word i (cat to trade) must equal document i, tying each word group
		// to its document group.
		for (int i = 0; i < 6; i++) {
			assertEquals(i < 3 ? docTopic[0] : 1 - docTopic[0], docTopic[i], 0);
			assertEquals(docTopic[i], wordTopic[i], 0);
		}
		// The files the operator must leave in the folder given as its path parameter.
		for (String f : new String[] { "dt.json", "dt.json.zip", "tw.json", "tw.json.zip", "topWords.txt" }) {
			assertTrue(f, new File(dfr, f).isFile());
		}
	}

	@Test
	public void palmettoScoresTheCoherentTopicAboveTheMixedOne() throws Exception {
		String corpus = "text:string\nmy cat and my dog sleep all day like every pet does\nthe pet shop sells food for a cat or a dog\n"
				+ "a dog is a loyal pet\nthe cat chased the dog around the pet bed\nstock prices fell as the market feared a trade war\n"
				+ "the market closed higher on trade news\na stock market rally followed the trade deal\n";
		// Topic_0's top three words are cat, dog and pet; Topic_1's are trade, cat and market,
		// mixing both themes.
		String topics = "Word:string,Topic_0,Topic_1\ncat,0.3,0.3\ndog,0.3,0.02\npet,0.3,0.02\nstock,0.03,0.02\nmarket,0.03,0.3\n"
				+ "trade,0.04,0.34\n";
		// Only a path: the index operator writes here and the evaluator reads from the same path.
		File index = new File(tmp.getRoot(), "index");
		ProcessRun run = new ProcessRun(tmp.newFolder()).file("corpus.csv", corpus).file("topics.csv", topics);
		for (String method : new String[] { "UCI", "UMass", "NPMI", "Overlap" }) {
			// i and e share no port, only the index path, and i is listed before e; each method
			// builds the index again at that path.
			run.run("<input id='c' file='corpus.csv'/><input id='w' file='topics.csv'/><operator id='i' key='palmetto_lucene_index'>"
					+ "<parameter key='path' value='" + index + "'/></operator><operator id='e' key='lda_evaluation_palmetto'>"
					+ "<parameter key='number of top words' value='3'/><parameter key='path to index' value='" + index + "'/>"
					+ "<parameter key='method' value='" + method + "'/></operator>"
					+ "<connect from='c' to='i.example set'/><connect from='w' to='e.example set topic-word distributions'/>");
			// The corpus passes through the index operator with all seven texts.
			assertEquals(7, run.set("i.example set").size());
			double[] c = column(run.set("e.output neg log likelihoods"), "coherence");
			assertEquals(2, c.length);
			// Overlap gives exactly 0 for the coherent topic and 1/3 for the mixed one; the other
			// methods only need the coherent topic ahead by more than 0.5.
			if (method.equals("Overlap")) {
				assertArrayEquals(new double[] { 0, 1 / 3. }, c, 1e-9);
			} else {
				assertTrue(method, c[0] > c[1] + 0.5);
			}
		}
		// Beside the index, a file at the index path plus .histogram must exist.
		assertTrue(new File(index.getPath() + ".histogram").isFile());
	}

	@Test
	public void palmettoOverlapTakesEveryWordWhenTheTableHasFewerThanTheTopWords() throws Exception {
		// 6 words, 10 top words by default
		ProcessRun run = new ProcessRun(tmp.newFolder()).file("topics.csv", TOPICS);
		// No number of top words is set, so all six words of TOPICS are taken and Overlap yields 0
		// and 1.
		run.run("<input id='w' file='topics.csv'/><operator id='e' key='lda_evaluation_palmetto'>"
				+ "<parameter key='method' value='Overlap'/></operator><connect from='w' to='e.example set topic-word distributions'/>");
		assertArrayEquals(new double[] { 0, 1 }, column(run.set("e.output neg log likelihoods"), "coherence"), 1e-9);
	}
}
