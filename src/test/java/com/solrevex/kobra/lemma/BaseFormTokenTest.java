/*
 * Tags a German sentence with base_form_token while language says english. The German tags in the
 * expected document can therefore come only from the model file passed by its absolute path.
 */
package com.solrevex.kobra.lemma;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.kobra.ProcessRun;

public class BaseFormTokenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tagsEachTokenWithTheUsersModel() throws Exception {
		// english with a German model: only the user's model file gives German tags
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("text.txt", "Die Katze schläft.").run(
				"<input id='t' file='text.txt'/><operator id='b' key='base_form_token'>"
						+ "<parameter key='language' value='english'/><parameter key='model' value='"
						+ new File("models/german-fast.tagger").getAbsolutePath() + "'/></operator>"
						+ "<connect from='t' to='b.document'/>");
		assertEquals("Die_ART  Katze_NN  schläft_VVFIN ._$. ", run.results.get("b.document").toString());
	}
}
