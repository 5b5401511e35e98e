package com.solrevex.kobra.topicmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;

public class LDAOperatorTest {

	/** Eight short documents: four about pets, four about markets. */
	static final String WORDS = "cat,dog,pet,fur,vet,leash,stock,market,trade,price,bank,share\n"
			+ "3,2,2,1,1,0,0,0,0,0,0,0\n2,3,1,1,0,1,0,0,0,0,0,0\n1,2,3,0,1,1,0,0,0,0,0,0\n2,1,2,2,0,1,0,0,0,0,0,0\n"
			+ "0,0,0,0,0,0,3,2,2,1,1,0\n0,0,0,0,0,0,2,3,1,1,0,1\n0,0,0,0,0,0,1,2,3,0,1,1\n0,0,0,0,0,0,2,1,2,2,1,0\n";

	static final String IN = "lda.example set of documents as Bag-of-Words vectors with term occurrences";

	static final String DOCS = "lda.example set of topic distributions for the documents";

	static final String PI = "lda.example set of estimited Beta parameters, if labels are Beta distributed";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String lda(String params) {
		return "<operator id='lda' key='lda'><parameter key='number_of_topics' value='2'/>"
				+ "<parameter key='use_local_random_seed' value='true'/><parameter key='local_random_seed' value='7'/>"
				+ params + "</operator><connect from='w' to='" + IN + "'/>";
	}

	/** WORDS with one more column. */
	static String withColumn(String header, String... cells) {
		String[] lines = WORDS.split("\n");
		StringBuilder csv = new StringBuilder(lines[0] + "," + header + "\n");
		for (int i = 1; i < lines.length; i++)
			csv.append(lines[i]).append(',').append(cells[i - 1]).append('\n');
		return csv.toString();
	}

	/** The top topic of each document in a topic table (columns Topic_0..). */
	static int top(ExampleSet set, int row) {
		Attribute a0 = set.getAttributes().get("Topic_0"), a1 = set.getAttributes().get("Topic_1");
		return set.getExample(row).getValue(a0) > set.getExample(row).getValue(a1) ? 0 : 1;
	}

	/** The first half of the rows (pet documents or words) in one topic, the rest in the other. */
	static void assertSeparates(ExampleSet set) {
		int half = set.size() / 2;
		for (int i = 0; i < set.size(); i++)
			assertEquals(top(set, i < half ? 0 : half), top(set, i));
		assertNotEquals(top(set, 0), top(set, half));
	}

	@Test
	public void unsupervisedSeparatesTopicsAndWritesDfrFiles() throws Exception {
		File out = tmp.newFolder("dfr");
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv", WORDS);
		run.run("<input id='w' file='words.csv'/>" + lda("<parameter key='iterations' value='30'/><parameter key='path' value='"
				+ out.getAbsolutePath() + "/'/>"));
		assertSeparates(run.set(DOCS));
		ExampleSet words = run.set("lda.example set of word distributions for the topics");
		assertSeparates(words);
		ExampleSet counts = run.set("lda.example set of counts of topics");
		assertEquals(66, counts.getExample(0).getValue(counts.getAttributes().get("Topic_0"))
				+ counts.getExample(0).getValue(counts.getAttributes().get("Topic_1")), 0);
		// a vocabulary smaller than the 40 top words of tw.json
		for (String f : new String[] { "dt.json", "dt.json.zip", "tw.json", "tw.json.zip", "topWords.txt" })
			assertTrue(f, new File(out, f).length() > 0);
	}

	/** Test documents are modelled as documents of their own after the training documents. */
	@Test
	public void testDocumentsLeaveTheTrainingDocumentsAlone() throws Exception {
		String[] lines = WORDS.split("\n");
		StringBuilder reversed = new StringBuilder(lines[0] + "\n");
		for (int i = lines.length - 1; i > 0; i--)
			reversed.append(lines[i]).append('\n');
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv", WORDS).file("test.csv", reversed.toString());
		run.run("<input id='w' file='words.csv'/><input id='t' file='test.csv'/>" + lda("<parameter key='iterations' value='30'/>"
				+ "<parameter key='dfr' value='false'/>") + "<connect from='t' to='lda.example set of documents as Bag-of-Words "
				+ "vectors with term occurrences to be classified. (optional)'/>");
		ExampleSet docs = run.set(DOCS);
		assertEquals(8, docs.size());
		assertSeparates(docs);
	}

	/** Each label distribution of the labels port, by what its sampler leaves behind. */
	@Test(timeout = 120000)
	public void eachLabelDistributionRunsItsSampler() throws Exception {
		String[] dists = { "Beta", "Gaussian", "Gompertz", "GomperzUni", "GompertzEmp", "Uniform", "TruncatedGomp" };
		for (String d : dists) {
			File out = tmp.newFolder(d);
			ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv", WORDS).file("times.csv",
					"date\n0.1\n0.15\n0.2\n0.25\n0.7\n0.75\n0.8\n0.85\n");
			PrintStream stdout = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed, true));
			try {
				// more topics than the data fill: empty topics must not stall the Gompertz fits
				run.run("<input id='w' file='words.csv'/><input id='t' file='times.csv'/>"
						+ lda("<parameter key='iterations' value='5'/><parameter key='number_of_topics' value='6'/>"
								+ "<parameter key='supervised' value='true'/><parameter key='label distribution' value='" + d
								+ "'/><parameter key='path' value='" + out.getAbsolutePath() + "/'/>")
						+ "<connect from='t' to='lda.example set containing labels for each document (deprecated)'/>");
			} finally {
				System.setOut(stdout);
			}
			ExampleSet docs = run.set(DOCS), pi = run.set(PI);
			boolean gaussian = d.equals("Gaussian") || d.equals("TruncatedGomp");
			// SamplersSLDA: the times are its labels; the time samplers: a parameter pair a topic
			assertEquals(d, gaussian, docs.getAttributes().get("Prediction") != null);
			if (gaussian) {
				assertNull(d, pi);
				continue;
			}
			assertEquals(d, 6, pi.size());
			assertTrue(d, new File(out, "t1times.txt").exists());
			// SamplersGTLDA and its subclasses keep test statistics, SamplersDTLDA does not
			assertEquals(d, !d.equals("Beta"), new File(out, "pValues.txt").exists());
			// SamplersGBTLDA weighs the Gompertz fit against the uniform or the empirical density
			Matcher m = Pattern.compile("vs\\. Uni: (\\S+)").matcher(printed.toString());
			assertEquals(d, d.startsWith("Gomp") && !d.equals("Gompertz"), m.find());
			if (d.equals("GomperzUni"))
				assertTrue(Double.parseDouble(m.group(1)) > 0);
			if (d.equals("GompertzEmp"))
				assertTrue(Double.parseDouble(m.group(1)) < 0);
			// SamplersUniformTLDA never fits its parameters: they stay at their draws in [0,1)
			for (int i = 0; i < 6; i++)
				for (String p : new String[] { "alpha", "beta" })
					if (d.equals("Uniform"))
						assertTrue(pi.getExample(i).getValue(pi.getAttributes().get(p)) < 1);
		}
	}

	/** Beta times that all lie outside (0,1), such as a year: the jitter of a one-time topic cannot move them inside. */
	@Test(timeout = 60000)
	public void betaTimesOutsideTheUnitIntervalEnd() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv", WORDS).file("times.csv",
				"date\n2015\n2015\n2015\n2015\n2015\n2015\n2015\n2015\n");
		run.run("<input id='w' file='words.csv'/><input id='t' file='times.csv'/>"
				+ lda("<parameter key='iterations' value='5'/><parameter key='supervised' value='true'/>"
						+ "<parameter key='label distribution' value='Beta'/><parameter key='dfr' value='false'/>")
				+ "<connect from='t' to='lda.example set containing labels for each document (deprecated)'/>");
		assertEquals(8, run.set(DOCS).size());
	}

	/** A label attribute with fewer documents than SamplersSLDA's default start_test of 1600. */
	@Test
	public void gaussianLabelsArePredicted() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv",
				withColumn("y:real:label", "1", "1", "1", "1", "-1", "-1", "-1", "-1"));
		run.run("<input id='w' file='words.csv'/>" + lda("<parameter key='iterations' value='40'/>"
				+ "<parameter key='supervised' value='true'/><parameter key='dfr' value='false'/>"));
		ExampleSet docs = run.set(DOCS);
		assertSeparates(docs);
		Attribute label = docs.getAttributes().get("Label"), pred = docs.getAttributes().get("Prediction");
		for (int i = 0; i < 8; i++)
			assertEquals(docs.getExample(i).getValueAsString(label), docs.getExample(i).getValueAsString(pred));
		assertFalse(run.results.containsKey(PI));
	}

	@Test
	public void timesInTheLabelAttributeGiveNoPredictions() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv",
				withColumn("date:real:label", "0.1", "0.15", "0.2", "0.25", "0.7", "0.75", "0.8", "0.85"));
		run.run("<input id='w' file='words.csv'/>" + lda("<parameter key='iterations' value='5'/><parameter key='supervised' value='true'/>"
				+ "<parameter key='label distribution' value='Beta'/><parameter key='dfr' value='false'/>"));
		assertNull(run.set(DOCS).getAttributes().get("Prediction"));
		assertEquals(2, run.set(PI).size());
	}
}
