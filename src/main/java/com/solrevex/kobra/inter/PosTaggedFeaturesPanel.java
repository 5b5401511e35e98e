/*
 * Builds a Swing form that describes part-of-speech tagged word contexts and turns it into a query
 * string for a PosFilterOperator. Each table row is one context pattern: left word and tag,
 * distance, right word and tag. generateQuery turns each row into a regex alternative and joins
 * them. The Retrieve button shows the result in a text field, and getParameters returns it as the
 * query parameter. createConfigurationWizard opens a second panel in its own frame and passes that
 * panel's query to the operator when the frame closes.
 */
package com.solrevex.kobra.inter;

import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.gui.wizards.ConfigurationWizardCreator;
import com.solrevex.kobra.filter.PosFilterOperator;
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

public class PosTaggedFeaturesPanel extends JPanel implements ConfigurationWizardCreator {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Describes the linguistic feautes used to matcht this word.
	 */
	public class LingTriple {
		
		String left;
		String right;
		String distance;
	}
	
	/**
	 * Choices for every tag combo box. A chosen entry is copied unchanged into the regex, so the
	 * backslash-comma entry matches a literal comma and the empty entry leaves nothing after the
	 * underscore.
	 */
	String[] STTSTags = new String[]{"\\,","","LEX","NN","NE","ADJA","ADJD","CARD","VMFIN","VAFIN","VVFIN","VAIMP","VVIMP","VVINF","VAINF","VMINF","VVIZU","VVPP","VMPP","VAPP","ART","PPER","PRF"};
	
	
	JPanel wordPanel;
	JPanel contextPanel;
	String word;
	JTextArea inputWord;
	JTextField wordOfInterest;
	String type;
	JComboBox typeOfWordOfInterest;

	//table containing the context of interest
	JTable context;
	/**
	 * Column order matters: generateQuery reads 0 and 1 as left word and tag, 2 as distance, and 3
	 * and 4 as right word and tag; the constructor puts tag editors on 1 and 4.
	 */
	String[] columnNames = {"Word Left", "Type Left", "Distance", "Word Right", "Type Right"};
	
	
	JPanel retrievalPanel;
	JTextField query;
	
	/**
	 * Set by createConfigurationWizard and read when the wizard frame closes; null until then.
	 */
	PosFilterOperator parent;
	
	
	/**
	 * Builds one regex alternative per context row, joined by "|"; word and type arguments are
	 * not used. Null cells are overwritten in the caller's array with ".*" (a null distance with
	 * an empty string), so a row {"Haus","NN",null,null,null} yields "Haus_NN[^\s]{0,}[\s]+.*_.* ".
	 */
	public String generateQuery(String word, String type, String[][] context) {
		String q = "";
		for(int i = 0 ; i < context.length; i++) {		
			if(context[i][2] == null)
				context[i][2]="";
			for(int j = 0 ; j < context[i].length;j++) {
				if(context[i][j] == null)
					context[i][j]=".*";				
			}
			
			q += context[i][0]+"_"+context[i][1]+"[^\\s]{0,"+context[i][2]+"}[\\s]+"+context[i][3]+"_"+ context[i][4]+" ";
			// The separator is appended only between rows, so a single-row table produces no "|".
			if(i!=context.length-1)
				q+="|";
		}
		return q;
	}
	
	/**
	 * Copies every cell into an array and builds the query from it. The String casts hold because
	 * cells contain only empty strings, null or combo items.
	 */
	public String getCurrentQuery() {
		String[][] tmpContext = new String[context.getRowCount()][context.getColumnCount()];
		for(int i = 0 ; i < context.getRowCount(); i++) {				
			for(int j = 0 ; j < context.getColumnCount(); j++) {
				tmpContext[i][j] = (String)context.getValueAt(i, j);
			}
		}
		
		String q = generateQuery(wordOfInterest.getText(), (String)typeOfWordOfInterest.getSelectedItem(), tmpContext);
		return q;
	}
	
	//// trying to parse complex query to get out the features....
	public void extractContext(String query) {
		List<String[]> results = new ArrayList<String[]>();
		
		//splits per ||
		String[] subQueries = query.split("\\|\\|");
		
		for(String s : subQueries) {
		
			String[] features = new String[5];
			
			// Keeps the text from the first double quote up to, but not including, the last one,
			// so the opening quote stays in subS. With no quote, indexOf gives -1 and substring
			// throws StringIndexOutOfBoundsException.
			String subS = s.substring(s.indexOf("\""), s.lastIndexOf("\""));
			
			//case pattern with near operator
			if(subS.contains("#")) {
				
				//find closes word as index since # represents distance operator.
				String subDist = subS.substring(subS.indexOf("#"));
				// The distance runs from '#' to the next space and keeps the '#'. For s = "\"Haus
				// #3 Tür\"", subDist is "#3 Tür" and dist is "#3". With no space after '#' this
				// throws.
				String dist = subDist.substring(0,subDist.indexOf(" "));
				features[2] = dist;				
							
				// The greedy ".*" stretches the separator to the last space after '#'; in the
				// example above this gives ["\"Haus ", "Tür"].
				String[] contexts = subS.split("#.* ");
					
				String leftContext = contexts[0];
				String leftWord = leftContext.split("$.* ")[0];
					
				features[0] = leftWord;
				String leftType = leftContext.split("$.* ")[1];				
				features[1] = leftType;
					
				String rightContext = contexts[1];
				String rightWord = rightContext.split("$.* ")[0];					
					
				features[3] = rightWord;
				String rightType = rightContext.split("$.* ")[1];
				features[4] = rightType;						
					
			}
			//case there is only one word in the query..
			else {
				String leftContext = subS;
				String leftWord = leftContext.split("$.* ")[0];
					
				features[0] = leftWord;
				String leftType = leftContext.split("$.* ")[1];				
				features[1] = leftType;												
			}
			
			results.add(features);
					
		}		
		
		//now stored in the lists..
		
	}
	
	public PosTaggedFeaturesPanel() {
		setLayout(new BorderLayout());
		
		this.typeOfWordOfInterest = new JComboBox(STTSTags);
		this.wordOfInterest = new JTextField(20);
		this.inputWord = new JTextArea("Eingabe:");		
		this.wordPanel = new JPanel();
		wordPanel.add(inputWord);
		wordPanel.add(wordOfInterest);
		wordPanel.add(typeOfWordOfInterest);
		add(wordPanel, BorderLayout.NORTH);
				
		//create table model displaying is as JTable connected as view
		DefaultTableModel model = new DefaultTableModel(columnNames, 1);
		context = new JTable(model);
		contextPanel = new JPanel();
		contextPanel.add(new JScrollPane(context));
		JScrollPane scrollPane = new JScrollPane(context);

		scrollPane.setViewportView(context);
		// One editor serves both tag columns; this works because a JTable edits only one cell at a
		// time.
		TableCellEditor editor = new DefaultCellEditor(new JComboBox(STTSTags));
		context.getColumnModel().getColumn(1).setCellEditor(editor);
		context.getColumnModel().getColumn(4).setCellEditor(editor);
		
		add(scrollPane, BorderLayout.CENTER);

		JButton retrieve = new JButton("Retrieve");
		this.query = new JTextField(20);

		retrieve.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
		
					String[][] tmpContext = new String[context.getRowCount()][context.getColumnCount()];
					for(int i = 0 ; i < context.getRowCount(); i++) {				
						for(int j = 0 ; j < context.getColumnCount(); j++) {
							tmpContext[i][j] = (String)context.getValueAt(i, j);
						}
					}
					
					String q = generateQuery(wordOfInterest.getText(), (String)typeOfWordOfInterest.getSelectedItem(), tmpContext);
					query.setText(q);
				
			}
		});
				
		JButton more = new JButton("Add context");
		
		more.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// An all-empty row contributes "_[^\s]{0,}[\s]+_ " to the query.
				DefaultTableModel model = (DefaultTableModel)context.getModel();
				model.addRow(new Object[]{"", "", "", "", ""});							
			}
		});
		
		
		retrievalPanel = new JPanel();
		retrievalPanel.add(retrieve, BorderLayout.NORTH);
		retrievalPanel.add(query, BorderLayout.SOUTH);
		retrievalPanel.add(more, BorderLayout.SOUTH);
		add(retrievalPanel, BorderLayout.SOUTH);
	}
	
	
	public static void main(String[] args) {
		JFrame f = new JFrame();
		f.setLocationRelativeTo(null);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.add(new PosTaggedFeaturesPanel(), BorderLayout.CENTER);
		f.pack();
		f.setVisible(true);
	}

	@Override
	public String getI18NKey() {
		return "Query";
	}

	@Override
	public void setParameters(Map<String, String> parameters) {
	}

	/**
	 * Builds the query from this panel's table, not from a wizard panel, and returns it as the
	 * only map entry.
	 */
	@Override
	public Map<String, String> getParameters() {
		
		String[][] tmpContext = new String[context.getRowCount()][context.getColumnCount()];
		for(int i = 0 ; i < context.getRowCount(); i++) {				
			for(int j = 0 ; j < context.getColumnCount(); j++) {
				tmpContext[i][j] = (String)context.getValueAt(i, j);
			}
		}
		
		String q = generateQuery(wordOfInterest.getText(), (String)typeOfWordOfInterest.getSelectedItem(), tmpContext);
		Map<String, String> m = new HashMap<String, String>();
		m.put(PosFilterOperator.PARAMETER_QUERY, q);
		return m;
	}

	@Override
	public void createConfigurationWizard(ParameterType type,final ConfigurationListener listener) {
		// Any listener other than a PosFilterOperator makes this cast throw ClassCastException.
		parent = (PosFilterOperator)listener;
		JFrame f = new JFrame("Lingustic Features");
		f.setLocationRelativeTo(null);
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// The wizard shows a new panel, so its edits live in l, not in this instance.
		final PosTaggedFeaturesPanel l= new PosTaggedFeaturesPanel();
		f.add(l, BorderLayout.CENTER);
		//now add the close operation
		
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
			
			@Override
			public void windowClosed(WindowEvent e) {
				
				// windowClosed fires once DISPOSE_ON_CLOSE has disposed the frame. Closing the
				// window is what passes l's query to the operator.
				parent.setParameter(PosFilterOperator.PARAMETER_QUERY, l.getCurrentQuery());
			}
			
			@Override
			public void windowActivated(WindowEvent e) {
			}
		});
		
		f.pack();
		f.setVisible(true);
	}
	

}
