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

/** Interactive dialog for generating queries in a textual data source. */
public class LinguisticFeaturesPanel extends JPanel implements
		ConfigurationWizardCreator {
	private static final long serialVersionUID = 1L;

	/** The stts tags for part-of-speech matching. */
	String[] STTSTags = { "\\,", "", "LEX", "NN", "NE", "ADJA",
			"ADJD", "CARD", "VMFIN", "VAFIN", "VVFIN", "VAIMP", "VVIMP",
			"VVINF", "VAINF", "VMINF", "VVIZU", "VVPP", "VMPP", "VAPP", "ART",
			"PPER", "PRF" };

	/** The Panel for querying words of interest. */
	JPanel wordPanel;

	/** The panel for query context. */
	JPanel contextPanel;

	/** The current word field. */
	String word;

	/** The label in front of the input field. */
	JTextArea inputWord;

	/** The word of interest. */
	JTextField wordOfInterest;

	/** The current POS type field. */
	String type;

	/** The combo box for the type of the word. */
	JComboBox typeOfWordOfInterest;

	/** The table for querying the context of the word. */
	JTable context;

	/** The column headers for the table. */
	String[] columnNames = { "Word Left", "Type Left", "Distance",
			"Word Right", "Type Right" };

	/** The resulting query panel. */
	JPanel retrievalPanel;

	/** The current query text. */
	JTextField query;

	int numFeatures = 0;
	String[] featureNames = null;
	String[] variables = null;
	String[] cons = null;

	public String[] getQueriesConjunctive() {
		if (featureNames != null) {
			for (int i = 0; i < featureNames.length; i++)
				System.out.println(featureNames[i]);
			// Both featureNames and the generated queries are printed to standard output before
			// the list is built a second time for the return value.
			String[] qs = this.generateConjunctiveQueries(this.featureNames);
			for (int i = 0; i < qs.length; i++)
				System.out.println(qs[i]);
			// The array is generated again here, so featuresSet is rebuilt as well; its rows stay
			// aligned with the returned queries.
			return this.generateConjunctiveQueries(this.featureNames);
		}
		return null;
	}

	/**
	 * Row k describes query k of the conjunctive list, and column j is true when feature j appears
	 * un-negated in that query.
	 */
	boolean[][] featuresSet = null; // a table of 0==not and all*all true and
									// false combinations
	LinguisticQueryOperator parent;

	/**
	 * Generates every combination of negated and non-negated base queries,
	 * joined by conjunctions, and records which features are set in each
	 * combination.
	 */
	String[] generateConjunctiveQueries(String[] disjunctions) {
		// With num features there are 2^num - 1 queries, because the all-zero pattern is skipped.
		// For example, 3 features give 7 queries with indices 1 to 7.
		int num = disjunctions.length;
		int pow = (int) Math.pow(2, num);
		String[] queries = new String[pow - 1];
		this.featuresSet = new boolean[pow - 1][num];

		// Index i is read as a bit pattern; bin.charAt(j) picks feature j, with the leftmost
		// character belonging to feature 0.
		for (int i = 1; i < pow; i++) {
			String bin = Integer.toBinaryString(i);
			String nextQuery = "";
			// Pads with leading zeros to num characters; for num=4 and i=1, "1" becomes "0001".
			if (num > bin.length()) {
				for (int j = bin.length(); j < num; j++)
					bin = "0" + bin;
			}
			for (int j = 0; j < num; j++) {
				if (bin.charAt(j) == '0') {
					// negate the j-th column in bin
					this.featuresSet[i - 1][j] = false;
					// The last feature gets no trailing conjunction. "+%26%26+" is the URL-encoded
					// form of " && ".
					if (j == num - 1)
						nextQuery += "!(\"" + disjunctions[j] + "\")";
					else
						nextQuery += "!(\"" + disjunctions[j] + "\")+%26%26+";
				} else {
					this.featuresSet[i - 1][j] = true;
					// take the base vector from disjunctions
					if (j == num - 1)
						nextQuery += "(\"" + disjunctions[j] + "\")";
					else
						nextQuery += "(\"" + disjunctions[j] + "\")+%26%26+";
				}
			}
			// Queries are stored at i - 1 because pattern 0 is never produced.
			queries[i - 1] = nextQuery;
		}
		return queries;
	}

	/**
	 * Generates the final query from the word of interest, its type and the
	 * context rows; the rows are joined by "||".
	 */
	public String generateQuery(String word, String type, String[][] context) {
		// The word and POS parts are built in percent-encoded form ("%24" is '$', "%3D" is '=',
		// "%23" is '#', "+" is a space), so the result is already URL text.
		String q = "";
		String qInt = "";
		// This uses reference equality: only the "LEX" literal from STTSTags matches here, and an
		// equal string built some other way falls through to the else branch.
		if (type == "LEX")
			qInt = "%24l%3D" + word;
		else {
			// Also a reference comparison. The empty entry of STTSTags means no type, so the bare
			// word is used.
			if (type != "")
				qInt = word + "+with+%24p%3D" + type;
			else
				qInt = word;
		}
		// There is one feature per context row. With zero rows the array has length 0, and writing
		// featureNames[0] throws ArrayIndexOutOfBoundsException.
		this.numFeatures = context.length;
		this.featureNames = new String[this.numFeatures];
		// This entry is always overwritten by row 0 in the loop below, so the word query itself
		// does not survive as a feature name.
		this.featureNames[0] = qInt;
		for (int i = 0; i < context.length; i++) {
			for (int j = 0; j < context[i].length; j++) {
				// Null cells, which are cells never edited since the row was added, become the
				// wildcard "*". This also changes the caller's array in place.
				if (context[i][j] == null)
					context[i][j] = "*";
			}
			// Each context word takes its type as the word of interest does: lemma, pure word or tag.
			String left = context[i][1] == "LEX" ? "%24l%3D" + context[i][0] : context[i][1] == "" ? context[i][0] : context[i][0] + "+with+%24p%3D" + context[i][1];
			String right = context[i][4] == "LEX" ? "%24l%3D" + context[i][3] : context[i][4] == "" ? context[i][3] : context[i][3] + "+with+%24p%3D" + context[i][4];
			q += "+" + qInt + "+\"" + left + "+%23" + context[i][2] + "+" + right + "\"";
			// Each feature name ends in "+%3D" plus a 1-based row number. Rows with identical
			// cells therefore still get distinct names, which later serve as attribute names.
			this.featureNames[i] = left + "+%23" + context[i][2] + "+" + right + "+%3D"
					+ (i + 1);
			// Rows are joined by "+||", so there is no separator after the last row.
			if (i != context.length - 1)
				q += "+||";
		}
		// This is called for its side effect of rebuilding featuresSet; the returned array is
		// discarded.
		getQueriesConjunctive();
		return q;
	}

	/**
	 * This rebuilds the query from the live table state. Cell values are cast to String, so the
	 * table must hold only strings.
	 */
	public String getCurrentQuery() {
		// generate query again
		String[][] tmpContext = new String[this.context
				.getRowCount()][this.context.getColumnCount()];
		for (int i = 0; i < this.context.getRowCount(); i++) {
			for (int j = 0; j < this.context.getColumnCount(); j++) {
				tmpContext[i][j] = (String) this.context.getValueAt(i, j);
			}
		}
		String q = this.generateQuery(this.wordOfInterest.getText(),
				(String) this.typeOfWordOfInterest.getSelectedItem(),
				tmpContext);
		return q;
	}

	public void extractContext(String query) {
		List<String[]> results = new ArrayList<String[]>();
		// split takes a regular expression, so both bars are escaped to split on a literal "||".
		String[] subQueries = query.split("\\|\\|");
		for (String s : subQueries) {
			String[] features = new String[5];
			if (s.indexOf("\"") < 0)
				continue;
			// The text between the quotes, in generateQuery's URL-encoded form:
			// word+with+%24p%3DTAG+%23distance+word+with+%24p%3DTAG
			String subS = s.substring(s.indexOf("\"") + 1, s.lastIndexOf("\""));
			// check if there is a distance component ("%23" is '#')
			if (subS.contains("%23")) {
				String subDist = subS.substring(subS.indexOf("%23") + 3);
				String dist = subDist.substring(0, subDist.indexOf("+"));
				features[2] = dist;
				String[] contexts = subS.split("\\+%23[^+]*\\+"); // split around the distance
				String leftContext = contexts[0];
				String leftWord = leftContext.split("\\+with\\+%24p%3D", -1)[0];
				features[0] = leftWord;
				String leftType = leftContext.split("\\+with\\+%24p%3D", -1)[1];
				features[1] = leftType;
				String rightContext = contexts[1];
				String rightWord = rightContext.split("\\+with\\+%24p%3D", -1)[0];
				features[3] = rightWord;
				String rightType = rightContext.split("\\+with\\+%24p%3D", -1)[1];
				features[4] = rightType;
			}
			// no distance components means only left context is given
			else {
				String leftContext = subS;
				String leftWord = leftContext.split("\\+with\\+%24p%3D", -1)[0];
				features[0] = leftWord;
				String leftType = leftContext.split("\\+with\\+%24p%3D", -1)[1];
				features[1] = leftType;
			}
			// The parsed rows are collected only locally, and nothing is returned or stored.
			results.add(features);
		}
	}

	/** Creates the panel with its input fields, context table and buttons. */
	public LinguisticFeaturesPanel() {
		setLayout(new BorderLayout());
		// The same tag array serves the word combo box and both type-column editors, so the
		// choices in all three stay identical.
		this.typeOfWordOfInterest = new JComboBox(this.STTSTags);
		this.wordOfInterest = new JTextField(20);
		this.inputWord = new JTextArea("Eingabe:");
		this.wordPanel = new JPanel();
		this.wordPanel.add(this.inputWord);
		this.wordPanel.add(this.wordOfInterest);
		this.wordPanel.add(this.typeOfWordOfInterest);
		add(wordPanel, BorderLayout.NORTH);

		// The table starts with one empty row, which satisfies generateQuery's need for at least
		// one row.
		DefaultTableModel model = new DefaultTableModel(this.columnNames, 1);
		this.context = new JTable(model);
		this.contextPanel = new JPanel();
		this.contextPanel.add(new JScrollPane(this.context));
		// The table is also added to contextPanel, but contextPanel is never added to this panel.
		// Only this scroll pane is shown.
		JScrollPane scrollPane = new JScrollPane(this.context);
		scrollPane.setViewportView(this.context);
		// use combo boxes for the type columns
		TableCellEditor editor = new DefaultCellEditor(new JComboBox(
				this.STTSTags));
		// Columns 1 and 4 are the "Type Left" and "Type Right" headers. Both columns share one
		// editor instance.
		this.context.getColumnModel().getColumn(1).setCellEditor(editor);
		this.context.getColumnModel().getColumn(4).setCellEditor(editor);
		add(scrollPane, BorderLayout.CENTER);

		JButton retrieve = new JButton("Retrieve");
		this.query = new JTextField(20);
		retrieve.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// generate query
				String[][] tmpContext = new String[LinguisticFeaturesPanel.this.context
						.getRowCount()][LinguisticFeaturesPanel.this.context
						.getColumnCount()];
				for (int i = 0; i < LinguisticFeaturesPanel.this.context
						.getRowCount(); i++) {
					for (int j = 0; j < LinguisticFeaturesPanel.this.context
							.getColumnCount(); j++) {
						tmpContext[i][j] = (String) LinguisticFeaturesPanel.this.context
								.getValueAt(i, j);
					}
				}
				String q = LinguisticFeaturesPanel.this
						.generateQuery(
								LinguisticFeaturesPanel.this.wordOfInterest
										.getText(),
								(String) LinguisticFeaturesPanel.this.typeOfWordOfInterest
										.getSelectedItem(), tmpContext);
				LinguisticFeaturesPanel.this.query.setText(q);
			}
		});
		JButton more = new JButton("Add context");
		more.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DefaultTableModel model = (DefaultTableModel) LinguisticFeaturesPanel.this.context
						.getModel();
				// Rows added here hold empty strings rather than null, so they are not replaced by
				// "*" in generateQuery.
				model.addRow(new Object[] { "", "", "", "", "" });
			}
		});

		this.retrievalPanel = new JPanel();
		this.retrievalPanel.add(retrieve, BorderLayout.NORTH);
		this.retrievalPanel.add(query, BorderLayout.SOUTH);
		this.retrievalPanel.add(more, BorderLayout.SOUTH);
		add(retrievalPanel, BorderLayout.SOUTH);
	}

	/** Starts a query dialog for testing purposes. */
	public static void main(String[] args) {
		JFrame f = new JFrame();
		f.setLocationRelativeTo(null);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.add(new LinguisticFeaturesPanel(), BorderLayout.CENTER);
		f.pack();
		f.setVisible(true);
	}

	public String getI18NKey() {
		return "Query";
	}

	public void setParameters(Map<String, String> parameters) {

	}

	/** A map from the parameter names to the parameter values. */
	public Map<String, String> getParameters() {
		// generate query again
		String[][] tmpContext = new String[this.context
				.getRowCount()][this.context.getColumnCount()];
		for (int i = 0; i < this.context.getRowCount(); i++) {
			for (int j = 0; j < this.context.getColumnCount(); j++) {
				tmpContext[i][j] = (String) this.context.getValueAt(i, j);
			}
		}
		String q = this.generateQuery(this.wordOfInterest.getText(),
				(String) this.typeOfWordOfInterest.getSelectedItem(),
				tmpContext);

		Map<String, String> m = new HashMap<String, String>();
		m.put(LinguisticQueryOperator.PARAMETER_QUERY, q);
		return m;
	}

	public void createConfigurationWizard(ParameterType type,
			ConfigurationListener listener) {
		// The cast throws ClassCastException for any listener that is not a
		// LinguisticQueryOperator.
		this.parent = (LinguisticQueryOperator) listener;
		JFrame f = new JFrame("Lingustic Features");
		f.setLocationRelativeTo(null);
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// The dialog uses a fresh panel, and its results are read from that panel, not from this
		// one.
		LinguisticFeaturesPanel l = new LinguisticFeaturesPanel();
		f.add(l, BorderLayout.CENTER);

		f.addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowDeactivated(WindowEvent e) {
			}

			public void windowClosing(WindowEvent e) {
			}

			// State is copied only when the frame is closed and disposed. This call runs
			// generateQuery, and that call in turn refills the feature arrays read on the next
			// lines.
			public void windowClosed(WindowEvent e) {
				// update the query
				LinguisticFeaturesPanel.this.parent.setParameter(
						LinguisticQueryOperator.PARAMETER_QUERY, l
								.getCurrentQuery());
				// Queries and featuresSet both come from generateConjunctiveQueries, so row i of
				// featuresSet matches queries[i].
				LinguisticFeaturesPanel.this.parent.queries = l
						.getQueriesConjunctive();
				LinguisticFeaturesPanel.this.parent.numFeatures = l.numFeatures;
				LinguisticFeaturesPanel.this.parent.featureNames = l.featureNames;
				LinguisticFeaturesPanel.this.parent.featuresSet = l.featuresSet;
			}

			public void windowActivated(WindowEvent e) {
			}
		});

		f.pack();
		f.setVisible(true);
	}
}
