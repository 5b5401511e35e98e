package com.solrevex.kobra.annotation;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

/**
 * Renders a cell's string value as the whole text, wrapped to the column width, with the span
 * hpos[row] = {start, end} of the row marked. The row grows to the height of the text.
 */
public class TableCellLongTextRenderer extends JTextArea implements TableCellRenderer {
	int[][] hpos = null;
	private static final long serialVersionUID = 1L;
	private static final DefaultHighlighter.DefaultHighlightPainter MARK = new DefaultHighlighter.DefaultHighlightPainter(Color.YELLOW);

	public TableCellLongTextRenderer(int[][] positions) {
		super();
		hpos = positions;
		setLineWrap(true);
		setWrapStyleWord(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		String text = value == null ? "" : value.toString();
		setText(text);
		setFont(table.getFont());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		getHighlighter().removeAllHighlights();
		// the positions belong to the model's rows, which the row sorter may show in another order
		int modelRow = table.convertRowIndexToModel(row);
		if ((hpos != null) && (modelRow < hpos.length)) {
			// Clamps the span into the text, so positions past its end are cut back to it and an
			// end before the start marks nothing.
			int start = Math.max(0, Math.min(hpos[modelRow][0], text.length()));
			int end = Math.max(start, Math.min(hpos[modelRow][1], text.length()));
			try {
				getHighlighter().addHighlight(start, end, MARK);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
		// Gives the text area the column's width and an unbounded height, so the preferred size
		// below is the height of the text wrapped to that width.
		setSize(table.getColumnModel().getColumn(column).getWidth(), Short.MAX_VALUE);
		// Empty text still gets a row 16 pixels high.
		int height = Math.max(getPreferredSize().height, 16);
		// Setting the row height repaints the table and renders the cell again, so it is only set
		// when it changes.
		if (table.getRowHeight(row) != height)
			table.setRowHeight(row, height);
		return this;
	}
}
