/*
 * Builds a 24 by 24 word-count table and a group column with three groups, then runs k_subspace
 * with two topics for three iterations. It checks the document, word and group tables the operator
 * returns.
 */
package com.solrevex.kobra.subspace;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;

public class KSubspaceOperatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deliversDocumentWordAndGroupTables() throws Exception {
		StringBuilder counts = new StringBuilder(), groups = new StringBuilder("group\n");
		for (int w = 0; w < 24; w++)
			counts.append(w == 0 ? "" : ",").append("w").append(w);
		counts.append('\n');
		for (int d = 0; d < 24; d++) {
			for (int w = 0; w < 24; w++)
				counts.append(w == 0 ? "" : ",").append((w * 7 + d * 3) % 5 == 0 ? 0 : (w + d) % 4 + (w < 12 == (d % 2 == 0) ? 3 : 0));
			counts.append('\n');
			// Document d goes to group g followed by d mod 3, giving three groups of eight
			// documents each.
			groups.append("g").append(d % 3).append('\n');
		}
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("counts.csv", counts.toString()).file("groups.csv", groups.toString())
				.run("<input id='c' file='counts.csv'/><input id='g' file='groups.csv'/><operator id='ks' key='k_subspace'>"
						+ "<parameter key='iterations' value='3'/><parameter key='number_of_topics' value='2'/>"
						+ "<parameter key='group' value='group'/></operator>"
						+ "<connect from='c' to='ks.example set input'/><connect from='g' to='ks.example set input group'/>");
		ExampleSet docs = run.set("ks.example set docs");
		assertEquals(24, docs.size());
		for (Example doc : docs) {
			int topic = (int) doc.getValue(docs.getAttributes().get("Topic"));
			// The Topic_ column named by each document's own Topic value must hold 1.0.
			assertEquals(1.0, doc.getValue(docs.getAttributes().get("Topic_" + topic)), 0);
		}
		ExampleSet words = run.set("ks.example set words");
		assertEquals(24, words.size());
		assertEquals("w0", words.getExample(0).getValueAsString(words.getAttributes().get("Word")));
		ExampleSet byGroup = run.set("ks.example set groups");
		assertEquals(3, byGroup.size());
		for (Example group : byGroup) {
			double sum = 0;
			for (Attribute a : byGroup.getAttributes())
				if (a.getName().startsWith("Topic_"))
					sum += group.getValue(a);
			// The Topic_ values of each group row must sum to 1 within 1e-9.
			assertEquals(1.0, sum, 1e-9);
		}
	}
}
