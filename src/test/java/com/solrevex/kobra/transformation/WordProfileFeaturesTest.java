/*
 * Runs word_profile_features on WordProfileTransformTest's samples and dictionary with train size
 * 1, with augement true and false, and checks the rows and columns it gives. mapPF.ser is deleted
 * before each run and after each test, so every run starts without it. StandIn.start() runs once
 * for the class.
 */
package com.solrevex.kobra.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;
import com.solrevex.kobra.StandIn;

public class WordProfileFeaturesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void services() throws Exception {
		StandIn.start();
	}

	@After
	public void caches() {
		StandIn.deleteCaches("mapPF.ser");
	}

	/**
	 * caches() runs here as well as after the test, so no mapPF.ser from an earlier run is present
	 * when the process starts.
	 */
	private ExampleSet features(boolean augment) throws Exception {
		caches();
		return new ProcessRun(tmp.getRoot()).file("samples.csv", WordProfileTransformTest.SAMPLES)
				.file("dictionary.csv", WordProfileTransformTest.DICTIONARY)
				.run(WordProfileTransformTest.INPUTS + "<operator id='w' key='word_profile_features'>" + WordProfileTransformTest.COLUMNS
						+ "<parameter key='train size' value='1'/><parameter key='augement' value='" + augment + "'/></operator>")
				.set("w.example set output");
	}

	@Test
	public void augmentedRowsForEverySenseOfTheKey() throws Exception {
		// With augmentation, each of the two samples gets a row for each of Bank's two dictionary
		// senses, so 2 × 2 = 4 rows.
		ExampleSet rows = features(true);
		assertEquals(4, rows.size());
		// 27 columns are common to both tests; the augmented run has 5 more and the plain run 2.
		assertEquals(27 + 5, rows.getAttributes().size());
		// the sample about money shares the ~SUBJ profile of its definition, the one about the park the ~PP profile
		assertTrue(rows.getExample(0).getValue(rows.getAttributes().get("~SUBJ")) > 0);
		assertTrue(rows.getExample(3).getValue(rows.getAttributes().get("~PP")) > 0);
		// Rows 0 and 1 belong to the money sample; label_attr marks the first with 1 and the
		// second with -1.
		assertEquals("1", rows.getExample(0).getValueAsString(rows.getAttributes().get("label_attr")));
		assertEquals("-1", rows.getExample(1).getValueAsString(rows.getAttributes().get("label_attr")));
	}

	@Test
	public void theSampleLabelIsCopiedToEachRow() throws Exception {
		caches();
		// The samples header marks topic as a nominal label, and each output row keeps the label
		// of its sample.
		ExampleSet rows = new ProcessRun(tmp.getRoot())
				.file("samples.csv", "key,text,sense,topic:nominal:label\nBank,Die Sparer bringen ihr Geld zur Bank,Geldinstitut,money\n"
						+ "Bank,Der alte Mann sitzt auf der Bank im Park,Sitzbank,park\n")
				.file("dictionary.csv", WordProfileTransformTest.DICTIONARY)
				.run(WordProfileTransformTest.INPUTS + "<operator id='w' key='word_profile_features'>" + WordProfileTransformTest.COLUMNS
						+ "<parameter key='train size' value='1'/><parameter key='augement' value='false'/></operator>")
				.set("w.example set output");
		assertEquals("money", rows.getExample(0).getValueAsString(rows.getAttributes().getLabel()));
		assertEquals("park", rows.getExample(1).getValueAsString(rows.getAttributes().getLabel()));
	}

	@Test
	public void withoutAugmentationAColumnPerKeyAndRelation() throws Exception {
		ExampleSet rows = features(false);
		// Without augmentation there is one row per sample, and feature columns join key and
		// relation, as in Bank_~SUBJ.
		assertEquals(2, rows.size());
		assertEquals(27 + 2, rows.getAttributes().size());
		assertTrue(rows.getExample(0).getValue(rows.getAttributes().get("Bank_~SUBJ")) > 0);
		// Row 1 is the park sample, whose sense is carried over as sense_attr; Lesk is read as a
		// string, here 2.
		assertEquals("Sitzbank", rows.getExample(1).getValueAsString(rows.getAttributes().get("sense_attr")));
		assertEquals("2", rows.getExample(1).getValueAsString(rows.getAttributes().get("Lesk")));
	}
}
