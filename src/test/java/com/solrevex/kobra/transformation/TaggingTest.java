/*
 * Runs each tagging operator on a small German CSV through ProcessRun and compares the operator's
 * output with the tokens, tags, lemmas or parse trees the models give, mostly as CSV text. Each
 * test builds its process from XML snippets. run wires one input file into one operator, and param
 * formats that operator's parameters. TAGGER and PARSER resolve against the working directory, so
 * the models folder must sit beside it. The TemporaryFolder rule gives each test a fresh root for
 * its input file.
 */
package com.solrevex.kobra.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.kobra.ProcessRun;

/** The German Stanford tagger and parser jobs; the models come from scripts/setup-models.sh. */
public class TaggingTest {

	static final String TAGGER = new File("models/german-fast.tagger").getAbsolutePath();

	static final String PARSER = new File("models/germanPCFG.ser.gz").getAbsolutePath();

	/**
	 * The header gives text a string type and gives topic the label role with no type. The
	 * sentences hold no commas, which would split a row's text cell.
	 */
	static final String SENTENCES = "text:string,topic::label\nDie Katze schläft auf dem Sofa.,tier\n"
			+ "Der Hund liest ein neues Buch.,tier\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a process with one input and one operator keyed by key, and connects the file to the
	 * operator's "example set" port. params goes raw inside the operator element, so it must
	 * already be parameter XML such as param gives.
	 */
	private ProcessRun run(String key, String params, String input) throws Exception {
		return new ProcessRun(tmp.getRoot()).file("in.csv", input).run("<input id='in' file='in.csv'/>"
				+ "<operator id='op' key='" + key + "'>" + params + "</operator><connect from='in' to='op.example set'/>");
	}

	/**
	 * The value goes between single quotes as is, so it must hold no single quote or XML-special
	 * character.
	 */
	private static String param(String key, String value) {
		return "<parameter key='" + key + "' value='" + value + "'/>";
	}

	@Test
	public void posTaggerWritesWordTagPairsOrAppendsTheTags() throws Exception {
		// With append false, the output holds only the PoS Sequence column, and each token is
		// written as word_tag followed by a space.
		assertEquals("PoS Sequence\nDie_ART Katze_NN schläft_VVFIN auf_APPR dem_ART Sofa_NN ._$. \n"
				+ "Der_ART Hund_NN liest_VVFIN ein_ART neues_ADJA Buch_NN ._$. \n",
				run("pos_tagger", param("model", TAGGER) + param("append", "false"), SENTENCES).csv("op.example set"));
		// Without the append parameter, the tag sequence is added as a further column with a space
		// before each tag, and topic is written first.
		assertEquals("topic,text,PoS Sequence\ntier,Die Katze schläft auf dem Sofa., ART NN VVFIN APPR ART NN $.\n"
				+ "tier,Der Hund liest ein neues Buch., ART NN VVFIN ART ADJA NN $.\n",
				run("pos_tagger", param("model", TAGGER), SENTENCES).csv("op.example set"));
	}

	@Test
	public void posFilterKeepsTheFullyMatchingTagSequences() throws Exception {
		// Tags once and feeds the same tagged set to two filters. f's expression allows either ART
		// ADJA or APPR ART after the verb, so both sentences match; $ and . are escaped for the
		// regular expression. g's query ends after the fourth tag and matches neither, so only
		// sequences the query covers whole are kept.
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("in.csv", SENTENCES).run("<input id='in' file='in.csv'/>"
				+ "<operator id='tag' key='pos_tagger'>" + param("model", TAGGER) + "</operator>"
				+ "<operator id='f' key='pos_filter'>" + param("query", " ART NN VVFIN (ART ADJA|APPR ART) NN \\$\\.")
				+ param("text attribute", "PoS Sequence") + "</operator><operator id='g' key='pos_filter'>"
				+ param("query", " ART NN VVFIN ART") + "</operator>"
				+ "<connect from='in' to='tag.example set'/><connect from='tag.example set' to='f.example set'/>"
				+ "<connect from='tag.example set' to='g.example set'/>");
		assertEquals(2, run.set("f.example set").size());
		assertEquals(0, run.set("g.example set").size());
	}

	/**
	 * Only the tail from the morph header on is pinned down. Lemmas come lower-cased, with the
	 * final period as a token of its own.
	 */
	@Test
	public void baseFormWritesTheLemmas() throws Exception {
		// the last row takes the cached lemmas of the split token "Buch."
		assertTrue(run("base_form", param("model", TAGGER), SENTENCES + "Buch.,tier\n").csv("op.example set")
				.endsWith("morph\ntier,Die Katze schläft auf dem Sofa.,die katze schläft auf dem sofa . \n"
						+ "tier,Der Hund liest ein neues Buch.,der hund liest ein neues buch . \ntier,Buch.,buch . \n"));
	}

	@Test
	public void basewordFormatterMergesTheColumnsOfOneLemma() throws Exception {
		// Haus and haus share one base form, so their columns are summed: row 2,1,1 gives haus 3
		// and garten 1, and row 0,2,0 gives 2 and 0.
		ProcessRun run = run("baseword_formatter", param("model", TAGGER), "Haus,haus,Garten\n2,1,1\n0,2,0\n");
		assertEquals("haus,garten\n3,1\n2,0\n", run.csv("op.example set term-document matrix of base forms"));
		// The word list keeps the first spelling seen, Haus, and numbers the base forms from 1.
		assertEquals("Word,ID\nHaus,1\nGarten,2\n", run.csv("op.example set of base form words"));
	}

	@Test
	public void conllFormatGivesATokenARow() throws Exception {
		// Batch is the text's row number from 1, and each token gets its own row, with its tag
		// when pos is true.
		String rows = run("conll_format", param("attribute", "text") + param("pos", "true") + param("model", TAGGER),
				SENTENCES).csv("op.example set");
		assertTrue(rows, rows.startsWith("Batch,Token,POS\n1,Die,ART\n1,Katze,NN\n"));
		assertTrue(rows, rows.endsWith("2,Buch,NN\n2,.,$.\n"));
		// Without pos and model, the POS column is left out and the sentence-final period gets no
		// row.
		assertEquals("Batch,Token\n1,Die\n1,Katze\n", run("conll_format", param("attribute", "text"),
				"text:string\nDie Katze.\n").csv("op.example set"));
	}

	@Test
	public void conllFormatKeepsATokenWithASlash() throws Exception {
		// The slashed form must stay one token, und/oder, rather than being split at the slash.
		String rows = run("conll_format", param("attribute", "text") + param("pos", "true") + param("model", TAGGER),
				"text:string\nKatzen und/oder Hunde.\n").csv("op.example set");
		assertTrue(rows, rows.contains("\n1,und/oder,"));
	}

	@Test
	public void conllFormatLabelsLabelsTheMarkedToken() throws Exception {
		// The text between the <$$> markers takes the row's entity label ORT, every other token
		// gets O, and the markers themselves give no token.
		assertEquals("Batch,Label,Token,POS\n1,O,Der,ART\n1,O,Zug,NN\n1,O,fährt,VVFIN\n1,O,nach,APPR\n"
				+ "1,ORT,Berlin,NE\n1,O,.,$.\n",
				run("conll_format_labels", param("attribute", "text") + param("pos", "true") + param("model", TAGGER),
						"text:string,entity::label\nDer Zug fährt nach <$$>Berlin</$$>.,ORT\n").csv("op.example set"));
	}

	@Test
	public void conllFormatLabelsWithoutTaggingWritesNoEmptyTokens() throws Exception {
		// Without tagging, both sentences of one text share batch 1 and neither period gets a row.
		assertEquals("Batch,Label,Token\n1,O,Der\n1,O,Zug\n1,O,hält\n1,O,Er\n1,O,fährt\n1,O,nach\n1,ORT,Berlin\n",
				run("conll_format_labels", param("attribute", "text"), "text:string,entity::label\nDer Zug hält. Er fährt nach <$$>Berlin</$$>.,ORT\n")
						.csv("op.example set"));
	}

	@Test
	public void treeTaggerParsesEachText() throws Exception {
		// append false leaves only the Parse Tree column, with one bracketed tree per text rooted
		// at ROOT.
		assertEquals("Parse Tree\n(ROOT (S (NP (ART Die) (NN Katze)) (VVFIN schläft) (PP (APPR auf) (ART dem) (NN Sofa)) ($. .)))\n"
				+ "(ROOT (S (NP (ART Der) (NN Hund)) (VVFIN liest) (NP (ART ein) (ADJA neues) (NN Buch)) ($. .)))\n",
				run("tree_tagger", param("model", PARSER) + param("append", "false"), SENTENCES).csv("op.example set"));
	}
}
