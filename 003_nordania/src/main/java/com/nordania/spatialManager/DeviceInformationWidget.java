/*
 * Shows one device's serial number, device ID, firmware version and hardware revision in a
 * six-column grid, and is used for both the main device and each subcomponent. The constructor
 * builds captions and value labels, and every value label copies its current text to the clipboard
 * on mouse-up; the Copy button copies only the serial number. update rewrites the value labels
 * from a packet and does not keep the packet.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket3;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DeviceInformationWidget extends Composite {

	/**
	 * Freshly constructed and not reassigned here, so the constructor fills the value labels only
	 * if this default packet already has a nonzero device ID.
	 */
	protected ANPacket3 deviceInformation = new ANPacket3();
	
	private Label textSerialNumber;
	private Label textDeviceId;
	private Label textSoftwareVersion;
	private Label textHardwareRevision;
	private Button btnCopy;

	public DeviceInformationWidget(final Main main, Composite parent, int style) {
		super(parent, style);
		
		// Rows add up to the six columns: row 1 is blank, caption, serial (two columns), Copy
		// button, blank; rows 2 and 3 are blank, caption (two columns), value, blank, blank; row 4
		// stops after its value.
		GridLayout gl_shell = new GridLayout(6, false);
		setLayout(gl_shell);
		
		ArrayList<Label> copyLabels = new ArrayList<Label>();
		
		// Blank filler labels keep the grid cells aligned, so removing one shifts every later
		// cell.
		new Label(this, SWT.NONE);
		
		Label lblHardwareId = new Label(this, SWT.NONE);
		lblHardwareId.setAlignment(SWT.RIGHT);
		lblHardwareId.setText(main.messages.getString("serial_number") + ":");
		
		textSerialNumber = new Label(this, SWT.NONE);
		GridData gd_textSerialNumber = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gd_textSerialNumber.widthHint = 200;
		textSerialNumber.setLayoutData(gd_textSerialNumber);
		if(deviceInformation.deviceID != 0) {
			textSerialNumber.setText(deviceInformation.serialNumberString());
		}
		copyLabels.add(textSerialNumber);
		
		btnCopy = new Button(this, SWT.NONE);
		btnCopy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				Clipboard clipboard = new Clipboard(main.display);
				TextTransfer textTransfer = TextTransfer.getInstance();
				clipboard.setContents(new String[]{textSerialNumber.getText()}, 
						new Transfer[]{textTransfer});
			}
		});
		btnCopy.setText("Copy");
		new Label(this, SWT.NONE);
		// First cell of the device ID row; the row before it ended with the blank at the previous
		// label.
		new Label(this, SWT.NONE);
		
		Label lblDeviceType = new Label(this, SWT.NONE);
		lblDeviceType.setAlignment(SWT.RIGHT);
		lblDeviceType.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblDeviceType.setText(main.messages.getString("device_id") + ":");
		
		textDeviceId = new Label(this, SWT.NONE);
		textDeviceId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		if(deviceInformation.deviceID != 0) {
			textDeviceId.setText(deviceInformation.deviceIdString());
		}
		copyLabels.add(textDeviceId);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		
		new Label(this, SWT.NONE);
		
		Label lblFirmwareVersion = new Label(this, SWT.NONE);
		lblFirmwareVersion.setAlignment(SWT.RIGHT);
		lblFirmwareVersion.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblFirmwareVersion.setText(main.messages.getString("firmware_version") + ":");
		
		textSoftwareVersion = new Label(this, SWT.NONE);
		textSoftwareVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		if(deviceInformation.deviceID != 0) {
			textSoftwareVersion.setText(Double.toString(deviceInformation.softwareVersionDouble()));
		}
		copyLabels.add(textSoftwareVersion);
		
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		
		Label lblHardwareRevision = new Label(this, SWT.NONE);
		lblHardwareRevision.setAlignment(SWT.RIGHT);
		lblHardwareRevision.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblHardwareRevision.setText(main.messages.getString("hardware_version") + ":");
		
		textHardwareRevision = new Label(this, SWT.NONE);
		textHardwareRevision.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		if(deviceInformation.deviceID != 0) {
			textHardwareRevision.setText(Double.toString(deviceInformation.hardwareRevisionDouble()));
		}
		copyLabels.add(textHardwareRevision);
		
		// Each value label reads its text at click time, so later update calls are what gets
		// copied.
		for(final Label label : copyLabels) {

			// format labels for copying
			label.setToolTipText("Click to copy");

			// event when labels are copied
			label.addMouseListener(new MouseAdapter() {
			    @Override
			    public void mouseUp(MouseEvent e) {
			        Clipboard clipboard = new Clipboard(main.display);
			        TextTransfer textTransfer = TextTransfer.getInstance();
			        clipboard.setContents(new String[]{label.getText()}, 
			                new Transfer[]{textTransfer});
			    }
			});
			
		}

	}
	
	/**
	 * Package-private; called by the dialog with a packet and an optional description. The device
	 * ID text combines the number and its string form, for example 5 and s give "5 (s)".
	 */
	void update(ANPacket3 device_info, String description) {

		textSerialNumber.setText(device_info.serialNumberString());
		
		textDeviceId.setText(device_info.deviceID + " (" + device_info.deviceIdString() + ")");
		// With a description d and a version of 1.5 the text reads "d (1.5)"; without one only
		// "1.5" is shown.
		if(description != null) {
			textSoftwareVersion.setText(description + " (" + Double.toString(device_info.softwareVersionDouble()) + ")");
		}
		else {
			textSoftwareVersion.setText(Double.toString(device_info.softwareVersionDouble()));
		}
		textHardwareRevision.setText(Double.toString(device_info.hardwareRevisionDouble()));

	}
	
}
