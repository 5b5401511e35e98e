/*
 * Lets a user annotate texts by hand in a table dialog whose first column holds one text per row
 * and whose further columns hold annotations; the user can add columns and hide newly added ones.
 * The caller sets hpos, calls addTable and then addInputPanel, and then shows the dialog. When the
 * dialog closes, a window listener copies the shown annotation columns into the parent operator's
 * annotations field and leaves columnNames matching them. Columns hidden with "Delete last" stay
 * in the table model and are only taken out of the view, and the Add button hides them again after
 * each rebuild of the columns.
 */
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

public class TreeAnnotationDialog extends JDialog {
	
	JTable table=null;
	TreeAnnotationOperator parent=null; 
	
	String[][] annotations=null;
	public String[] columnNames;
	public String[][] data;
	
	/**
	 * Start and end position for each row, handed to the renderer of column 0 in addTable; null
	 * when the operator found no position attributes.
	 */
	int[][] hpos=null;
	
	/**
	 * Combo box editors keyed by model column index, so they can be set again after the column
	 * model is rebuilt.
	 */
	private Map<Integer,TableCellEditor> editors=new HashMap<Integer,TableCellEditor>();
	/**
	 * Model indices of the columns hidden by "Delete last"; their cells stay in the table model.
	 */
	private Set<Integer> deletedColumns=new HashSet<Integer>();

	public TreeAnnotationDialog() {
        setSize(200, 200);
        
    }
	
	/**
	 * Either way of closing the dialog hands the shown annotations to p; the no-argument
	 * constructor registers no such listener, so nothing receives them.
	 */
	public TreeAnnotationDialog(TreeAnnotationOperator p) {
        setSize(200, 200);
        parent=p;
        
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
				// Together with windowClosed this covers both hiding and disposing the dialog;
				// running retrieveAnnotations twice just builds the same array again.
				retrieveAnnotations();
				parent.annotations=annotations;
				
			}

			@Override
			public void windowClosed(WindowEvent e) {
				retrieveAnnotations();
				parent.annotations=annotations;
				
			}

			@Override
			public void windowActivated(WindowEvent e) {
			}
			
		});
       
        
    }
	
	public int[] annoIndices=null;
	
	/** Copies the annotation columns of the table into annotations. */
	public void retrieveAnnotations(){
		// Column 0 holds the text, so copying starts at index 1. Only the shown columns are read,
		// so columns removed by "Delete last" are left out. For example, 3 columns and 2 rows give
		// a 2x2 array. Rows are read from the model, so sorting in the dialog keeps the row order
		// of the result. columnNames is set to the shown columns too, so name i+1 stays the name
		// of annotation column i.
		offset=1;
		int diffAnnos=table.getColumnCount()-offset;
		int numAnnos=table.getRowCount();
		annotations=new String[numAnnos][diffAnnos];
		String[] names=new String[table.getColumnCount()];
		names[0]=table.getColumnName(0);
		for (int i=offset;i<table.getColumnCount();i++){
			names[i]=table.getColumnName(i);
			for (int j=0;j<numAnnos;j++){
				annotations[j][i-offset]=(String)table.getModel().getValueAt(j, table.convertColumnIndexToModel(i));
			}
		}
		columnNames=names;
	}
	
	/**
	 * Expects at least one row, since the column count is read from annos[0]; annotation column i
	 * maps to table column i+1, so two annotation columns give annoIndices {1, 2}.
	 */
	public void setAnnotations(String[][] annos){
		annotations=annos;
		annoIndices=new int[annos[0].length];
		int offset=1;
		for (int i=0;i<annos[0].length;i++){
			annoIndices[i]=i+offset;
		}
		
	}
	
	public void setData(String[][] d){
		data=d;
	}
	
	/**
	 * Number of columns after the text column that "Delete last" may not remove; the operator sets
	 * it to the count of loaded annotation attributes, and retrieveAnnotations resets it to 1.
	 */
	public int offset=0;
	
	public void addTable(String[][] d, String[] colNames){
		this.columnNames=colNames;
		data=d;
		// The model takes its column count from colNames, so row cells beyond that count are not
		// shown.
		DefaultTableModel model=new DefaultTableModel(data,columnNames);
		table=new JTable(model);
		table.setAutoCreateRowSorter(true);
		table.getRowSorter().getSortKeys();
		table.getColumnModel().getColumn(0).setPreferredWidth(200);
		// The renderer receives hpos as it stands at this call, so hpos must be assigned before
		// addTable.
		table.getColumnModel().getColumn(0).setCellRenderer(new TableCellTreeRenderer(hpos));
		for (int i=1;i<columnNames.length;i++){
			table.getColumnModel().getColumn(i).setPreferredWidth(20);
		}
		
		add(new JScrollPane(table),BorderLayout.NORTH);
        
		pack();
	}
	
	public void addInputPanel(){
		JPanel newAnnos=new JPanel();
		final JTextField AnnoName=new JTextField(20);
		final JTextField Values=new JTextField(20);
		JButton addAnno=new JButton("Add");
		addAnno.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				DefaultTableModel model=(DefaultTableModel)table.getModel();
				// Adding a column makes the table rebuild all its columns from the model, which
				// drops the widths, renderer and editors set earlier and brings hidden columns
				// back; the steps below restore all of them.
				model.addColumn(AnnoName.getText());
				
				// columnNames follows the model columns, so its last index is the model index of
				// the new column and keys its editor.
				String tmpNames[]=new String[columnNames.length+1];
				for (int i=0;i<columnNames.length;i++){
					tmpNames[i]=columnNames[i];
				}
				tmpNames[columnNames.length]=AnnoName.getText();
				columnNames=tmpNames;
				final String values=Values.getText();
				TableCellEditor editor=null;
				// Empty values text gives a free-text column. Otherwise the comma-separated values
				// become combo box choices, so "yes,no" gives two. Each such column keeps its
				// editor when the columns are rebuilt.
				if (!values.equals("")){
					String[] vals=values.split(",");
					editor=new DefaultCellEditor(new JComboBox(vals));
					editors.put(columnNames.length-1, editor);
				}
				
				table.getColumnModel().getColumn(0).setPreferredWidth(200);
				table.getColumnModel().getColumn(0).setCellRenderer(new TableCellTreeRenderer(hpos));
				for (int i=1;i<columnNames.length;i++){
					table.getColumnModel().getColumn(i).setPreferredWidth(20);
					if (editors.containsKey(i)){
						table.getColumnModel().getColumn(i).setCellEditor(editors.get(i));
					}
				}
				// Walks from the right so that removing a column shifts only columns already
				// checked; column 0 is never removed.
				for (int i=table.getColumnCount()-1;i>0;i--){
					TableColumn col=table.getColumnModel().getColumn(i);
					if (deletedColumns.contains(col.getModelIndex())){
						table.removeColumn(col);
					}
				}
				AnnoName.setText("");
				Values.setText("");
			}
		});
		
		
		JButton delAnno=new JButton("Delete last");
		delAnno.addActionListener(new ActionListener(){
			
			public void actionPerformed(ActionEvent e){
				// With offset 2 and four shown columns, 3 > 2, so the last column goes; with three
				// left, 2 <= 2 and nothing more is removed.
				if ((table.getColumnCount()-1)<=offset){
					return;
				}
				TableColumn colToDelete=table.getColumnModel().getColumn(table.getColumnCount()-1);
					
				// Only the view loses the column; its model index is kept so the Add button can
				// hide it again after a rebuild.
				deletedColumns.add(colToDelete.getModelIndex());
				table.removeColumn(colToDelete);
				
				table.validate();
			}
		});
		
		new JButton("Exit");
		newAnnos.add(AnnoName);
		newAnnos.add(Values);
		newAnnos.add(addAnno);
		newAnnos.add(delAnno);
		add(newAnnos,BorderLayout.SOUTH);
		
		pack();
	}
	
	

	
    /**
     * Demo with two sample rows; without a parent operator nothing receives the annotations, and
     * "Ende" is printed only after the modal dialog closes.
     */
    public static void main(String[] args) {
        final TreeAnnotationDialog dia = new TreeAnnotationDialog();
        dia.setTitle("Annotation Dialog");
        
        
        String[] cols={"text","label"};
        String[][] data={{"Hallo","1"},{"Auto","0"}};
        dia.addTable(data, cols);
        dia.addInputPanel();
        
        
        dia.setModal(true);
        dia.setVisible(true);
        System.out.println("Ende");
        
    }

    
	
}
