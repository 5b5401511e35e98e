/*
 * Tests the linguistic_query operator by running one-operator processes through ProcessRun in a
 * temporary folder and reading the port "q.example set of query results" as an ExampleSet. The
 * query helper splices the query text and any extra parameter XML into the operator element, and
 * value reads one cell as a string by attribute name. StandIn.start runs once, through
 * @BeforeClass, before the first test. The tests cover hit metadata, a query already URL-encoded
 * by the wizard, a query without hits, reuse of one DDCReaderHttp for two queries, the wizard's
 * query string, and the wizard driven through Swing to give one feature column per context row.
 */
package com.solrevex.kobra.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.concurrent.Future;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;
import com.solrevex.kobra.Screens;
import com.solrevex.kobra.StandIn;
import com.solrevex.kobra.reader.DDCReaderHttp;

public class LinguisticQueryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void services() throws Exception {
		StandIn.start();
	}

	/**
	 * The query goes inside a single-quoted XML attribute, so it must not contain a single quote;
	 * more is appended as raw XML inside the operator element.
	 */
	private ExampleSet query(String query, String more) throws Exception {
		return new ProcessRun(tmp.getRoot()).run("<operator id='q' key='linguistic_query'><parameter key='query' value='" + query
				+ "'/>" + more + "</operator>").set("q.example set of query results");
	}

	/**
	 * Looks up the row by index and the attribute by name, then returns the cell's string form.
	 */
	private static String value(ExampleSet set, int row, String attribute) {
		Example e = set.getExample(row);
		return e.getValueAsString(set.getAttributes().get(attribute));
	}

	@Test
	public void oneExamplePerHitWithItsMetadata() throws Exception {
		// The '*' encapsulation is what brackets the matched word, giving the " *Ampel*" checked
		// in the loop below.
		ExampleSet hits = query("Ampel", "<parameter key='encapsulation' value='*'/><parameter key='extract lemmas' value='true'/>"
				+ "<parameter key='extract tags' value='true'/><parameter key='data source' value='Zeit'/>"
				+ "<parameter key='context size' value='0'/>");
		assertEquals(5, hits.size());
		for (int i = 0; i < hits.size(); i++) {
			// Ids run from 1 in hit order, so row i carries id i + 1.
			assertEquals(Integer.toString(i + 1), value(hits, i, "id"));
			assertEquals(" *Ampel*", value(hits, i, "match"));
			assertEquals("verkehr_03.xml:7", value(hits, i, "source"));
		}
		assertEquals(" Das Auto hält an der roten Ampel .", value(hits, 1, "text_attr"));
		assertEquals(" der Auto halten an der rot Ampel .", value(hits, 1, "lemmas"));
		assertEquals(" ART NN VVFIN APPR ART ADJA NN $.", value(hits, 1, "tags"));
		// 27 is the length of " Das Auto hält an der roten", so the start points at the " Ampel"
		// in text_attr; the end 33 follows as 27 + 8 characters of " *Ampel*" − 2 markers.
		assertEquals("27", value(hits, 1, "start_pos"));
		// the end leaves out the two markers of " *Ampel*"
		assertEquals("33", value(hits, 1, "end_pos"));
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
		// The lemma query finds the inflected form, as the match " sitzt" shows.
		assertEquals(2, hits.size());
		assertEquals(" sitzt", value(hits, 0, "match"));
		// The expected ending spans the hit's sentence and the sentence after it.
		assertTrue(value(hits, 0, "text_attr").endsWith("sitzt auf einer Bank im Park . Die Bank aus Holz steht unter einem Baum ."));
	}

	@Test
	public void aQueryWithoutHitGivesAnEmptySet() throws Exception {
		ExampleSet hits = query("Einhorn", "");
		assertEquals(0, hits.size());
		// The attributes exist even though no row was added.
		assertEquals(11, hits.getAttributes().size());
	}

	@Test
	public void theReaderAnswersANewQueryFromItsFirstHit() throws Exception {
		DDCReaderHttp read = new DDCReaderHttp("http://kaskade.dwds.de/dtaos/ddc-cgi.perl", "", 0, 10, "UTF-8", "", "");
		read.initQuery("Einhorn");
		// A query without hits makes getNext return null on its first call.
		assertEquals(null, read.getNext());
		// The same reader is set to a new query and must give all of its hits from the first, the
		// same five as the first test.
		read.initQuery("Ampel");
		int hits = 0;
		while (read.getNext() != null) {
			hits++;
		}
		assertEquals(5, hits);
	}

	@Test
	public void theWizardWritesLemmaAndPureContextWordsAsTheWordOfInterest() throws Exception {
		String query = new LinguisticFeaturesPanel().generateQuery("Bank", "NN", new String[][] { { "sitzen", "LEX", "2", "Park", "" } });
		// Expected encoding: "$" is %24, "=" is %3D and "#" is %23, so the LEX row becomes
		// "$l=sitzen #2 Park" in quotes, and the empty tag leaves Park without a tag.
		assertEquals("+Bank+with+%24p%3DNN+\"%24l%3Dsitzen+%232+Park\"", query);
	}

	/** The query built in the wizard: one feature column a context row, one query a combination of them. */
	@Test
	public void queriesEachCombinationOfTheContextRows() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot());
		// The run goes through a Future so the test thread can drive the wizard while the process
		// is under way; Screens.finish collects it after the wizard closes.
		Future<ProcessRun> process = Screens.start(() -> run.run("<operator id='q' key='linguistic_query'>"
				+ "<parameter key='configure_operator' value='true'/><parameter key='context size' value='0'/></operator>"));
		Window wizard = Screens.windowWith(LinguisticFeaturesPanel.class);
		String[][] rows = { { "Die", "ART", "0", "Bank", "NN" }, { "einer", "ART", "0", "Bank", "NN" },
				{ "der", "ART", "0", "Bank", "NN" }, { "warmen", "ADJA", "0", "Bank", "NN" } };
		// Pressing rows.length − 1 times, here 3, relies on the table starting with one row, so it
		// ends with four.
		for (int i = 1; i < rows.length; i++) {
			Screens.press(wizard, "Add context");
		}
		JTable context = Screens.find(wizard, JTable.class);
		// Swing components are changed inside Screens.edt rather than directly from the test
		// thread.
		Screens.edt(() -> {
			Screens.find(wizard, JTextField.class).setText("Bank");
			Screens.find(wizard, JComboBox.class).setSelectedItem("NN");
			for (int i = 0; i < rows.length; i++) {
				for (int j = 0; j < rows[i].length; j++) {
					// Columns in order: context word, its tag, distance, word of interest, its
					// tag, the same layout the feature names below are built from.
					context.setValueAt(rows[i][j], i, j);
				}
			}
		});
		Screens.close(wizard);
		Screens.finish(process);
		ExampleSet hits = run.set("q.example set of query results");
		StringBuilder found = new StringBuilder();
		for (Example hit : hits) {
			found.append(hit.getValueAsString(hits.getAttributes().get("match"))).append(':');
			// a feature column a row, named after its query (URL-encoded as the wizard sends it)
			for (int j = 0; j < rows.length; j++) {
				// For row 0 this gives "Die+with+%24p%3DART+%230+Bank+with+%24p%3DNN+%3D1"; the
				// trailing number is the 1-based row.
				String feature = rows[j][0] + "+with+%24p%3D" + rows[j][1] + "+%23" + rows[j][2] + "+" + rows[j][3] + "+with+%24p%3D" + rows[j][4] + "+%3D" + (j + 1);
				found.append(hit.getValueAsString(hits.getAttributes().get(feature)));
			}
			// Each line reads match, a colon, then one 0/1 digit per context row in row order, so
			// 1010 sets the features of rows 1 and 3.
			found.append('\n');
		}
		// the stand-in matches a word by form or lemma, so "Die Bank" also has the feature "der Bank"
		assertEquals(" warmen Bank:0001\n der Bank:0010\n der Bank:0010\n der Bank:0010\n einer Bank:0100\n" + " Die Bank:1010\n".repeat(5), found.toString());
	}
}
