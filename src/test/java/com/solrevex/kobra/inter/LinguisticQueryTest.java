package com.solrevex.kobra.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;
import com.solrevex.kobra.StandIn;

public class LinguisticQueryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void services() throws Exception {
		StandIn.start();
	}

	private ExampleSet query(String query, String more) throws Exception {
		return new ProcessRun(tmp.getRoot()).run("<operator id='q' key='linguistic_query'><parameter key='query' value='" + query
				+ "'/>" + more + "</operator>").set("q.example set of query results");
	}

	private static String value(ExampleSet set, int row, String attribute) {
		Example e = set.getExample(row);
		return e.getValueAsString(set.getAttributes().get(attribute));
	}

	@Test
	public void oneExamplePerHitWithItsMetadata() throws Exception {
		ExampleSet hits = query("Ampel", "<parameter key='encapsulation' value='*'/><parameter key='extract lemmas' value='true'/>"
				+ "<parameter key='extract tags' value='true'/><parameter key='data source' value='Zeit'/>"
				+ "<parameter key='context size' value='0'/>");
		assertEquals(5, hits.size());
		for (int i = 0; i < hits.size(); i++) {
			assertEquals(Integer.toString(i + 1), value(hits, i, "id"));
			assertEquals(" *Ampel*", value(hits, i, "match"));
			assertEquals("verkehr_03.xml:7", value(hits, i, "source"));
		}
		assertEquals(" Das Auto hält an der roten Ampel .", value(hits, 1, "text_attr"));
		assertEquals(" der Auto halten an der rot Ampel .", value(hits, 1, "lemmas"));
		assertEquals(" ART NN VVFIN APPR ART ADJA NN $.", value(hits, 1, "tags"));
		assertEquals("27", value(hits, 1, "start_pos"));
		assertEquals("2004-11-02", value(hits, 1, "date"));
		assertEquals("Zeitung", value(hits, 1, "class"));
		assertEquals("Verkehr", value(hits, 1, "subclass"));
		assertEquals("Becker, Jan", value(hits, 1, "author"));
		assertEquals("Neue Ampeln für die Stadt", value(hits, 1, "title"));
	}

	@Test
	public void sendsTheWizardsEncodedQueryOnce() throws Exception {
		// the lemma form as LinguisticFeaturesPanel writes it: $l=sitzen, URL-encoded
		ExampleSet hits = query("%24l%3Dsitzen", "<parameter key='context size' value='1'/>");
		assertEquals(2, hits.size());
		assertEquals(" sitzt", value(hits, 0, "match"));
		assertTrue(value(hits, 0, "text_attr").endsWith("sitzt auf einer Bank im Park . Die Bank aus Holz steht unter einem Baum ."));
	}

	@Test
	public void aQueryWithoutHitGivesAnEmptySet() throws Exception {
		ExampleSet hits = query("Einhorn", "");
		assertEquals(0, hits.size());
		assertEquals(11, hits.getAttributes().size());
	}
}
