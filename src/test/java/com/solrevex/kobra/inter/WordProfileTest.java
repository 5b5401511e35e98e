package com.solrevex.kobra.inter;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;
import com.solrevex.kobra.StandIn;

public class WordProfileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void services() throws Exception {
		StandIn.start();
	}

	@Test
	public void oneRowPerCollocateWithItsLogDicePerRelation() throws Exception {
		ExampleSet profile = new ProcessRun(tmp.getRoot()).run("<operator id='p' key='word_profile'>"
				+ "<parameter key='query' value='Ampel'/><parameter key='number results' value='10'/></operator>").set("p.example set");
		assertEquals(28, profile.getAttributes().size());
		Example rot = null;
		for (Example e : profile) {
			if (e.getValueAsString(profile.getAttributes().get("word")).equals("rot")) {
				rot = e;
			}
		}
		// "der roten Ampel": rot is an attribute of Ampel; f(Ampel) = 5, f(rot) = 1
		assertEquals(14 + Math.log(2.0 / 6) / Math.log(2), rot.getValue(profile.getAttributes().get("ATTR")), 1e-9);
		// The inverse relation ~ATTR has no co-occurrence with rot, so its cell is 0.
		assertEquals(0, rot.getValue(profile.getAttributes().get("~ATTR")), 0);
		// Ampel is the subject of zeigen and sein, the PP of halten and warten, the object of stellen, the
		// attribute's head of rot and neu: one row each
		assertEquals(7, profile.size());
	}
}
