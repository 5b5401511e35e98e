/*
 * Runs lda_python and factor_models_matlab, both pointed at the buildCorpusAndOnlineLDA.py script
 * under src/main/python, on small tables of pet and market documents, and checks that the topic
 * assignments split the two kinds. operator builds the operator XML with two topics, 30
 * iterations, seed 1, and the temporary folder as both data and output path. separates compares
 * the Topic column of the chosen rows.
 */
package com.solrevex.kobra.topicmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;

/** LDAPythonOperator and FactorModelsMatlabOperator with the shipped script, on pet and market documents. */
public class PythonTopicModelsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String IN = "example set of documents as Bag-of-Words vectors with term occurrences";

	static final String WORDS = "cat,dog,pet,stock,market,trade\n";

	private String operator(String key, String more) {
		// data_path gets the folder without a trailing slash, and path gets it with one.
		String dir = tmp.getRoot().getPath();
		return "<operator id='m' key='" + key + "'>" + p("number_of_topics", "2") + p("iterations", "30")
				+ p("use_local_random_seed", "true") + p("local_random_seed", "1") + p("data_path", dir) + p("path", dir + "/")
				+ p("script", new File("src/main/python/buildCorpusAndOnlineLDA.py").getAbsolutePath()) + more + "</operator>";
	}

	private static String p(String key, String value) {
		return "<parameter key='" + key + "' value='" + value + "'/>";
	}

	/**
	 * Reads the Topic column, the top topic of a document row or a word row.
	 */
	private static double topic(ExampleSet set, int row) {
		return set.getExample(row).getValue(set.getAttributes().get("Topic"));
	}

	/** Rows of the same kind share a topic, the two kinds differ. */
	private static void separates(ExampleSet set, int[] pets, int[] markets) {
		for (int i : pets) {
			// Exact equality: every listed row must carry the same topic as the first row of its
			// kind.
			assertEquals(topic(set, pets[0]), topic(set, i), 0);
		}
		for (int i : markets) {
			assertEquals(topic(set, markets[0]), topic(set, i), 0);
		}
		// The two kinds must differ, so a run that puts everything into one topic fails.
		assertNotEquals(topic(set, pets[0]), topic(set, markets[0]), 0);
	}

	@Test
	public void ldaPythonGivesWordAndDocumentTopics() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot())
				.file("words.csv", WORDS + "3,2,4,0,0,0\n2,3,3,0,1,0\n4,2,3,0,0,0\n0,0,0,3,4,2\n0,1,0,4,3,3\n0,0,0,2,3,4\n")
				.run("<input id='w' file='words.csv'/>" + operator("lda_python", "") + "<connect from='w' to='m." + IN + "'/>");
		ExampleSet docs = run.set("m.example set of topic distributions for the documents");
		ExampleSet words = run.set("m.example set of word distributions for the topics");
		assertEquals(6, docs.size());
		separates(docs, new int[] { 0, 1, 2 }, new int[] { 3, 4, 5 });
		// The word table starts with cat, whose Word_id is 1.
		assertTrue(run.csv("m.example set of word distributions for the topics").startsWith("Word,Word_id,Topic,Topic_0,Topic_1\ncat,1,"));
		// the script's vocabulary is sorted: cat dog market pet stock trade
		separates(words, new int[] { 0, 1, 3 }, new int[] { 2, 4, 5 });
		// Pet document 0 and the word cat (row 0) must share a topic.
		assertEquals(topic(docs, 0), topic(words, 0), 0);
		assertTrue(new File(tmp.getRoot(), "dt.json").length() > 0);
	}

	@Test
	public void supervisedLdaPythonPredictsTheTestDocuments() throws Exception {
		// The about column labels the training rows pets or markets; the test rows are one market
		// document and then one pet document, in that order.
		ProcessRun run = new ProcessRun(tmp.getRoot())
				.file("train.csv", "about::label," + WORDS + "pets,3,2,4,0,0,0\npets,2,3,3,0,1,0\nmarkets,0,0,0,3,4,2\nmarkets,0,1,0,4,3,3\n")
				.file("test.csv", WORDS + "0,0,0,2,3,4\n4,2,3,0,0,0\n")
				.run("<input id='w' file='train.csv'/><input id='t' file='test.csv'/>"
						+ operator("lda_python", p("supervised", "true") + p("dfr", "false"))
						+ "<connect from='w' to='m." + IN + "'/><connect from='t' to='m." + IN + " for test'/>");
		// the label's values as the script sees them: pets 0, markets 1
		assertEquals("Prediction\n1\n0\n", run.csv("m.example set of predictions for the test documents"));
		// Six rows: four training documents plus two test documents.
		assertEquals(6, run.set("m.example set of topic distributions for the documents").size());
	}

	@Test
	public void factorModelsReadWordsByTheirColumn() throws Exception {
		// the empty third document and the zero cells: word ids are column positions, one line a cell
		ProcessRun run = new ProcessRun(tmp.getRoot())
				.file("words.csv", WORDS + "3,2,4,0,0,0\n2,3,3,0,1,0\n0,0,0,0,0,0\n4,2,3,0,0,0\n0,0,0,3,4,2\n0,1,0,4,3,3\n0,0,0,2,3,4\n")
				.run("<input id='w' file='words.csv'/>" + operator("factor_models_matlab", p("dfr", "false"))
						+ "<connect from='w' to='m." + IN + "'/>");
		ExampleSet docs = run.set("m.example set of topic distributions for the documents");
		ExampleSet words = run.set("m.example set of word distributions for the topics");
		// All seven rows appear, the empty document included.
		assertEquals(7, docs.size());
		separates(docs, new int[] { 0, 1, 3 }, new int[] { 4, 5, 6 });
		assertEquals(6, words.size());
		// Word holds the column position, so row 5 (trade) shows 5.
		assertEquals("5", words.getExample(5).getValueAsString(words.getAttributes().get("Word")));
		// Rows 0 to 2 are the pet columns, and rows 3 to 5 the market ones.
		separates(words, new int[] { 0, 1, 2 }, new int[] { 3, 4, 5 });
	}
}
