/*
 * Runs word_prob_n_gram on a small word list after StandIn.start() and reads one output row per
 * word. The first test compares the total column between words as ratios, so the corpus size
 * divides out. The second test points the text attribute parameter at a column named lemma.
 */
package com.solrevex.kobra.transformation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;
import com.solrevex.kobra.StandIn;

public class WordProbNGramTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wordProbabilitiesFromTheCorpusCounts() throws Exception {
		StandIn.start();
		// The header gives no type, and the words keep their case in the output.
		ExampleSet set = new ProcessRun(tmp.getRoot()).file("words.csv", "word\nBank\nHund\nEinhorn\n")
				.run("<input id='w' file='words.csv'/><operator id='p' key='word_prob_n_gram'/><connect from='w' to='p.example set'/>")
				.set("p.example set");
		assertEquals(3, set.size());
		double[] total = new double[3];
		for (int i = 0; i < 3; i++) {
			total[i] = set.getExample(i).getValue(set.getAttributes().get("total"));
		}
		// add-one unigrams: "bank" 13 times in the corpus, "hund" 5 times, "einhorn" never
		assertEquals(14, total[0] / total[2], 1e-9);
		// Hund gives (5 + 1) / (0 + 1) = 6.
		assertEquals(6, total[1] / total[2], 1e-9);
		assertEquals("Einhorn", set.getExample(2).getValueAsString(set.getAttributes().get("word")));
	}

	@Test
	public void readsTheWordsOfTheTextAttribute() throws Exception {
		StandIn.start();
		ExampleSet set = new ProcessRun(tmp.getRoot()).file("words.csv", "lemma\nHund\n")
				.run("<input id='w' file='words.csv'/><operator id='p' key='word_prob_n_gram'><parameter key='text attribute' value='lemma'/>"
						+ "</operator><connect from='w' to='p.example set'/>")
				.set("p.example set");
		// The output still names its column word, though the input column is lemma.
		assertEquals("Hund", set.getExample(0).getValueAsString(set.getAttributes().get("word")));
	}
}
