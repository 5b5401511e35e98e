package com.solrevex.kobra.inter;

import com.solrevex.operator.Operator;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Variant bound to an operator. Retrieving the query wakes a thread waiting on that operator and
 * closes the window. It has a fixed two-row context table.
 */
public class LingFeaturesPanel extends JPanel {
	// Helper class
	public class LingTriple {
		String left;
		String right;
		String distance;
	}

	// STTS tags
	String[] STTSTags =
			new String[] { "\\,", "", "LEX", "NN", "NE", "ADJA", "ADJD", "CARD", "VMFIN", "VAFIN", "VVFIN", "VAIMP", "VVIMP", "VVINF", "VAINF", "VMINF", "VVIZU", "VVPP", "VMPP",
					"VAPP", "ART", "PPER", "PRF" };

	JPanel wordPanel;
	JPanel contextPanel;

	String word;
	JTextArea inputWord;
	JTextField wordOfInterest;

	String type;
	JComboBox typeOfWordOfInterest;

	JTable context;
	String[] columnNames = { "Word Left", "Type Left", "Distance", "Word Right", "Type Right" };

	JPanel retrievalPanel;
	JTextField query;

	/**
	 * Helper method to generate the query. The structure of context is:
	 * {wordleft,typeleft,distance,wordright,typeright}
	 */
	public String generateQuery(String word, String type, String[][] context) {
		// <word of interest> <context> ...
		String q = "";
		// Builds the query in the same form as DDCFeaturesPanel.generateQuery.
		String qInt = "";
		// Generate query for word of interest
		if (type == "LEX") {
			// This is a lemma
			qInt = "$l=" + word;
		} else if (type == "") {
			// This is a pure word
			qInt = word;
		} else {
			// A certain type
			qInt = word + " with $p=" + type;
		}
		// Run through context
		for (int i = 0; i < context.length; i++) {
			for (int j = 0; j < context[i].length; j++) {
				if (context[i][j] == null) {
					// Every cell of this table starts null, so cells left untouched become "*".
					context[i][j] = "*";
				}
			}
			// Generate context part
			// Each context word takes its type as the word of interest does: lemma, pure word or tag.
			String left = context[i][1] == "LEX" ? "$l=" + context[i][0] : context[i][1] == "" ? context[i][0] : context[i][0] + " with $p=" + context[i][1];
			String right = context[i][4] == "LEX" ? "$l=" + context[i][3] : context[i][4] == "" ? context[i][3] : context[i][3] + " with $p=" + context[i][4];
			q += " " + qInt + " \"" + left + " #" + context[i][2] + " " + right + "\"";
			if (i != context.length - 1) {
				q += " ||";
			}
		}
		return q;
	}

	Operator parent = null;
	JPanel current = null;

	public LingFeaturesPanel(Operator p) {
		parent = p;
		// Inside the listener, this is the listener itself, so the panel is kept here to find its
		// window.
		current = this;
		setLayout(new BorderLayout());

		// Add word of interest
		typeOfWordOfInterest = new JComboBox(STTSTags);

		wordOfInterest = new JTextField(20);

		inputWord = new JTextArea("Eingabe:");
		wordPanel = new JPanel();
		wordPanel.add(inputWord);
		wordPanel.add(wordOfInterest);
		wordPanel.add(typeOfWordOfInterest);
		add(wordPanel, BorderLayout.NORTH);

		// Add context where features need to be entered
		context = new JTable(new String[2][5], columnNames);
		contextPanel = new JPanel();
		contextPanel.add(new JScrollPane(context));
		JScrollPane scrollPane = new JScrollPane(context);
		scrollPane.setViewportView(context);

		// Add combo box to selected STTS tags
		TableCellEditor editor = new DefaultCellEditor(new JComboBox(STTSTags));
		context.getColumnModel().getColumn(1).setCellEditor(editor);
		context.getColumnModel().getColumn(4).setCellEditor(editor);
		add(scrollPane, BorderLayout.CENTER);

		// Parameter retrieval button
		JButton retrieve = new JButton("Retrieve");
		query = new JTextField(20);
		retrieve.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Extract all fields
				if (context.isEditing()) {
					context.getCellEditor().stopCellEditing();
				}
				String[][] tmpContext = new String[context.getRowCount()][context.getColumnCount()];
				for (int i = 0; i < context.getRowCount(); i++) {
					for (int j = 0; j < context.getColumnCount(); j++) {
						tmpContext[i][j] = (String) context.getValueAt(i, j);
					}
				}

				String q =
						generateQuery((String) wordOfInterest.getText(), (String) typeOfWordOfInterest.getSelectedItem(), tmpContext);
				query.setText(q);
				// notify requires holding the operator's monitor
				if (parent != null) {
					// notify wakes at most one thread waiting on the operator, and the query stays
					// only in the text field.
					synchronized (parent) {
						parent.notify();
					}
				}
				((JFrame) SwingUtilities.getWindowAncestor(current)).dispose();
			}
		});
		retrievalPanel = new JPanel();
		retrievalPanel.add(retrieve, BorderLayout.NORTH);
		retrievalPanel.add(query, BorderLayout.SOUTH);

		add(retrievalPanel, BorderLayout.SOUTH);
	}

	public static void main(String[] args) {
		// Testing
		JFrame f = new JFrame();
		f.setLocationRelativeTo(null);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With no operator the wake-up step is skipped, and the dispose cast holds because the
		// panel sits in a JFrame.
		f.add(new LingFeaturesPanel(null), BorderLayout.CENTER);
		f.pack();
		f.setVisible(true);
	}

}
