/*
 * Checks that the germanet and open_thesaurus operators turn the same five words into the same
 * word-by-word relation matrix, read back as CSV.
 */
package com.solrevex.kobra.transformation;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.kobra.ProcessRun;
import com.solrevex.kobra.StandIn;

/** GermaNetOperator and OpenThesaurusOperator. */
public class LexiconMatrixTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * StandIn.start() runs before each process; the words are read from the word attribute and the
	 * output set is returned as CSV text.
	 */
	private String matrix(String key) throws Exception {
		StandIn.start();
		String set = new ProcessRun(tmp.getRoot()).file("words.csv", "word:string\nBank\nSparkasse\nStuhl\nsitzbank\nHund\n")
				.run("<input id='w' file='words.csv'/><operator id='m' key='" + key + "'><parameter key='attribute' value='word'/></operator>"
						+ "<connect from='w' to='m.example set input'/>")
				.csv("m.example set output");
		return set;
	}

	// Bank: hypernym of Sparkasse (money) and synonym of Sitzbank (seat, any case); Stuhl is only a sibling
	static final String MATRIX = "Bank,Sparkasse,Stuhl,sitzbank,Hund\n1,1,0,1,0\n1,1,0,0,0\n0,0,1,0,0\n1,0,0,1,0\n0,0,0,0,1\n";

	@Test
	public void germaNetRelationMatrix() throws Exception {
		assertEquals(MATRIX, matrix("germanet"));
	}

	@Test
	public void openThesaurusRelationMatrix() throws Exception {
		assertEquals(MATRIX, matrix("open_thesaurus"));
	}
}
