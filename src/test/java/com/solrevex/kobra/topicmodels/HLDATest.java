/*
 * Runs the hlda operator through ProcessRun on eight bag-of-words documents over an eight-word
 * vocabulary, the first four weighted toward pet words and the last four toward market words, and
 * checks the tables and files the run leaves behind. Each test calls run with its own parameters
 * and extra process XML, then reads the outputs by port name from the returned run. The static
 * helpers pick out the Topic_ columns of a table and sum their values, so the tests can check that
 * document and topic distributions are normalised.
 */
package com.solrevex.kobra.topicmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;

public class HLDATest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Header row of the document table; the ROWS cells follow this column order.
	 */
	static final String WORDS = "cat,dog,pet,food,stock,market,trade,price\n";
	static final String[] ROWS = { "3,2,4,1,0,0,0,1", "2,3,3,2,0,1,0,0", "4,2,3,1,0,0,0,1", "2,4,2,2,1,0,0,0",
			"0,0,0,1,3,4,2,2", "0,1,0,0,4,3,3,2", "0,0,0,1,2,3,4,3", "1,0,0,0,3,2,3,4" };
	static final String IN = "hlda.example set of documents as Bag-of-Words vectors with term occurrences";

	/** Runs hlda on the eight documents (with a time label column when timed) and the extra xml. */
	ProcessRun run(boolean timed, String params, String extra) throws Exception {
		// With timed set, a time:real:label column comes first and each row gets its 1-based index
		// as its time, so row 0 becomes 1,3,2,4,1,0,0,0,1.
		StringBuilder csv = new StringBuilder((timed ? "time:real:label," : "") + WORDS);
		for (int i = 0; i < ROWS.length; i++) {
			csv.append(timed ? (i + 1) + "," : "").append(ROWS[i]).append('\n');
		}
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("docs.csv", csv.toString());
		// Every run uses five iterations and a local seed. The path ends in a slash so the files
		// the operator writes, such as tree.txt and t1times.txt, land in the temporary folder
		// where the tests look for them.
		return run.run("<input id='d' file='docs.csv'/><operator id='hlda' key='hlda'>"
				+ "<parameter key='iterations' value='5'/><parameter key='use_local_random_seed' value='true'/>"
				+ "<parameter key='path' value='" + tmp.getRoot() + "/'/>" + params + "</operator>"
				+ "<connect from='d' to='" + IN + "'/>" + extra);
	}

	/**
	 * Keeps the attributes whose names start with Topic_, in attribute order, so columns such as
	 * Prediction or Label never enter the sums.
	 */
	static List<Attribute> topics(ExampleSet set) {
		List<Attribute> res = new ArrayList<Attribute>();
		for (Attribute a : set.getAttributes()) {
			if (a.getName().startsWith("Topic_")) {
				res.add(a);
			}
		}
		return res;
	}

	/**
	 * Adds every value of the given columns over every given row: a one-row list gives a
	 * document's total, and a one-column list gives a topic's total over all rows.
	 */
	static double total(Iterable<Example> rows, List<Attribute> columns) {
		double sum = 0;
		for (Example e : rows) {
			for (Attribute a : columns) {
				sum += e.getValue(a);
			}
		}
		return sum;
	}

	static void assertRowsSumToOne(ExampleSet set) {
		for (Example e : set) {
			// Each document's topic shares must add up to 1 within 1e-9.
			assertEquals(1, total(Collections.singletonList(e), topics(set)), 1e-9);
		}
	}

	/** Test documents follow the training documents: the first pet document takes in no market test document. */
	@Test
	public void testDocumentsLeaveTheTrainingDocumentsAlone() throws Exception {
		// The test table holds a market document (ROWS[4]) and then a pet one (ROWS[0]).
		Files.write(new File(tmp.getRoot(), "test.csv").toPath(), (WORDS + ROWS[4] + "\n" + ROWS[0] + "\n").getBytes("UTF-8"));
		ExampleSet docs = run(false, "<parameter key='levels' value='2'/><parameter key='gamma' value='1'/>", "<input id='t' file='test.csv'/>"
				+ "<connect from='t' to='" + IN + " to be classified. (optional)'/>").set("hlda.example set of topic distributions for the documents");
		// The topic table still has only the eight training rows.
		assertEquals(ROWS.length, docs.size());
		double max = 0;
		for (Attribute a : topics(docs)) {
			max = Math.max(max, docs.getExample(0).getValue(a));
		}
		// Training document 0 must keep more than 0.8 of its weight on a single topic.
		assertTrue(max > .8);
	}

	@Test
	public void tablesOverTheTopicsOfThePrunedTree() throws Exception {
		ProcessRun run = run(false, "<parameter key='levels' value='3'/><parameter key='prune_level' value='2'/>"
				+ "<parameter key='gamma' value='2'/>", "");
		ExampleSet docs = run.set("hlda.example set of topic distributions for the documents");
		ExampleSet words = run.set("hlda.example set of word distributions for the topics");
		String tree = new String(Files.readAllBytes(new File(tmp.getRoot(), "tree.txt").toPath()), "UTF-8");
		// one topic for each node above the prune level; a leaf shows the topic of its parent
		int above = 0, maxTopic = 0;
		// Lines not indented by four spaces count as nodes above the prune level. The topic number
		// is parsed from the text after "topic: ", which is seven characters long.
		for (String line : tree.split("\n")) {
			above += line.startsWith("    ") ? 0 : 1;
			maxTopic = Math.max(maxTopic, Integer.parseInt(line.substring(line.indexOf("topic: ") + 7)));
		}
		assertEquals(above, topics(docs).size());
		// The largest topic number in the tree must equal the count of unindented lines, so three
		// such lines mean topics numbered up to 3.
		assertEquals(above, maxTopic);
		assertEquals(8, docs.size());
		assertRowsSumToOne(docs);
		// One row per vocabulary word, and each topic column must sum to 1 over the words.
		assertEquals(8, words.size());
		for (Attribute t : topics(words)) {
			assertEquals(1, total(words, Collections.singletonList(t)), 1e-9);
		}
	}

	@Test
	public void gompertzGivesParametersForEachTreeTopicAndPredictions() throws Exception {
		// timed is true, so the times reach the Gompertz fit through the label column.
		ProcessRun run = run(true, "<parameter key='levels' value='3'/><parameter key='prune_level' value='2'/>"
				+ "<parameter key='supervised' value='true'/><parameter key='label distribution' value='Gompertz'/>", "");
		ExampleSet docs = run.set("hlda.example set of topic distributions for the documents");
		ExampleSet pi = run.set("hlda.example set of estimited Beta parameters, if labels are Beta distributed");
		// The Beta parameter table has one row for each topic column of the document table.
		assertEquals(topics(docs).size(), pi.size());
		assertNotNull(docs.getAttributes().get("Prediction"));
		assertRowsSumToOne(docs);
		assertTrue(new File(tmp.getRoot(), "t1times.txt").exists());
	}

	@Test
	public void betaAndGaussianChoicesRunTheirSamplers() throws Exception {
		// Beta from the label column: its predictions come from SamplersDTLDA
		ExampleSet docs = run(true, "<parameter key='supervised' value='true'/><parameter key='label distribution' value='Beta'/>", "")
				.set("hlda.example set of topic distributions for the documents");
		assertNotNull(docs.getAttributes().get("Prediction"));
		// Gaussian from the labels port: SamplersSLDA on fewer documents than its default start_test,
		// and no Beta parameters
		new ProcessRun(tmp.getRoot()).file("dates.csv", "date\n1\n2\n3\n4\n5\n6\n7\n8\n");
		// dates.csv sits in the same temporary folder, so this run can read it and feed its date
		// column through the deprecated labels port instead of a label column.
		ProcessRun run = run(false, "<parameter key='supervised' value='true'/>", "<input id='t' file='dates.csv'/>"
				+ "<connect from='t' to='hlda.example set containing labels for each document (deprecated)'/>");
		assertEquals(8, run.set("hlda.example set of topic distributions for the documents").size());
		assertEquals(null, run.results.get("hlda.example set of estimited Beta parameters, if labels are Beta distributed"));
	}

	@Test
	public void groupTableCountsTheTreeTopicsOfEachGroup() throws Exception {
		// One group per document in row order: four pets, then four news, matching the pet and
		// market halves of ROWS.
		new ProcessRun(tmp.getRoot()).file("groups.csv", "journal\npets\npets\npets\npets\nnews\nnews\nnews\nnews\n");
		ProcessRun run = run(false, "<parameter key='levels' value='2'/><parameter key='group' value='journal'/>",
				"<input id='g' file='groups.csv'/><connect from='g' to='hlda.example set of groups for each document (optional)'/>");
		ExampleSet groups = run.set("hlda.example set of counts of topics assigned to groups");
		ExampleSet docs = run.set("hlda.example set of topic distributions for the documents");
		assertEquals(2, groups.size());
		// every token counts: a document's tokens on topic k are share*(length+2*alpha)-alpha when on its path
		List<Attribute> topics = topics(docs);
		// For each group, the topic token counts are rebuilt from the document shares and divided
		// by the group's total tokens, and the group table must match within 1e-9.
		for (int g = 0; g < 2; g++) {
			double[] counts = new double[topics.size()];
			double total = 0;
			for (int d = 4 * g; d < 4 * g + 4; d++) {
				int length = 0;
				for (String c : ROWS[d].split(",")) {
					length += Integer.parseInt(c);
				}
				total += length;
				for (int k = 0; k < topics.size(); k++) {
					double share = docs.getExample(d).getValue(topics.get(k));
					// Topics off a document's path have share 0 and add nothing. The constants
					// imply an alpha of 0.25: ROWS[0] has 11 tokens, so a share of 0.5 gives
					// 0.5*11.5-0.25 = 5.5 tokens.
					counts[k] += share > 0 ? share * (length + 0.5) - 0.25 : 0;
				}
			}
			for (int k = 0; k < topics.size(); k++) {
				assertEquals(counts[k] / total, groups.getExample(g).getValue(topics(groups).get(k)), 1e-9);
			}
		}
	}

	@Test
	public void groupTableOfAFlatSamplerCountsTheTokensOfEachDocument() throws Exception {
		new ProcessRun(tmp.getRoot()).file("groups.csv", "journal\npets\npets\npets\npets\nnews\nnews\nnews\nnews\n");
		ProcessRun run = run(false, "<parameter key='iterations' value='100'/><parameter key='supervised' value='true'/>"
				+ "<parameter key='label distribution' value='Beta'/><parameter key='group' value='journal'/>",
				"<input id='g' file='groups.csv'/><connect from='g' to='hlda.example set of groups for each document (optional)'/>");
		ExampleSet groups = run.set("hlda.example set of counts of topics assigned to groups");
		ExampleSet docs = run.set("hlda.example set of topic distributions for the documents");
		// the group's share of a topic is near the token-weighted share of its documents
		for (int g = 0; g < 2; g++) {
			for (int k = 0; k < topics(docs).size(); k++) {
				double tokens = 0, total = 0;
				for (int d = 4 * g; d < 4 * g + 4; d++) {
					for (String c : ROWS[d].split(",")) {
						// Each word count of a document is weighted by that document's share of
						// topic k, which gives the token-weighted share over the group's four
						// documents.
						tokens += Integer.parseInt(c) * docs.getExample(d).getValue(topics(docs).get(k));
						total += Integer.parseInt(c);
					}
				}
				// This check allows 0.15 either way, unlike the exact match required in the tree
				// test above.
				assertEquals(tokens / total, groups.getExample(g).getValue(topics(groups).get(k)), 0.15);
			}
		}
	}
}
