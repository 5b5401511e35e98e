/*
 * Runs annotation processes through ProcessRun in a background thread and finds the dialog each
 * opens. The test edits the dialog's table and columns on the event thread, ends the dialog with
 * Next or its close box, and then checks the outputs once the process has finished. The three
 * process strings wire CSV inputs to the annotation, tree_annotation and word_annotation
 * operators. addColumn and mark are the shared steps. CloseAndRun lets one test run the launcher
 * in a JVM of its own.
 */
package com.solrevex.kobra.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.Future;

import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.Highlighter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.Launcher;
import com.solrevex.kobra.ProcessRun;
import com.solrevex.kobra.Screens;
import com.solrevex.kobra.visualization.pta.ParseTreePanel;

/** The annotation dialogs, driven as a user would under Xvfb. */
public class AnnotationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each text carries a label and a start and end offset. In "A dog barked" the span 2 to 5
	 * covers "dog", and in the first text 4 to 7 covers "cat".
	 */
	static final String TEXTS = "text:string,label:nominal:label,start_pos,end_pos\n"
			+ "The cat sat on the mat,yes,4,7\nA dog barked,no,2,5\n";

	static final String ANNOTATE = "<input id='t' file='texts.csv'/>"
			+ "<operator id='a' key='annotation'><parameter key='text_attribute' value='text'/></operator>"
			+ "<connect from='t' to='a.example input set'/>";

	static final String ANNOTATE_TREES = "<input id='t' file='trees.csv'/>"
			+ "<operator id='a' key='tree_annotation'><parameter key='text_attribute' value='tree'/></operator>"
			+ "<connect from='t' to='a.example input set'/>";

	static final String ANNOTATE_WORDS = "<input id='w' file='words.csv'/><input id='s' file='senses.csv'/>"
			+ "<operator id='a' key='word_annotation'><parameter key='text_attribute' value='word'/></operator>"
			+ "<connect from='w' to='a.example input set'/><connect from='s' to='a.annotation input set'/>";

	/** Adds an annotation column through the input panel. */
	static void addColumn(Window dia, String name, String values) throws Exception {
		// The first text field takes the column name and the second its comma-separated values,
		// which may be empty. Both are set in one event-thread call, so they are in place before
		// Add is pressed.
		Screens.edt(() -> {
			Screens.all(dia, JTextField.class).get(0).setText(name);
			Screens.all(dia, JTextField.class).get(1).setText(values);
		});
		Screens.press(dia, "Add");
	}

	/** The span the text renderer marks in a row. */
	static int[] mark(JTable table, int row) throws Exception {
		int[] span = new int[2];
		Screens.edt(() -> {
			// Asks the renderer for the component JTable would paint for that row. The first
			// highlight's offsets are copied into the array because the lambda cannot assign a
			// local.
			Component c = table.getCellRenderer(row, 0).getTableCellRendererComponent(table, table.getValueAt(row, 0), false, false, row, 0);
			Highlighter.Highlight h = ((TableCellLongTextRenderer) c).getHighlighter().getHighlights()[0];
			span[0] = h.getStartOffset();
			span[1] = h.getEndOffset();
		});
		return span;
	}

	@Test
	public void annotatesTextsAndWritesTheLabelBack() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("texts.csv", TEXTS);
		Future<ProcessRun> process = Screens.start(() -> run.run(ANNOTATE));
		AnnotationDialog dia = Screens.window(AnnotationDialog.class);
		JTable table = Screens.find(dia, JTable.class);
		assertEquals("yes", table.getValueAt(0, 1));
		addColumn(dia, "topic", "");
		// the match is marked, also after the user sorted the texts
		Screens.edt(() -> table.getRowSorter().toggleSortOrder(0));
		assertEquals("A dog barked", table.getValueAt(0, 0));
		assertEquals("[2, 5]", Arrays.toString(mark(table, 0)));
		// Row indexes here are view rows after the sort: row 0 is the dog text and row 1 the cat
		// text, whose label changes from yes to no.
		Screens.edt(() -> {
			table.setValueAt("dogs", 0, 2);
			table.setValueAt("cats", 1, 2);
			table.setValueAt("no", 1, 1);
		});
		Screens.press(dia, "Next");
		Screens.finish(process);
		// The annotation output lists the rows in model order, so the cat row with cats comes
		// before the dog row with dogs.
		assertEquals("label,text,start_pos,end_pos\nno,The cat sat on the mat,4,7\nno,A dog barked,2,5\n", run.csv("a.example output set"));
		assertEquals("label,topic\nno,cats\nno,dogs\n", run.csv("a.annotation output set"));
	}

	@Test
	public void deleteLastLeavesTheColumnOut() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("texts.csv", TEXTS);
		Future<ProcessRun> process = Screens.start(() -> run.run(ANNOTATE));
		AnnotationDialog dia = Screens.window(AnnotationDialog.class);
		addColumn(dia, "topic", "animals,other");
		addColumn(dia, "draft", "");
		Screens.press(dia, "Delete last");
		Screens.edt(() -> Screens.find(dia, JTable.class).setValueAt("animals", 0, 2));
		Screens.press(dia, "Next");
		Screens.finish(process);
		// Delete last removed the draft column, so only label and topic remain. The dog row's
		// topic was never set and comes out as ?.
		assertEquals("label,topic\nyes,animals\nno,?\n", run.csv("a.annotation output set"));
	}

	@Test
	public void drawsParseTreesAndKeepsTheAnnotations() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("trees.csv",
				"tree:string,start_pos,end_pos\n\"(S (NP (DT the) (NN cat)) (VP (VBZ sleeps)))\",0,3\n\"(S (NP (NNP Rex)) (VP (VBD barked)))\",0,3\n");
		Future<ProcessRun> process = Screens.start(() -> run.run(ANNOTATE_TREES));
		TreeAnnotationDialog dia = Screens.window(TreeAnnotationDialog.class);
		JTable table = Screens.find(dia, JTable.class);
		// The first cell renders as a panel that holds a ParseTreePanel. The row height must reach
		// the tree's preferred height for the whole tree to show.
		JPanel cell = (JPanel) table.getCellRenderer(0, 0).getTableCellRendererComponent(table, table.getValueAt(0, 0), false, false, 0, 0);
		ParseTreePanel tree = Screens.find(cell, ParseTreePanel.class);
		assertTrue(tree.getPreferredSize().height > 50);
		assertTrue(table.getRowHeight(0) >= tree.getPreferredSize().height);
		Screens.edt(() -> Screens.all(dia, JTextField.class).get(0).setText("animacy"));
		Screens.press(dia, "Add");
		Screens.edt(() -> {
			table.setValueAt("animate", 0, 1);
			table.setValueAt("animate", 1, 1);
		});
		// The tree dialog is ended by its close box, and the values typed into the table still
		// reach the output.
		Screens.close(dia);
		Screens.finish(process);
		assertEquals("animacy\nanimate\nanimate\n", run.csv("a.annotation output set"));
	}

	@Test
	public void treeAnnotationKeepsDeletedColumnsOutAndEarlierChoices() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("trees.csv", "tree:string\n\"(S (NP (NNP Rex)) (VP (VBD barked)))\"\n");
		Future<ProcessRun> process = Screens.start(() -> run.run(ANNOTATE_TREES));
		TreeAnnotationDialog dia = Screens.window(TreeAnnotationDialog.class);
		JTable table = Screens.find(dia, JTable.class);
		addColumn(dia, "animacy", "animate,inanimate");
		addColumn(dia, "draft", "");
		Screens.press(dia, "Delete last");
		addColumn(dia, "note", "");
		// Column 1, animacy, was added with a value list and still has a DefaultCellEditor after a
		// Delete last and a later Add.
		assertTrue(table.getColumnModel().getColumn(1).getCellEditor() instanceof DefaultCellEditor);
		Screens.edt(() -> {
			table.setValueAt("animate", 0, 1);
			table.setValueAt("barks", 0, 2);
		});
		Screens.close(dia);
		Screens.finish(process);
		// The output keeps the columns left after the deletion, in the order they were added.
		assertEquals("animacy,note\nanimate,barks\n", run.csv("a.annotation output set"));
	}

	/** Closes the first window the run opens, as a user does, and runs the launcher's main. */
	public static class CloseAndRun {
		/**
		 * The background task waits for the first shown window and closes it, while the launcher's
		 * main runs the process file from args on this thread.
		 */
		public static void main(String[] args) throws Exception {
			Screens.start(() -> {
				Screens.close(Screens.window(Window.class));
				return null;
			});
			Launcher.main(args);
		}
	}

	@Test
	public void theRunEndsOnceTheClosedDialogsOutputsArePrinted() throws Exception {
		// start runs CloseAndRun in a separate JVM and returns null if that JVM has not ended
		// within a minute.
		String out = new ProcessRun(tmp.getRoot()).file("trees.csv", "tree:string\n\"(S (NP (NNP Rex)) (VP (VBD barked)))\"\n")
				.start(CloseAndRun.class, ANNOTATE_TREES);
		assertTrue("the run did not end", out != null && out.contains("== a.annotation output set"));
	}

	@Test
	public void wordAnnotationShowsAndDeliversTheEditedAnnotations() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv", "word:string\nbank\nbark\n")
				.file("senses.csv", "sense:string\nbank1\nbark1\n");
		Future<ProcessRun> process = Screens.start(() -> run.run(ANNOTATE_WORDS));
		AnnotationDialog dia = Screens.window(AnnotationDialog.class);
		JTable table = Screens.find(dia, JTable.class);
		// The annotation set's rows line up with the words, so the second sense shows next to the
		// second word.
		assertEquals("bark1", table.getValueAt(1, 1));
		Screens.edt(() -> table.setValueAt("bank2", 0, 1));
		Screens.press(dia, "Next");
		Screens.finish(process);
		assertEquals("sense\nbank2\nbark1\n", run.csv("a.annotation output set"));
	}

	@Test
	public void wordAnnotationTakesAShorterAnnotationSet() throws Exception {
		// senses.csv has one row for two words. The second word's sense is typed into row 1 and
		// appears in the output.
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("words.csv", "word:string\nbank\nbark\n")
				.file("senses.csv", "sense:string\nbank1\n");
		Future<ProcessRun> process = Screens.start(() -> run.run(ANNOTATE_WORDS));
		AnnotationDialog dia = Screens.window(AnnotationDialog.class);
		Screens.edt(() -> Screens.find(dia, JTable.class).setValueAt("bark1", 1, 1));
		Screens.press(dia, "Next");
		Screens.finish(process);
		assertEquals("sense\nbank1\nbark1\n", run.csv("a.annotation output set"));
	}
}
