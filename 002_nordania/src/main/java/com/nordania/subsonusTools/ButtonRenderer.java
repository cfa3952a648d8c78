/*
 * Draws a JTable cell as a button labelled with the cell value's text; the one button is reused
 * for every cell the table paints.
 */
package com.nordania.subsonusTools;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a table cell's text as a button.
 */
public class ButtonRenderer extends JButton implements TableCellRenderer {

	public ButtonRenderer(){
		setOpaque(true);
	}

	/**
	 * A null value gives an empty label, and only the text changes from one cell to the next.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
		setText((value == null) ? "" : value.toString());
		return this;
	}
}
