/*
 * Renders a table cell whose value is a parse tree in string form, drawing it as a tree panel
 * inside a plain panel. Each call builds fresh components, and the row height only grows so the
 * tallest tree drawn in a row fits.
 */
package com.solrevex.kobra.annotation;

import com.solrevex.kobra.visualization.pta.ParseTree;
import com.solrevex.kobra.visualization.pta.ParseTreePanel;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class TableCellTreeRenderer implements TableCellRenderer {
	int[][] hpos = null;
	private static final long serialVersionUID = 1L;
	  public TableCellTreeRenderer( int[][] positions) {
	    super();
	    hpos = positions;
	    
	  }

	  @Override
	public Component getTableCellRendererComponent(JTable table, Object value,
	      boolean isSelected, boolean hasFocus, int row, int column) {
	    // Value is the parse tree as string.
		  String parsetree = (String)value;
		  ParseTree pt = null;
		try {
			// A string that fails to parse is printed to standard error and the panel is built
			// with a null tree.
			pt = ParseTree.build(parsetree);
		} catch (Exception e) {
			e.printStackTrace();
		}
		  ParseTreePanel pp = new ParseTreePanel(pt);
		  JPanel pj = new JPanel();
			JScrollPane sb = new JScrollPane(pj);
			sb.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			sb.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			sb.setBounds(0,0,1000,400);
			pj.add(pp);
			// Only grows the row, e.g. current 16 and panel 120 give 120, while a later smaller
			// tree leaves 120.
			table.setRowHeight(row, Math.max(table.getRowHeight(row), pj.getPreferredSize().height));
	    
		
	    return pj;

	    
	  }
	}
