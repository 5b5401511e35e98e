/*
 * Runs pos_filter with configure_operator set, which opens the PosTaggedFeaturesPanel wizard
 * before filtering. The test fills two context rows, closes the wizard and checks which tagged
 * texts pass.
 */
package com.solrevex.kobra.filter;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.util.concurrent.Future;

import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.kobra.ProcessRun;
import com.solrevex.kobra.Screens;
import com.solrevex.kobra.inter.PosTaggedFeaturesPanel;

/** The POS filter with the query built in its wizard before the run. */
public class PosFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keepsTheSequencesTheWizardsQueryMatches() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("tagged.csv",
				"text:string\n\"Haus_NN Auto_NN \"\n\"Haus_NNP Auto_NN \"\n\"Haus_NN Baum_NN \"\n");
		Future<ProcessRun> process = Screens.start(() -> run.run("<input id='t' file='tagged.csv'/>"
				+ "<operator id='f' key='pos_filter'><parameter key='configure_operator' value='true'/></operator>"
				+ "<connect from='t' to='f.example set'/>"));
		Window wizard = Screens.windowWith(PosTaggedFeaturesPanel.class);
		JTable context = Screens.find(wizard, JTable.class);
		// each row's alternative matches as it does alone
		String[][] rows = { { "Haus", "NN", "1", "Auto", "NN" }, { "Haus", "NN", "0", "Baum", "NN" } };
		// The table starts with one row; Add context makes room for the second row. Each row's
		// five cells go to columns 0 to 4.
		Screens.press(wizard, "Add context");
		Screens.edt(() -> {
			for (int i = 0; i < rows.length; i++) {
				for (int j = 0; j < rows[i].length; j++) {
					context.setValueAt(rows[i][j], i, j);
				}
			}
		});
		Screens.close(wizard);
		Screens.finish(process);
		// Haus_NNP passes too: in the built pattern, Haus_NN is followed by [^\s]{0,1}, which
		// takes the extra P.
		assertEquals("text\nHaus_NN Auto_NN \nHaus_NNP Auto_NN \nHaus_NN Baum_NN \n", run.csv("f.example set"));
	}
}
