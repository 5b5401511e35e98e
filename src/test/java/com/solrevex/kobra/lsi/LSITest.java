/*
 * Runs the lsi, distribution_matching and plsi operators on small count tables. It checks output
 * sizes and the sign of the second component instead of exact values, since a singular vector may
 * come out with either sign.
 */
package com.solrevex.kobra.lsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;

public class LSITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void projectsDocumentsOnTheLeadingSingularVectors() throws Exception {
		// Rows 0 to 2 count the pet words and rows 3 to 5 the market words, with one crossing
		// count in rows 1 and 4.
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv",
				"cat,dog,pet,stock,market,trade\n3,2,4,0,0,0\n2,3,3,0,1,0\n4,2,3,0,0,0\n0,0,0,3,4,2\n0,1,0,4,3,3\n0,0,0,2,3,4\n");
		run.run("<input id='w' file='words.csv'/><operator id='lsi' key='lsi'><parameter key='c' value='2'/></operator>"
				+ "<connect from='w' to='lsi.example set'/>");
		ExampleSet docs = run.set("lsi.example set");
		ExampleSet singular = run.set("lsi.example set 2");
		assertEquals(6, docs.size());
		assertEquals(2, docs.getAttributes().size());
		Attribute s1 = singular.getAttributes().get("att1");
		Attribute s2 = singular.getAttributes().get("att2");
		// The first row of the second output must have att1 at least as large as att2, so the
		// components come largest first.
		assertTrue(singular.getExample(0).getValue(s1) >= singular.getExample(0).getValue(s2));
		// the second component tells the pet documents from the market ones
		Attribute c2 = docs.getAttributes().get("att2");
		// Signs are compared against document 0, so a component flipped as a whole still passes.
		double pets = Math.signum(docs.getExample(0).getValue(c2));
		for (int i = 0; i < 6; i++) {
			assertEquals(i < 3 ? pets : -pets, Math.signum(docs.getExample(i).getValue(c2)), 0);
		}
	}

	@Test
	public void defaultComponentCountIsCutToTheSingularValues() throws Exception {
		// c keeps its default 10, but a 3 x 2 table has only 2 singular values
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("w.csv", "cat,dog\n3,1\n0,2\n1,1\n");
		// c stays at its default, yet each output has 2 columns, as many as the 3 x 2 table has
		// singular values.
		run.run("<input id='w' file='w.csv'/><operator id='lsi' key='lsi'/><connect from='w' to='lsi.example set'/>");
		assertEquals(3, run.set("lsi.example set").size());
		assertEquals(2, run.set("lsi.example set").getAttributes().size());
		assertEquals(2, run.set("lsi.example set 2").getAttributes().size());
	}

	@Test
	public void distributionMatchingProjectsBothSetsIntoOneSpace() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("src.csv", "cat,dog,stock,market\n3,2,0,0\n2,3,0,1\n0,0,3,4\n0,1,4,3\n")
				.file("tgt.csv", "cat,dog,stock,market\n2,2,0,0\n0,0,3,3\n");
		run.run("<input id='s' file='src.csv'/><input id='t' file='tgt.csv'/><operator id='dm' key='distribution_matching'>"
				+ "<parameter key='number of latent dimensions' value='2'/></operator>"
				+ "<connect from='s' to='dm.example set from source distribution'/><connect from='t' to='dm.example set from target distribution'/>");
		ExampleSet source = run.set("dm.transformed source");
		ExampleSet target = run.set("dm.transformed target");
		assertEquals(4, source.size());
		assertEquals(2, target.getAttributes().size());
		// the pet target document lies on the side of the pet source documents
		Attribute s2 = source.getAttributes().get("att2"), t2 = target.getAttributes().get("att2");
		// Target row 0 (cat, dog) must share the sign of source row 0, and target row 1 (stock,
		// market) must share the sign of source row 2.
		assertEquals(Math.signum(source.getExample(0).getValue(s2)), Math.signum(target.getExample(0).getValue(t2)), 0);
		assertEquals(Math.signum(source.getExample(2).getValue(s2)), Math.signum(target.getExample(1).getValue(t2)), 0);
	}

	@Test
	public void plsiRunsOnAnExampleSet() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("w.csv", "a,b\n1,2\n3,0\n");
		run.run("<input id='w' file='w.csv'/><operator id='p' key='plsi'><parameter key='c' value='2'/></operator>"
				+ "<connect from='w' to='p.example set'/>");
		// plsi puts nothing into the results map, so the map is empty after the run.
		assertTrue(run.results.isEmpty());
	}
}
