/*
 * Runs word_profile_transform, which picks for each sample text a dictionary sense of its key, and
 * checks its helper match2, which scores one profile against another. The constants describe two
 * senses of Bank with one sample each and are reused by WordProfileFeaturesTest. INPUTS connects
 * both files to an operator with id w, so any operator used with it must have that id. The map
 * files are deleted before each run and after each test; only the test that runs two operators in
 * one ProcessRun lets a run follow another.
 */
package com.solrevex.kobra.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;
import com.solrevex.kobra.StandIn;
import com.solrevex.operator.OperatorDescription;

public class WordProfileTransformTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each definition shares a word with one sample: Geld with the money sample, Park with the
	 * park one.
	 */
	static final String DICTIONARY = "key,sense,definition\nBank,Geldinstitut,Unternehmen das Geld der Kunden verwaltet und Kredit gewährt\n"
			+ "Bank,Sitzbank,Möbel aus Holz zum Sitzen im Park\n";

	static final String SAMPLES = "key,text,sense\nBank,Die Sparer bringen ihr Geld zur Bank,Geldinstitut\n"
			+ "Bank,Der alte Mann sitzt auf der Bank im Park,Sitzbank\n";

	/**
	 * Names the dictionary's key, definition and sense columns and the samples' key and text
	 * columns; the transform's sense samples parameter is added per test.
	 */
	static final String COLUMNS = "<parameter key='key dictionary' value='key'/><parameter key='definition dictionary' value='definition'/>"
			+ "<parameter key='sense dictionary' value='sense'/><parameter key='key samples' value='key'/>"
			+ "<parameter key='text samples' value='text'/>";

	static final String INPUTS = "<input id='s' file='samples.csv'/><input id='d' file='dictionary.csv'/>"
			+ "<connect from='s' to='w.example set input sample texts'/><connect from='d' to='w.example set input dictionary'/>";

	@BeforeClass
	public static void services() throws Exception {
		StandIn.start();
	}

	@After
	public void caches() {
		StandIn.deleteCaches("mapP.ser", "mapW.ser", "mapK.ser", "mapPF.ser");
	}

	@Test
	public void picksTheSenseWhoseDefinitionProfileFitsTheText() throws Exception {
		caches();
		// true_sense carries the sample's sense column and pred_sense the chosen sense; both
		// samples must be predicted right with positive confidence.
		ExampleSet result = new ProcessRun(tmp.getRoot()).file("samples.csv", SAMPLES).file("dictionary.csv", DICTIONARY)
				.run(INPUTS + "<operator id='w' key='word_profile_transform'>" + COLUMNS
						+ "<parameter key='sense samples' value='sense'/></operator>")
				.set("w.example set output");
		assertEquals(2, result.size());
		for (int i = 0; i < 2; i++) {
			String predicted = result.getExample(i).getValueAsString(result.getAttributes().get("pred_sense"));
			assertEquals(result.getExample(i).getValueAsString(result.getAttributes().get("true_sense")), predicted);
			assertTrue(result.getExample(i).getValue(result.getAttributes().get("confidence")) > 0);
		}
	}
	@Test
	public void runsAfterTheFeaturesOperatorInTheSameFolder() throws Exception {
		caches();
		// Both runs share one ProcessRun and its folder, so the transform runs on whatever the
		// features run left there, since caches() is not called between them.
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("samples.csv", SAMPLES).file("dictionary.csv", DICTIONARY);
		run.run(INPUTS + "<operator id='w' key='word_profile_features'>" + COLUMNS + "<parameter key='train size' value='1'/></operator>");
		run.run(INPUTS + "<operator id='w' key='word_profile_transform'>" + COLUMNS + "<parameter key='sense samples' value='sense'/></operator>");
		assertEquals(2, run.set("w.example set output").size());
	}

	@Test
	public void theOverlapTakesTheLogDicesOfBothProfiles() throws Exception {
		HashMap<String, HashMap<String, Double>> definition = new HashMap<String, HashMap<String, Double>>(), sample = new HashMap<String, HashMap<String, Double>>();
		definition.put("Geld", new HashMap<String, Double>(Collections.singletonMap("OBJ", 2.0)));
		// Each profile has one entry, Geld with OBJ, scored 2 in the definition and 6 in the
		// sample. Their average 4, over sizes 1 + 1, gives the expected 2, and the operator is
		// built directly from an OperatorDescription with no process.
		sample.put("Geld", new HashMap<String, Double>(Collections.singletonMap("OBJ", 6.0)));
		// (2 + 6) / 2 for the shared lemma, over the two profiles' sizes
		assertEquals(2, new WordProfileTransformOperator(new OperatorDescription("w", "")).match2(definition, sample, "Bank"), 1e-9);
	}
}
