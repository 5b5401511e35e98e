/*
 * Runs the topic model operators geo_time_lda, mallet_lda and dmr_lda on LDAOperatorTest's WORDS
 * table, four pet documents followed by four market documents, and uses assertSeparates to check
 * that the two halves fall to different topics. Side inputs give each document a place and a date,
 * a group from GROUPS, or document features. Group counts must put each group wholly in its own
 * topic, and the geo means must sit near each half's places. The last test writes a sparse count
 * file and a vocabulary into a folder, runs LDA's main in a separate JVM there and checks the
 * topic rows it writes to beta.
 */
package com.solrevex.kobra.topicmodels;

import static com.solrevex.kobra.topicmodels.LDAOperatorTest.WORDS;
import static com.solrevex.kobra.topicmodels.LDAOperatorTest.assertSeparates;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;
import com.solrevex.operator.UserError;

public class TopicModelJobsTest {

	/**
	 * Rows line up with WORDS: the four pet documents are home, the four market documents city.
	 */
	static final String GROUPS = "g\nhome\nhome\nhome\nhome\ncity\ncity\ncity\ncity\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static double value(ExampleSet set, int row, String attribute) {
		return set.getExample(row).getValue(set.getAttributes().get(attribute));
	}

	/** Each group's documents fall wholly to one topic, a different one for each group. */
	static void assertGroups(ExampleSet groups) {
		// One row per group, in the order home, city.
		assertEquals(2, groups.size());
		// A group's Topic_1 and Topic_2 values sum to 1 here, so a maximum of 1 means all of its
		// documents fell to one topic.
		for (Example e : groups)
			assertEquals(1, Math.max(e.getValue(groups.getAttributes().get("Topic_1")),
					e.getValue(groups.getAttributes().get("Topic_2"))), 0);
		// Home (1, 0) and city (0, 1) give a Topic_1 sum of 1; both groups in one topic would give
		// 2 or 0.
		assertEquals(1, value(groups, 0, "Topic_1") + value(groups, 1, "Topic_1"), 0);
	}

	@Test
	public void geoTimeLdaFitsTopicMeansToTheDocumentPlaces() throws Exception {
		// The first four places lie near (1, 1) and the last four near (5, 5), with dates rising
		// from 0.1 to 0.85.
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv", WORDS).file("places.csv",
				"x,y,date:real:date\n1.0,1.2,0.1\n1.4,0.8,0.15\n0.7,0.9,0.2\n1.2,1.5,0.25\n5.1,4.8,0.7\n4.6,5.3,0.75\n5.4,5.6,0.8\n4.9,4.5,0.85\n");
		run.run("<input id='w' file='words.csv'/><input id='p' file='places.csv'/><operator id='geo' key='geo_time_lda'>"
				+ "<parameter key='iterations' value='20'/><parameter key='number_of_topics' value='2'/>"
				+ "<parameter key='dfr' value='false'/><parameter key='use_local_random_seed' value='true'/>"
				+ "<parameter key='local_random_seed' value='7'/></operator>"
				+ "<connect from='w' to='geo.example set of documents as Bag-of-Words vectors with term occurrences'/>"
				+ "<connect from='p' to='geo.example set containing labels for each document (deprecated)'/>");
		ExampleSet docs = run.set("geo.example set of topic distributions for the documents");
		assertSeparates(docs);
		// One row per topic, holding mean1 and mean2 of its places.
		ExampleSet means = run.set("geo.example set of estimited means in the geo locations based topics");
		// the topic of the pet documents sits near (1,1), the other near (5,5)
		int pets = LDAOperatorTest.top(docs, 0);
		assertEquals(1, value(means, pets, "mean1"), 0.5);
		assertEquals(1, value(means, pets, "mean2"), 0.5);
		assertEquals(5, value(means, 1 - pets, "mean1"), 0.5);
		assertEquals(5, value(means, 1 - pets, "mean2"), 0.5);
		// Two covariance rows per topic, so 2 topics give 4 rows.
		assertEquals(4, run.set("geo.example set of estimited covariances in the geo locations based topics").size());
	}

	/** More topics than the places fill: a topic's few or alike places cannot carry a two-part mixture fit. */
	@Test
	public void geoTimeLdaRunsWithTopicsOfFewPlaces() throws Exception {
		// Runs with 3 topics and then 6; the next step, 9, ends the loop.
		for (int topics = 3; topics <= 6; topics += 3) {
			// Each pass builds a new ProcessRun on the same temporary root and writes both files
			// again.
			ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv", WORDS).file("places.csv",
					"x,y,date:real:date\n1.0,1.2,0.1\n1.4,0.8,0.15\n0.7,0.9,0.2\n1.2,1.5,0.25\n5.1,4.8,0.7\n4.6,5.3,0.75\n5.4,5.6,0.8\n4.9,4.5,0.85\n");
			run.run("<input id='w' file='words.csv'/><input id='p' file='places.csv'/><operator id='geo' key='geo_time_lda'>"
					+ "<parameter key='iterations' value='20'/><parameter key='number_of_topics' value='" + topics + "'/>"
					+ "<parameter key='dfr' value='false'/><parameter key='use_local_random_seed' value='true'/>"
					+ "<parameter key='local_random_seed' value='7'/></operator>"
					+ "<connect from='w' to='geo.example set of documents as Bag-of-Words vectors with term occurrences'/>"
					+ "<connect from='p' to='geo.example set containing labels for each document (deprecated)'/>");
			assertEquals(8, run.set("geo.example set of topic distributions for the documents").size());
			// Here too two covariance rows per topic: 6 for 3 topics, 12 for 6.
			assertEquals(2 * topics, run.set("geo.example set of estimited covariances in the geo locations based topics").size());
		}
	}

	@Test
	public void malletLdaCountsTopicsPerGroup() throws Exception {
		// a text column in the role text, as the bag-of-words operators leave it
		String csv = LDAOperatorTest.withColumn("text:string:text", "a cat", "a dog", "a pet", "fur", "stocks", "a market",
				"trade", "prices");
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv", csv).file("groups.csv", GROUPS);
		// The group parameter names the column g of the group input.
		run.run("<input id='w' file='words.csv'/><input id='g' file='groups.csv'/><operator id='m' key='mallet_lda'>"
				+ "<parameter key='iterations' value='50'/><parameter key='number_of_topics' value='2'/>"
				+ "<parameter key='group' value='g'/></operator>"
				+ "<connect from='w' to='m.example set input'/><connect from='g' to='m.example set input group'/>");
		assertSeparates(run.set("m.example set docs"));
		assertSeparates(run.set("m.example set words"));
		assertGroups(run.set("m.example set groups"));
	}

	@Test
	public void dmrLdaFitsFeatureWeights() throws Exception {
		// Every document gets a bias of 1, and home is 1 for the four pet documents only.
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv", WORDS).file("groups.csv", GROUPS)
				.file("features.csv", "bias,home\n1,1\n1,1\n1,1\n1,1\n1,0\n1,0\n1,0\n1,0\n");
		run.run("<input id='w' file='words.csv'/><input id='f' file='features.csv'/><input id='g' file='groups.csv'/>"
				+ "<operator id='dmr' key='dmr_lda'><parameter key='iterations' value='101'/>"
				+ "<parameter key='number_of_topics' value='2'/><parameter key='dfr' value='false'/>"
				+ "<parameter key='group' value='g'/><parameter key='use_local_random_seed' value='true'/>"
				+ "<parameter key='local_random_seed' value='7'/></operator>"
				+ "<connect from='w' to='dmr.example set of documents as Bag-of-Words vectors with term occurrences'/>"
				+ "<connect from='f' to='dmr.example set containing document features'/>"
				+ "<connect from='g' to='dmr.example set of groups for each document (optional)'/>");
		assertSeparates(run.set("dmr.example set of topic distributions for the documents"));
		assertSeparates(run.set("dmr.example set of word distributions for the topics"));
		assertGroups(run.set("dmr.example set of counts of topics assigned to groups"));
	}

	/**
	 * The run must fail with UserError when the document features input is left unconnected.
	 */
	@Test(expected = UserError.class)
	public void dmrLdaAsksForItsDocumentFeatures() throws Exception {
		new ProcessRun(tmp.getRoot()).file("words.csv", WORDS).run("<input id='w' file='words.csv'/><operator id='dmr' key='dmr_lda'>"
				+ "<parameter key='dfr' value='false'/></operator>"
				+ "<connect from='w' to='dmr.example set of documents as Bag-of-Words vectors with term occurrences'/>");
	}

	/** The README's command: variational EM on ap.dat and vocab.txt in the working folder writes beta. */
	@Test
	public void variationalLdaWritesBeta() throws Exception {
		File dir = tmp.newFolder("ldac");
		String[] lines = WORDS.split("\n");
		StringBuilder ap = new StringBuilder();
		// Each line of ap.dat holds the number of nonzero terms, then index:count pairs; the first
		// document, 3,2,2,1,1,0,…, becomes "5 0:3 1:2 2:2 3:1 4:1".
		for (int d = 1; d < lines.length; d++) {
			String[] counts = lines[d].split(",");
			StringBuilder pairs = new StringBuilder();
			int n = 0;
			for (int w = 0; w < counts.length; w++)
				if (!counts[w].equals("0")) {
					pairs.append(' ').append(w).append(':').append(counts[w]);
					n++;
				}
			ap.append(n).append(pairs).append('\n');
		}
		Files.write(new File(dir, "ap.dat").toPath(), ap.toString().getBytes());
		// The vocabulary lists the header words one per line in column order, so line w names term
		// index w.
		Files.write(new File(dir, "vocab.txt").toPath(), lines[0].replace(',', '\n').getBytes());
		// The child JVM uses the same java.home and class path, starts in dir so it finds ap.dat
		// and vocab.txt, and writes its output and errors to log.txt.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), LDA.class.getName()).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "log.txt")).start();
		// waitFor blocks until the child ends; an exit code other than 0 fails the test.
		assertEquals(0, p.waitFor());
		List<String> beta = Files.readAllLines(new File(dir, "beta").toPath());
		assertEquals(4, beta.size());
		// some topic holds the pet words, another the market words: log p(w|z) far apart
		boolean pets = false, markets = false;
		for (String line : beta) {
			String[] v = line.trim().split(" ");
			// One value per vocabulary word, 12 in all.
			assertEquals(12, v.length);
			// Starting far below any log value lets the first word set each maximum.
			double pet = -1e9, market = -1e9;
			// Words 0–5 are the pet words and 6–11 the market words of the WORDS header.
			for (int w = 0; w < 12; w++)
				if (w < 6)
					pet = Math.max(pet, Double.parseDouble(v[w]));
				else
					market = Math.max(market, Double.parseDouble(v[w]));
			// A topic counts as the pet topic when its best pet word beats its best market word by
			// more than 5 in log terms, and the market topic likewise.
			pets |= pet > market + 5;
			markets |= market > pet + 5;
		}
		assertTrue(pets && markets);
	}
}
