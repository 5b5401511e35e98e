/*
 * Checks the XMLNavigator window on two XML files: a sentences file that main finds under ICICLE
 * in the working folder, and a trees file passed to the constructor. The list shows one entry per
 * sentence, and the count label follows the selected sentence's number of parse elements.
 */
package com.solrevex.kobra.visualization.pta;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.kobra.Screens;

/** The navigator over a parses file: a sentences file from its main, a trees file. */
public class XMLNavigatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsTheSentencesWithTheirParseCounts() throws Exception {
		File parses = new File(tmp.getRoot(), "ICICLE/bc-parses.xml");
		parses.getParentFile().mkdirs();
		// The first sentence has a string attribute and two parses; the second has no string and
		// one parse.
		Files.write(parses.toPath(), ("<sentences><sentence string='the old man the boats'><parse>(S ..)</parse><parse>(S ...)</parse></sentence>\n"
				+ "<sentence><parse><w>time</w> <w>flies</w></parse></sentence></sentences>").getBytes("UTF-8"));
		String workingFolder = System.getProperty("user.dir");
		// main reads relative to user.dir, so it points at the temporary folder only while main
		// runs.
		System.setProperty("user.dir", tmp.getRoot().getPath());
		try {
			XMLNavigator.main(new String[0]);
		} finally {
			System.setProperty("user.dir", workingFolder);
		}
		XMLNavigator nav = Screens.window(XMLNavigator.class);
		assertEquals(2, nav.sentenceList.getModel().getSize());
		assertEquals("the old man the boats", nav.sentenceList.getModel().getElementAt(0).toString());
		// a sentence without its string shows the words of its first parse
		assertEquals("time flies", nav.sentenceList.getModel().getElementAt(1).toString());
		// Before any selection the label shows the first sentence's two parses.
		assertEquals("2", nav.howManyParsesLabel.getText());
		// The selection is made on the event thread; the second sentence has one parse.
		Screens.edt(() -> nav.sentenceList.setSelectedIndex(1));
		assertEquals("1", nav.howManyParsesLabel.getText());
		Screens.edt(nav::dispose);

		File trees = new File(tmp.getRoot(), "trees.xml");
		Files.write(trees.toPath(), "<trees string='time flies'><tree>(S ..)</tree><tree>(S ...)</tree><tree>(NP ..)</tree></trees>".getBytes("UTF-8"));
		// A root of trees rather than sentences gives a summary label counting its three tree
		// elements.
		XMLNavigator summary = new XMLNavigator(trees.getPath());
		assertEquals("There are 3 parses", Screens.find(summary, JLabel.class).getText());
	}
}
