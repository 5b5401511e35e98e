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

import standin.WebServices;

/** LDAEvaluationWordNetOperator's web methods: web n-gram PMI and Palmetto. */
public class LDAEvaluationWebTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void caches() {
		StandIn.deleteCaches("map.ser");
	}

	private double coherence(String method) throws Exception {
		ExampleSet set = new ProcessRun(tmp.getRoot()).file("docs.csv", "Hund,bellt,laut,hohe,Zinsen,kostet\n3,2,1,1,1,1\n")
				.file("topics.csv", "Topic_0,Topic_1\n0.4,0.01\n0.3,0.02\n0.2,0.01\n0.01,0.4\n0.01,0.3\n0.08,0.26\n")
				.run("<input id='d' file='docs.csv'/><input id='t' file='topics.csv'/><operator id='c' key='lda_evaluation_wordnet'>"
						+ "<parameter key='iterations' value='3'/><parameter key='method' value='" + method + "'/></operator>"
						+ "<connect from='d' to='c.example set input'/><connect from='t' to='c.example set words'/>")
				.set("c.output neg log likelihoods");
		return set.getExample(0).getValue(set.getAttributes().get("coherence"));
	}

	@Test
	public void webNGramPMIOfTheTopWordsWithItsCache() throws Exception {
		WebServices services = StandIn.start();
		caches();
		double pmi = coherence("MSNGramPMI");
		// "Hund bellt", "bellt laut", "hohe Zinsen" and "kostet hohe" are bigrams of the corpus
		double hundBellt = Math.log(Math.pow(10, services.webLM("Hund bellt", false)) + Math.pow(10, services.webLM("bellt Hund", false)))
				- Math.log(Math.pow(10, services.webLM("Hund", false)) * Math.pow(10, services.webLM("bellt", false)));
		assertTrue(hundBellt > 0);
		assertTrue(pmi >= hundBellt / 6);
		assertTrue(new File("map.ser").exists());
	}

	@Test
	public void palmettoCoherenceOfTheTopWords() throws Exception {
		WebServices services = StandIn.start();
		double expected = (services.palmetto("uci", "Hund bellt laut") + services.palmetto("uci", "hohe Zinsen kostet")) / 2;
		assertEquals(expected, coherence("Palmetto"), 1e-9);
	}
}
