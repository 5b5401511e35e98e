/*
 * Tests one operator per run: the run helper writes in.csv, connects it to the named input port of
 * operator o and returns the run, from which a test reads an output set or its CSV. The cases
 * cover sparse count formats, cutting texts by positions or markers, batch and token ids, hashed
 * features, picking the most confident prediction per group, and t-cat statistics of a linear SVM
 * applied to its own training data.
 */
package com.solrevex.kobra.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;

/** The formatters, filters, batch ids, feature hashing and max-confidence operators. */
public class TransformationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ProcessRun run(String csv, String key, String params, String in) throws Exception {
		return new ProcessRun(tmp.getRoot()).file("in.csv", csv).run("<input id='i' file='in.csv'/><operator id='o' key='" + key + "'>" + params
				+ "</operator><connect from='i' to='o." + in + "'/>");
	}

	private static String p(String key, String value) {
		return "<parameter key='" + key + "' value='" + value + "'/>";
	}

	@Test
	public void formattersWriteSparseTriplesAndTheDictionary() throws Exception {
		// Two documents over three words; zero counts should leave no triple.
		String counts = "cat,dog,pet\n2,0,1\n0,3,0\n";
		// One line per nonzero count: Batch is the 1-based row, Word the 1-based column, Value the
		// count, so 2,0,1 gives 1,1,2 and 1,3,1.
		assertEquals("Batch,Word,Value\n1,1,2\n1,3,1\n2,2,3\n", run(counts, "expend_formatter", "", "example set").csv("o.example set"));
		ProcessRun flat = run(counts, "flat_formatter", p("augment words", "true"), "example set");
		// With augment words each nonzero count becomes that many lines: cat twice for row 1, dog
		// three times for row 2.
		assertEquals("Batch,Word,Value\n1,1,2\n1,1,2\n1,3,1\n2,2,3\n2,2,3\n2,2,3\n", flat.csv("o.example set term batch ids"));
		// Word ids are the 1-based column positions, matching Word above.
		assertEquals("Word,ID\ncat,1\ndog,2\npet,3\n", flat.csv("o.example set words and ids"));
	}

	@Test
	public void filtersCutTextsToPositionsOrMarkers() throws Exception {
		// Characters 4 up to 8 are Hund, and the quotes keep the text in one CSV cell.
		String texts = "text:string,start_pos,end_pos\n\"Der Hund <s>bellt</s> laut\",4,8\n";
		// The start-end filter drops that span, leaving two spaces between Der and the marker.
		assertEquals("Der  <s>bellt</s> laut", run(texts, "filtering_by_start_end", p("text_attribute", "text"), "example input set").csv("o.example output set").split("\n")[1]
				.split(",")[0]);
		// The XML escapes become the markers <s> and </s>; only the text between them is kept.
		assertEquals("bellt", run(texts, "filtering_by_enclosing_char", p("text_attribute", "text") + p("start_pos_in_text", "&lt;s&gt;")
				+ p("end_pos_in_text", "&lt;/s&gt;"), "example input set").csv("o.example output set").split("\n")[1].split(",")[0]);
	}

	@Test
	public void enclosingCharKeepsTextsWithoutAClosingMarker() throws Exception {
		String texts = "text:string\nDer Hund bellt\nDer <s>Hund bellt\n";
		// No marker parameters are set, so the defaults apply.
		ExampleSet out = run(texts, "filtering_by_enclosing_char", p("text_attribute", "text"), "example input set").set("o.example output set");
		assertEquals("Der Hund bellt", out.getExample(0).getValueAsString(out.getAttributes().get("text")));
		// An opening marker without a closing one still cuts everything up to and including it.
		assertEquals("Hund bellt", out.getExample(1).getValueAsString(out.getAttributes().get("text")));
	}

	@Test
	public void batchIdsCountEndSymbolsAndTokensGetIds() throws Exception {
		String tokens = "token:string\nDer\nHund\n#eos\nDer\n";
		// A batch starts at the #eos token itself, which gets batch 2; token ids count distinct
		// tokens from 0 in order of first sight, so the second Der reuses 0.
		assertEquals("token,batch,token id\nDer,1,0\nHund,1,1\n#eos,2,2\nDer,2,0\n",
				run(tokens, "generate_batch_ids_conll_format", p("attribute", "token") + p("generate word ids", "true"), "example set").csv("o.example set"));
	}

	/**
	 * All values of example i, in the order getAttributes() iterates them.
	 */
	private static double[] row(ExampleSet set, int i) {
		Example example = set.getExample(i);
		double[] values = new double[set.getAttributes().size()];
		int j = 0;
		for (Attribute a : set.getAttributes())
			values[j++] = example.getValue(a);
		return values;
	}

	private static double sumAbs(double[] values) {
		double sum = 0;
		for (double v : values)
			sum += Math.abs(v);
		return sum;
	}

	@Test
	public void hashingPutsTermsPairsAndWordCountsIntoBuckets() throws Exception {
		String text = "id,text:string\n1,x x x\n2,x y\n";
		ExampleSet terms = run(text, "hash_features_text", p("Feature size", "16") + p("Signed", "true"), "example set").set("o.example set");
		// 16 buckets give 16 attributes; x three times puts a total absolute weight of 3 in them.
		assertEquals(16, terms.getAttributes().size());
		assertEquals(3, sumAbs(row(terms, 0)), 0);
		ExampleSet tfidf = run(text, "hash_features_text", p("Feature size", "16") + p("TFIDF", "true"), "example set").set("o.example set");
		// With TFIDF the first row's absolute values sum to 1.
		assertEquals(1, sumAbs(row(tfidf, 0)), 1e-9);
		ExampleSet pairs = run(text, "hash_features_text", p("Feature size", "16") + p("Hashing", "Termpairs"), "example set").set("o.example set");
		// Term pairs: a text of one repeated term fills nothing, while x y fills a total of 2.
		assertEquals(0, sumAbs(row(pairs, 0)), 0);
		assertEquals(2, sumAbs(row(pairs, 1)), 0);
		// Documents given as counts: x counted 3 times gives a total weight of 3.
		ExampleSet docs = run("x,y\n3,0\n", "hash_features_documents", p("Feature size", "16"), "example set").set("o.example set");
		assertEquals(3, sumAbs(row(docs, 0)), 0);
	}

	@Test
	public void keepsThePredictionOfHighestConfidencePerGroup() throws Exception {
		// Group 1 has two predictions, b with the higher confidence 0.9; group 2 has only one.
		String rows = "gid:integer,sense:nominal,pred:nominal,conf\n1,a,a,0.4\n1,a,b,0.9\n2,c,c,0.7\n";
		String out = run(rows, "max_confidence_classification", p("true sense", "sense") + p("predicted sense", "pred") + p("id for grouping", "gid")
				+ p("confidence attribute", "conf"), "example set input sample texts").csv("o.example set output");
		// Lines are matched by their ending, so the column order before these values does not
		// matter.
		assertTrue(out, out.contains("b,a,0.9\n") && out.contains("c,c,0.7\n"));
	}

	@Test
	public void tcatBoundsTheErrorOfALinearSvm() throws Exception {
		StringBuilder reviews = new StringBuilder("class:nominal:label,good,fine,bad,poor\n");
		// Even rows are neg with bad at 2, odd rows pos with bad at 0, so bad alone separates the
		// classes.
		for (int i = 0; i < 8; i++)
			reviews.append(i % 2 == 0 ? "neg," + (i % 3) + ",0," + (2 + i % 2) + ",1\n" : "pos,2," + (1 + i % 3) + ",0," + (i % 2) + "\n");
		// The SVM is applied to its own training data, and the model passes on through
		// apply_model's model port to tcat.
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("r.csv", reviews.toString()).run("<input id='r' file='r.csv'/>"
				+ "<operator id='svm' key='linear_svm'/><operator id='apply' key='apply_model'/><operator id='tcat' key='apply_t_cat'/>"
				+ "<connect from='r' to='svm.training set'/><connect from='svm.model' to='apply.model'/><connect from='r' to='apply.unlabelled data'/>"
				+ "<connect from='apply.labelled data' to='tcat.example set'/><connect from='apply.model' to='tcat.model'/>");
		ExampleSet out = run.set("tcat.example set");
		// One row of statistics: zero hinge loss, positive margin and RSquare.
		assertEquals(1, out.size());
		assertEquals(0, out.getExample(0).getValue(out.getAttributes().get("HingeLoss")), 0);
		assertTrue(out.getExample(0).getValue(out.getAttributes().get("Margin")) > 0);
		assertTrue(out.getExample(0).getValue(out.getAttributes().get("RSquare")) > 0);
	}
}
