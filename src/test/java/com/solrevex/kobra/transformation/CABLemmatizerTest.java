/*
 * Runs the cab_lemmatizer operator on two German texts, one in old spelling, and checks the lemmas
 * and the two cache files it leaves in the working folder. StandIn.start() runs once for the
 * class; caches() deletes mapTokens.ser and mapLemmas.ser after every test and again at each
 * test's start, so a test's first run fills the caches and its second reads them.
 */
package com.solrevex.kobra.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;
import com.solrevex.kobra.StandIn;

public class CABLemmatizerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void services() throws Exception {
		StandIn.start();
	}

	@After
	public void caches() {
		StandIn.deleteCaches("mapTokens.ser", "mapLemmas.ser");
	}

	/**
	 * Runs the operator on the two texts with the given parameter elements and returns its example
	 * set output.
	 */
	private ExampleSet lemmas(String parameters) throws Exception {
		return new ProcessRun(tmp.getRoot()).file("texts.csv", "text:string\nDie Thür des alten Hauſes\nDer Hund bellt laut.\n")
				.run("<input id='t' file='texts.csv'/><operator id='c' key='cab_lemmatizer'>" + parameters + "</operator>"
						+ "<connect from='t' to='c.example set'/>")
				.set("c.example set");
	}

	@Test
	public void lemmatisesTokenWiseIntoTheCache() throws Exception {
		caches();
		ExampleSet set = lemmas("");
		assertEquals("der Tür der alt Haus ", set.getExample(0).getValueAsString(set.getAttributes().get("Lemmas")));
		assertEquals("der Hund bellen laut.", set.getExample(1).getValueAsString(set.getAttributes().get("Lemmas")));
		// Tokenised and appended: the text attribute stays beside the new Lemmas attribute.
		assertEquals(2, set.getAttributes().size());
		// The cache files are looked up relative to the working folder, not the temporary one.
		assertTrue(new File("mapTokens.ser").exists() && new File("mapLemmas.ser").exists());
		// the second run takes the tokens from the cache
		assertEquals("der Tür der alt Haus ", lemmas("").getExample(0).getValueAsString(set.getAttributes().get("Lemmas")));
	}

	@Test
	public void lemmatisesWholeTextsIntoANewSet() throws Exception {
		caches();
		ExampleSet set = lemmas("<parameter key='tokenize' value='false'/><parameter key='append' value='false'/>");
		// With append false the output holds only the Lemmas attribute.
		assertEquals(1, set.getAttributes().size());
		assertEquals("der Hund bellen laut.", set.getExample(1).getValueAsString(set.getAttributes().get("Lemmas")));
		// the second run takes each whole text's lemmas from the cache
		set = lemmas("<parameter key='tokenize' value='false'/><parameter key='append' value='false'/>");
		// The lemmas read from the cache come back with a trailing space, unlike the first run's.
		assertEquals("der Hund bellen laut. ", set.getExample(1).getValueAsString(set.getAttributes().get("Lemmas")));
	}
}
