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
import com.solrevex.kobra.inter.LingFeaturesPanel;
import com.solrevex.kobra.inter.PosTaggedFeaturesPanel;

/** The screens' mains open their demos (the panels' frames exit on close, so they are disposed). */
public class MainsTest {

	static void fillRow(Window w, String... cells) throws Exception {
		JTable table = Screens.find(w, JTable.class);
		Screens.edt(() -> {
			for (int j = 0; j < cells.length; j++) {
				table.setValueAt(cells[j], 0, j);
			}
		});
	}

	@Test
	public void annotationDialogsShowTheirDemoTables() throws Exception {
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
		fillRow(pos, "Haus", "NN", "1", "Auto", "NN");
		Screens.press(pos, "Retrieve");
		List<JTextField> fields = Screens.all(pos, JTextField.class);
		assertEquals("Haus_NN[^\\s]{0,1}[\\s]+Auto_NN ", fields.get(fields.size() - 1).getText());
		Screens.edt(pos::dispose);

		Screens.edt(() -> LingFeaturesPanel.main(new String[0]));
		Window ling = Screens.windowWith(LingFeaturesPanel.class);
		Screens.edt(() -> {
			Screens.all(ling, JTextField.class).get(0).setText("Haus");
			Screens.find(ling, JComboBox.class).setSelectedItem("NN");
		});
		fillRow(ling, "alte", "ADJA", "2", "steht", "VVFIN");
		Screens.press(ling, "Retrieve");
		fields = Screens.all(ling, JTextField.class);
		assertEquals(" Haus with $p=NN \"alte with $p=ADJA #2 steht with $p=VVFIN\" || Haus with $p=NN \"* with $p=* #* * with $p=*\"",
				fields.get(fields.size() - 1).getText());
		// Retrieve closes its window
		assertFalse(ling.isDisplayable());
	}
}
