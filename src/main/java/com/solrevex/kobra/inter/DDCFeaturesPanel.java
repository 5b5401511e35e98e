/*
 * Swing form that builds a query string from a word of interest, its STTS tag and a table of
 * context rows, each row holding a left word, left type, distance, right word and right type.
 * generateQuery turns these into the query text. Retrieve shows that text in the query field,
 * getParameters returns it under LinguisticQueryOperator.PARAMETER_QUERY, and Add context appends
 * an empty row. As a ConfigurationWizardCreator, it opens a second panel in its own frame and,
 * once that frame is closed, writes that panel's query into the operator that asked for the
 * wizard. extractContext reads the quoted context part of such a query back into five-field rows.
 */
package com.solrevex.kobra.inter;

import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.gui.wizards.ConfigurationWizardCreator;
import com.solrevex.parameter.ParameterType;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

public class DDCFeaturesPanel extends JPanel implements ConfigurationWizardCreator {
	private static final long serialVersionUID = 1L;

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
	 * Operator set by createConfigurationWizard and written to when the wizard frame closes.
	 */
	LinguisticQueryOperator parent;

	/**
	 * Helper method to generate the query. The structure of context is:
	 * {wordleft,typeleft,distance,wordright,typeright}
	 */
	public String generateQuery(String word, String type, String[][] context) {
		// <word of interest> <context> ...
		String q = "";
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
				// Null cells, such as those in the table's first row, become the wildcard *, and
				// the caller's array is changed in place. Cells holding "" from rows added by Add
				// context stay empty.
				if (context[i][j] == null) {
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

	/**
	 * Generates the query string from the current parameters
	 */
	public String getCurrentQuery() {
		// Copies the table into a fresh array, so the null-to-* filling in generateQuery never
		// touches the table model.
		String[][] tmpContext = new String[context.getRowCount()][context.getColumnCount()];
		for (int i = 0; i < context.getRowCount(); i++) {
			for (int j = 0; j < context.getColumnCount(); j++) {
				tmpContext[i][j] = (String) context.getValueAt(i, j);
			}
		}

		String q =
				generateQuery((String) wordOfInterest.getText(), (String) typeOfWordOfInterest.getSelectedItem(), tmpContext);
		return q;
	}

	public void extractContext(String query) {
		List<String[]> results = new ArrayList<String[]>();
		// split into query part
		String[] subQueries = query.split("\\|\\|");
		for (String s : subQueries) {
			String[] features = new String[5];
			// the context between the quotes: word with $p=TAG #distance word with $p=TAG
			String subS = s.substring(s.indexOf("\"") + 1, s.lastIndexOf("\""));
			if (subS.contains("#")) {
				String subDist = subS.substring(subS.indexOf("#") + 1);
				// The distance runs from after # up to the next space. Example: "das with $p=ART
				// #3 groß with $p=ADJA" gives 3, and splitting around " #3 " leaves "das with
				// $p=ART" and "groß with $p=ADJA", read as {das, ART, 3, groß, ADJA}.
				String dist = subDist.substring(0, subDist.indexOf(" "));
				features[2] = dist;
				String[] contexts = subS.split(" #[^ ]* ");
				// Left context
				String leftContext = contexts[0];
				// Limit -1 keeps trailing empty strings, so "das with $p=" still yields an empty
				// type. A side without " with $p=" has no index 1 and throws
				// ArrayIndexOutOfBoundsException.
				String leftWord = leftContext.split(" with \\$p=", -1)[0];
				features[0] = leftWord;
				String leftType = leftContext.split(" with \\$p=", -1)[1];
				features[1] = leftType;

				// right context
				String rightContext = contexts[1];
				String rightWord = rightContext.split(" with \\$p=", -1)[0];
				features[3] = rightWord;
				String rightType = rightContext.split(" with \\$p=", -1)[1];
				features[4] = rightType;

			} else {
				// Without # only the left word and left type are filled; the other three fields
				// stay null.
				String leftContext = subS;
				String leftWord = leftContext.split(" with \\$p=", -1)[0];
				features[0] = leftWord;
				String leftType = leftContext.split(" with \\$p=", -1)[1];
				features[1] = leftType;
			}
			results.add(features);
		}
	}

	public DDCFeaturesPanel() {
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
		DefaultTableModel model = new DefaultTableModel(columnNames, 1);
		// The model starts with one row of null cells, which generateQuery turns into *.
		context = new JTable(model);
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
				String[][] tmpContext = new String[context.getRowCount()][context.getColumnCount()];
				for (int i = 0; i < context.getRowCount(); i++) {
					for (int j = 0; j < context.getColumnCount(); j++) {
						tmpContext[i][j] = (String) context.getValueAt(i, j);
					}
				}

				String q =
						generateQuery((String) wordOfInterest.getText(), (String) typeOfWordOfInterest.getSelectedItem(), tmpContext);
				query.setText(q);

			}
		});

		// Add button to add context
		JButton more = new JButton("Add context");
		more.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				DefaultTableModel model = (DefaultTableModel) context.getModel();
				// New rows hold empty strings rather than null, so their blank cells give empty
				// parts instead of *.
				model.addRow(new Object[] { "", "", "", "", "" });
			}
		});

		retrievalPanel = new JPanel();
		retrievalPanel.add(retrieve, BorderLayout.NORTH);
		retrievalPanel.add(query, BorderLayout.SOUTH);
		retrievalPanel.add(more, BorderLayout.SOUTH);
		add(retrievalPanel, BorderLayout.SOUTH);
	}

	public static void main(String[] args) {
		// Testing
		JFrame f = new JFrame();
		f.setLocationRelativeTo(null);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.add(new DDCFeaturesPanel(), BorderLayout.CENTER);
		f.pack();
		f.setVisible(true);
	}

	@Override
	public String getI18NKey() {
		// Returns the fixed key Query.
		return "Query";
	}

	@Override
	public void setParameters(Map<String, String> parameters) {

	}

	@Override
	public Map<String, String> getParameters() {
		// Extract all fields
		String[][] tmpContext = new String[this.context.getRowCount()][this.context.getColumnCount()];
		for (int i = 0; i < this.context.getRowCount(); i++) {
			for (int j = 0; j < this.context.getColumnCount(); j++) {
				tmpContext[i][j] = (String) this.context.getValueAt(i, j);
			}
		}

		String q =
				this.generateQuery((String) this.wordOfInterest.getText(), (String) this.typeOfWordOfInterest.getSelectedItem(), tmpContext);
		Map<String, String> m = new HashMap<String, String>();
		// Only the query is reported, under the operator's query parameter key.
		m.put(LinguisticQueryOperator.PARAMETER_QUERY, q);
		return m;
	}

	@Override
	public void createConfigurationWizard(ParameterType type, ConfigurationListener listener) {
		// listener must be a LinguisticQueryOperator; any other listener makes this cast throw
		// ClassCastException.
		this.parent = (LinguisticQueryOperator) listener;

		JFrame f = new JFrame("Lingustic Features");

		f.setLocationRelativeTo(null);
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// The wizard shows a new panel rather than this one, so the query is later read from l.
		final DDCFeaturesPanel l = new DDCFeaturesPanel();
		f.add(l, BorderLayout.CENTER);
		f.addWindowListener(new WindowListener() {

			@Override
			public void windowOpened(WindowEvent e) {

			}

			@Override
			public void windowIconified(WindowEvent e) {

			}

			@Override
			public void windowDeiconified(WindowEvent e) {

			}

			@Override
			public void windowDeactivated(WindowEvent e) {

			}

			@Override
			public void windowClosing(WindowEvent e) {

			}

			// DISPOSE_ON_CLOSE disposes the frame when the user closes it, and windowClosed fires
			// after that, so the query is copied into the operator only once the frame is gone.
			@Override
			public void windowClosed(WindowEvent e) {
				DDCFeaturesPanel.this.parent.setParameter(LinguisticQueryOperator.PARAMETER_QUERY, l.getCurrentQuery());
			}

			@Override
			public void windowActivated(WindowEvent e) {

			}
		});
		f.pack();
		f.setVisible(true);

	}

}
