/*
 * Starts the mains of the annotation dialogs and of the query panels, finds the window each opens,
 * and checks its demo table or the query it builds. Dialog mains run in a background thread and
 * are closed and awaited there. Panel mains run on the event thread and their frames are disposed
 * afterwards. retrieve is the shared step that fills a panel and reads its query back.
 */
package com.solrevex.kobra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

import com.solrevex.kobra.annotation.AnnotationDialog;
import com.solrevex.kobra.annotation.TreeAnnotationDialog;
import com.solrevex.kobra.inter.DDCFeaturesPanel;
import com.solrevex.kobra.inter.LingFeaturesPanel;
import com.solrevex.kobra.inter.LinguisticFeaturesPanel;
import com.solrevex.kobra.inter.PosTaggedFeaturesPanel;

/** The screens' mains open their demos (the panels' frames exit on close, so they are disposed). */
public class MainsTest {

	/** Fills the word and the first context row, presses Retrieve and returns the query field's text. */
	static String retrieve(Window w, String word, String tag, String... cells) throws Exception {
		// The table is looked up outside the event-thread block so the lambda can use it. The
		// cells fill columns 0 up to cells.length - 1 of row 0, in the given order.
		JTable table = Screens.find(w, JTable.class);
		Screens.edt(() -> {
			Screens.all(w, JTextField.class).get(0).setText(word);
			Screens.find(w, JComboBox.class).setSelectedItem(tag);
			for (int j = 0; j < cells.length; j++) {
				table.setValueAt(cells[j], 0, j);
			}
		});
		Screens.press(w, "Retrieve");
		List<JTextField> fields = Screens.all(w, JTextField.class);
		// The query shows in the last text field in tree order, after the word field that index 0
		// fills.
		return fields.get(fields.size() - 1).getText();
	}

	@Test
	public void annotationDialogsShowTheirDemoTables() throws Exception {
		// main runs in the background so this thread can find and close its dialog; finish then
		// waits up to 30 seconds for main to return.
		Future<Object> main = Screens.start(() -> {
			AnnotationDialog.main(new String[0]);
			return null;
		});
		AnnotationDialog dia = Screens.window(AnnotationDialog.class);
		assertEquals("Auto", Screens.find(dia, JTable.class).getValueAt(1, 0));
		Screens.close(dia);
		Screens.finish(main);
		main = Screens.start(() -> {
			TreeAnnotationDialog.main(new String[0]);
			return null;
		});
		TreeAnnotationDialog tree = Screens.window(TreeAnnotationDialog.class);
		assertEquals("Hallo", Screens.find(tree, JTable.class).getValueAt(0, 0));
		Screens.close(tree);
		Screens.finish(main);
	}

	@Test
	public void queryPanelsBuildTheirQueries() throws Exception {
		Screens.edt(() -> PosTaggedFeaturesPanel.main(new String[0]));
		Window pos = Screens.windowWith(PosTaggedFeaturesPanel.class);
		// With an empty word and tag, the query is just the context row. Distance 1 becomes
		// [^\s]{0,1}[\s]+ between Haus_NN and Auto_NN.
		assertEquals("Haus_NN[^\\s]{0,1}[\\s]+Auto_NN ", retrieve(pos, "", "", "Haus", "NN", "1", "Auto", "NN"));
		Screens.edt(pos::dispose);

		Screens.edt(() -> DDCFeaturesPanel.main(new String[0]));
		Window ddc = Screens.windowWith(DDCFeaturesPanel.class);
		assertEquals(" Haus with $p=NN \"alte with $p=ADJA #2 steht with $p=VVFIN\"", retrieve(ddc, "Haus", "NN", "alte", "ADJA", "2", "steht", "VVFIN"));
		Screens.edt(ddc::dispose);

		Screens.edt(() -> LinguisticFeaturesPanel.main(new String[0]));
		Window ling = Screens.windowWith(LinguisticFeaturesPanel.class);
		// This panel URL-encodes its query: $ becomes %24, = becomes %3D, # becomes %23 and spaces
		// become +. The tag LEX puts the word under $l= instead of $p=.
		assertEquals("+%24l%3DHaus+\"alte+with+%24p%3DADJA+%232+steht+with+%24p%3DVVFIN\"", retrieve(ling, "Haus", "LEX", "alte", "ADJA", "2", "steht", "VVFIN"));
		Screens.edt(ling::dispose);

		Screens.edt(() -> LingFeaturesPanel.main(new String[0]));
		Window early = Screens.windowWith(LingFeaturesPanel.class);
		// A second alternative follows after ||, with every context cell replaced by *.
		assertEquals(" Haus with $p=NN \"alte with $p=ADJA #2 steht with $p=VVFIN\" || Haus with $p=NN \"* with $p=* #* * with $p=*\"",
				retrieve(early, "Haus", "NN", "alte", "ADJA", "2", "steht", "VVFIN"));
		// Retrieve closes its window
		assertFalse(early.isDisplayable());
	}
}
