package com.solrevex.kobra.annotation;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Dialog for viewing texts and editing annotation columns. Column 0 holds the text and the columns
 * after it hold annotations. On close, the edited values are copied into the owning operator's
 * annotations field.
 */
public class AnnotationDialog extends JDialog{
	JTable table = null;
	AnnotationOperator parent = null;
	String[][] annotations = null;
	int[][] hpos = null;
	public String[] columnNames;
	public String[][] data;
	private Map<Integer,TableCellEditor> editors = new HashMap<Integer,TableCellEditor>();
	private Set<Integer> deletedColumns = new HashSet<Integer>();
	
	/**
	 * Creates a new AnnotationDialog.
	 */
	public AnnotationDialog() {
		super();
		this.setSize(200, 200);
	}
	
	/**
	 * Creates a new AnnotationDialog.
	 */
	public AnnotationDialog(AnnotationOperator operator) {
		super();
		this.setSize(200, 200);
		this.parent = operator;
		this.addWindowListener(new WindowListener(){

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
					// Both windowClosing and windowClosed copy the table into the operator. The
					// "Next" button calls dispose(), which fires windowClosed, so the copy runs
					// more than once. Each run rebuilds the array from the current table, so the
					// final result is the same.
					retrieveAnnotations();
					((AnnotationOperator)parent).annotations = annotations;
			}
			@Override
			public void windowClosed(WindowEvent e) {
					retrieveAnnotations();
					((AnnotationOperator)parent).annotations = annotations;
				
			}
			@Override
			public void windowActivated(WindowEvent e) {
				
			}
			
		});
			
	}
	
	public int[] annoIndices = null;
	/**
	 * Retrieve the annotations manually added to the table directly after the texts as string array. 
	 */
	public void retrieveAnnotations(){
		// This sets offset to 1, which also changes the limit used by "Delete last". The array
		// gets one row per table row and one entry per shown column after column 0, so columns
		// removed by "Delete last" are left out. Example: 3 columns and 4 rows give a 4x2 array.
		// columnNames is set to the shown columns too, so name i+1 stays the name of annotation i.
		this.offset =1;
		int diffAnnos = this.table.getColumnCount() - offset;
		int numAnnos = this.table.getRowCount();
		this.annotations = new String[numAnnos][diffAnnos];
		String[] names = new String[this.table.getColumnCount()];
		names[0] = this.table.getColumnName(0);
		for (int i=offset;i<this.table.getColumnCount();i++){
			names[i] = this.table.getColumnName(i);
			for (int j=0; j<numAnnos;j++)
				annotations[j][i-offset] = (String)this.table.getModel().getValueAt(j, this.table.convertColumnIndexToModel(i));
		}
		this.columnNames = names;
	}
	
	/**
	 * Set the applied annotations manually.
	 * @param annos The applied annotations
	 */
	public void setAnnotations(String[][] annos){
		this.annotations = annos;
		// Requires at least one row, because the width comes from annos[0]. Indices are shifted
		// past the text column, so two annotation columns give {1, 2}.
		this.annoIndices = new int[annos[0].length];
		int offset = 1;
		for (int i=0;i < annos[0].length;i++){
			this.annoIndices[i]=i+offset;
		}
	}
	/**
	 * Set the text data
	 * @param tableData The text data
	 */
	public void setData(String[][] tableData){
		this.data = tableData;
	}
	/**
	 * The number of columns after the text column that cannot be deleted.
	 */
	public int offset =0;
	/**
	 * Add the data to the dialog
	 * @param tableData The data to be displayed
	 * @param colNames The column names of the data
	 */
	public void addTable(String[][] tableData,String[] colNames){
		this.columnNames = colNames;
		this.data = tableData;
		// hpos must be assigned before this call, because the renderer gets the array reference
		// here.
		DefaultTableModel model = new DefaultTableModel(data, columnNames);
		 this.table = new JTable(model);
		this.table.setAutoCreateRowSorter(true);
		this.table.getRowSorter().getSortKeys();
		// The text column is kept wide. All other columns are narrow because they hold short
		// labels.
		this.table.getColumnModel().getColumn(0).setPreferredWidth(200);
		this.table.getColumnModel().getColumn(0).setCellRenderer(new TableCellLongTextRenderer(this.hpos));
		for (int i=1;i<columnNames.length;i++){
			this.table.getColumnModel().getColumn(i).setPreferredWidth(20);
		}
		// The table goes at the top and addInputPanel places the buttons at the bottom. Each call
		// to pack() resizes the dialog to fit.
		this.add(new JScrollPane(this.table), BorderLayout.NORTH);  
		this.pack();
	}
	/**
	 * Does nothing.
	 * @param name The name of the input panel
	 */
	public void addInputPanel(final String name){
		
	}
	
	/**
	 * Add the input panel with the buttons and text fields to add further annotations.
	 */
	public void addInputPanel(){
		JPanel newAnnos = new JPanel();
		final JTextField AnnoName = new JTextField(20); 
		final JTextField Values = new JTextField(20); 
		JButton addAnno = new JButton("Add"); 
		addAnno.addActionListener( new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				DefaultTableModel model = (DefaultTableModel) table.getModel();
				// The model and columnNames are extended together so that retrieveAnnotations
				// reads the new column too.
				model.addColumn(AnnoName.getText());
				String[] tmpNames = new String[columnNames.length + 1];
				for (int i=0; i< columnNames.length;i++)
					tmpNames[i] = columnNames[i];
				tmpNames[columnNames.length] = AnnoName.getText();
				columnNames = tmpNames;
				String values = Values.getText();
				TableCellEditor editor = null;
				// An empty values field gives a free-text column. Otherwise the comma-separated
				// values become combo box choices, so "yes,no" offers two entries.
				if (!values.equals("")){
					String[] vals = values.split(",");
					editor = new DefaultCellEditor(new JComboBox(vals));
					editors.put(columnNames.length - 1, editor);
				}
				// Adding the column rebuilds all columns from the model, so widths, the renderer and
				// each column's combo editor are reapplied, and deleted columns are removed again.
				table.getColumnModel().getColumn(0).setPreferredWidth(200);
				table.getColumnModel().getColumn(0).setCellRenderer(new TableCellLongTextRenderer(hpos));
				for (int i=1;i<columnNames.length;i++){
					table.getColumnModel().getColumn(i).setPreferredWidth(20);
					if (editors.containsKey(i))
						table.getColumnModel().getColumn(i).setCellEditor(editors.get(i));
				}
				for (int i=table.getColumnCount()-1;i>0;i--){
					TableColumn col = table.getColumnModel().getColumn(i);
					if (deletedColumns.contains(col.getModelIndex()))
						table.removeColumn(col);
				}
				AnnoName.setText("");
				Values.setText("");
			}
			
		});
		JButton delAnno = new JButton("Delete last"); 
		delAnno.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Columns up to offset stay fixed. Deleting stops once only those columns and the
				// text column remain.
				if (table.getColumnCount()-1 <= offset)
					return;
				TableColumn colToDelete = table.getColumnModel().getColumn(table.getColumnCount() - 1);
				// The column is removed from the view only. The model and columnNames still
				// contain it, so it is remembered and kept out when Add rebuilds the columns.
				deletedColumns.add(colToDelete.getModelIndex());
				table.removeColumn(colToDelete);
				table.validate();
			}
		});
		
		JButton exit = new JButton("Next"); 
		exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				retrieveAnnotations();
				((AnnotationOperator)parent).annotations = annotations;
		        dispose();
		      }
		    });
		
		newAnnos.add(AnnoName);
		newAnnos.add(Values); 
		newAnnos.add(addAnno);
		newAnnos.add(delAnno);
		newAnnos.add(exit);
		this.add(newAnnos, BorderLayout.SOUTH);  
		this.pack();
	}
	
	
	public static void main(String[] args) {
		AnnotationDialog dia = new AnnotationDialog();
		dia.setTitle("Annotation Dialog");
		String[] cols =new String[]{"text","label"};
		String [][] data2 = new String[][] { { "Hallo", "1" }, { "Auto", "0" } };
		dia.addTable(data2, cols);
		dia.addInputPanel();
		dia.setModal(true);
		dia.setVisible(true);
		System.out.println("Ende");
	}

}
