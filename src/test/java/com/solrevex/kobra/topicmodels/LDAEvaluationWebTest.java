/*
 * Checks the coherence that lda_evaluation_wordnet reports for the web n-gram PMI method and for
 * Palmetto. It uses a six-word vocabulary and two topic tables, one whose top words are grouped by
 * theme and one with two words swapped between the topics. coherence runs one process and reads
 * the value from the first row of the output, and each test expects the grouped table to score
 * higher.
 */
package com.solrevex.kobra.topicmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;
import com.solrevex.kobra.StandIn;

/** LDAEvaluationWordNetOperator's web methods: web n-gram PMI and Palmetto. */
public class LDAEvaluationWebTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Deletes map.ser after each test so that a cache written by one run is not read by the next.
	 */
	@After
	public void caches() {
		StandIn.deleteCaches("map.ser");
	}

	// the top words Hund, bellt, laut and hohe, Zinsen, kostet
	static final String COHERENT = "Topic_0,Topic_1\n0.4,0.01\n0.3,0.02\n0.2,0.01\n0.01,0.4\n0.01,0.3\n0.08,0.26\n";

	// the same with bellt and Zinsen swapped between the topics
	static final String MIXED = "Topic_0,Topic_1\n0.4,0.01\n0.02,0.3\n0.2,0.01\n0.01,0.4\n0.3,0.01\n0.08,0.26\n";

	private double coherence(String method, String topics) throws Exception {
		// Three top words per topic, unless a test passes its own iterations parameter.
		return coherence(method, topics, "<parameter key='iterations' value='3'/>");
	}

	private double coherence(String method, String topics, String iterations) throws Exception {
		ExampleSet set = new ProcessRun(tmp.getRoot()).file("docs.csv", "Hund,bellt,laut,hohe,Zinsen,kostet\n3,2,1,1,1,1\n")
				.file("topics.csv", topics)
				.run("<input id='d' file='docs.csv'/><input id='t' file='topics.csv'/><operator id='c' key='lda_evaluation_wordnet'>"
						+ iterations + "<parameter key='method' value='" + method + "'/></operator>"
						+ "<connect from='d' to='c.example set input'/><connect from='t' to='c.example set words'/>")
				.set("c.output neg log likelihoods");
		return set.getExample(0).getValue(set.getAttributes().get("coherence"));
	}

	@Test
	public void webNGramPMIOfTheTopWordsWithItsCache() throws Exception {
		StandIn.start();
		// Clears the cache first, so the existence check below sees a file written by this run.
		caches();
		double coherent = coherence("MSNGramPMI", COHERENT);
		assertTrue(new File("map.ser").exists());
		assertTrue(coherent > coherence("MSNGramPMI", MIXED));
	}

	@Test
	public void theDefaultNumberOfTopWordsTakesEveryWordOfASmallVocabulary() throws Exception {
		StandIn.start();
		// iterations (the top words) defaults to 2000, the vocabulary has 6 words
		assertEquals(coherence("Palmetto", COHERENT, "<parameter key='iterations' value='6'/>"), coherence("Palmetto", COHERENT, ""), 1e-9);
	}

	@Test
	public void palmettoCoherenceOfTheTopWords() throws Exception {
		StandIn.start();
		assertTrue(coherence("Palmetto", COHERENT) > coherence("Palmetto", MIXED));
	}
}
