/*
 * Scores each row of a word-count table under a unigram probability table with the lm operator and
 * checks the Probability attribute of both rows.
 */
package com.solrevex.kobra.lm;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;

public class LMTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scoresEachDocumentUnderTheUnigramTable() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("uni.csv", "word:string,p\ncat,0.5\ndog,0.3\nstock,0.2\n")
				.file("docs.csv", "cat,dog,stock,bird\n2,1,0,0\n0,0,1,4\n")
				.run("<input id='u' file='uni.csv'/><input id='d' file='docs.csv'/><operator id='lm' key='lm'/>"
						+ "<connect from='u' to='lm.example set'/><connect from='d' to='lm.example set 2'/>");
		ExampleSet out = run.set("lm.example set");
		// exp(1 + the probabilities of the words present, over their total of 1)
		assertEquals(Math.exp(1.8), out.getExample(0).getValue(out.getAttributes().get("Probability")), 1e-9);
		// Row two has stock and bird. bird is not in the unigram table, so only 0.2 adds, giving
		// 1.2.
		assertEquals(Math.exp(1.2), out.getExample(1).getValue(out.getAttributes().get("Probability")), 1e-9);
	}
}
