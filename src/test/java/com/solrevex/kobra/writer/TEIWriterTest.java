/*
 * Runs tei_writer on a plain-text document and compares the whole XML it returns under w.document
 * as one string.
 */
package com.solrevex.kobra.writer;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.kobra.ProcessRun;

public class TEIWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void replacesTheTokensWithTheParsedDocument() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("text.txt", "Die Katze schläft.").run(
				"<input id='t' file='text.txt'/><operator id='w' key='tei_writer'/><connect from='t' to='w.document'/>");
		// Each token becomes a w element holding an ana element with lemma, part of speech and
		// word, then the lowercased lemma as text; every w and the s carry id 0.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ddc_document id=\"1\"><header/><text/><s id=\"0\" next=\"0\">"
				+ "<w id=\"0\" t=\"Die\"><ana lemma=\"die\" pos=\"ART\" word=\"Die\"/>die</w>"
				+ "<w id=\"0\" t=\"Katze\"><ana lemma=\"katze\" pos=\"NN\" word=\"Katze\"/>katze</w>"
				+ "<w id=\"0\" t=\"schläft\"><ana lemma=\"schläft\" pos=\"VVFIN\" word=\"schläft\"/>schläft</w>"
				+ "<w id=\"0\" t=\".\"><ana lemma=\".\" pos=\"$.\" word=\".\"/>.</w></s></ddc_document>",
				run.results.get("w.document").toString());
	}
}
