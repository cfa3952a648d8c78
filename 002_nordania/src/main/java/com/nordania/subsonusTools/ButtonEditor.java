package com.nordania.subsonusTools;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Edits a discovery table "Action" cell as a button: a click on a row with a serial number sets
 * that device to DHCP.
 */
public class ButtonEditor extends DefaultCellEditor {
	private JButton button = new JButton();
	private String label;
	private String serialNumber;

	/**
	 * The interface combo box is taken as the caller gives it; the DHCP command goes out by the
	 * multicast route, as the discovery query does.
	 */
	public ButtonEditor(JCheckBox checkBox, JComboBox comboInterfaces){
		super(checkBox);
		button.setOpaque(true);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Editing is stopped before the command goes out, so the table shows the rendered
				// button again.
				fireEditingStopped();
				// Rows whose serial number is null or empty send nothing.
				if(serialNumber != null && !serialNumber.isEmpty()){
					DiscoveryDisplay.sendDHCpCommand(serialNumber);
				}
			}
		});
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
		label = (value == null) ? "" : value.toString();
		// The serial number comes from column 1 of the row being edited and is kept for the click.
		serialNumber = (String) table.getValueAt(row, 1);
		button.setText(label);
		return button;
	}

	@Override
	public Object getCellEditorValue(){
		return label;
	}
}
