/*
 * Shows a dialog for the device's CAN settings (enabled flag, baud rate and protocol), which are
 * read and written as packet 203. Building the dialog disables its controls and starts a timer
 * that asks the device for packet 203 once a second. update() fills the controls from a received
 * packet on the UI thread, enables them and cancels the timer. Save packs the controls into a
 * write packet and sends it, then disables the controls again, so the dialog polls until the
 * device reports back what it stored. Disposing the shell stops the timer and clears the shell
 * reference.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket203;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CANSettings {

	private Shell shell = null;
	private Main main;
	
	private Combo comboProtocol; 
	private Combo comboBaudRate;
	private Button btnEnabled;
	private Button btnSave;
	private Runnable timer;
	/**
	 * True once the controls hold values read from the device, and the timer keeps polling only
	 * while it is false; createContents sets it to false before the timer first runs, so the timer
	 * never reads it as null.
	 */
	private Boolean upToDate;
	
	public CANSettings(Main main) {
		this.main = main;
	}
	
	public void open() {
		// A null shell means the dialog was never built or has been disposed, so it is rebuilt;
		// otherwise the existing window is only shown again.
		if(shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}
	
	/** called when there is data to update the dialog with. */
	public void update(final ANPacket packet) {
		// Packets arrive off the UI thread, so widget work is queued with asyncExec; the inner
		// check is repeated because the dialog may be disposed before the queued runnable runs.
		if(shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null) {
						// Byte 1 is the enabled flag, bytes 2 to 5 hold the baud rate as an
						// unsigned 32-bit value and byte 6 the protocol index, the same layout
						// Save writes.
						btnEnabled.setSelection(packet.data[1] != 0);
						
						String baudString = Long.toString(TypeConversion.bytesToUInt32(packet.data, 2));
						
						// The rate is matched as its decimal string against the combo items, so a
						// rate the list doesn't contain shows as the first item instead of
						// failing.
						if(Arrays.asList(comboBaudRate.getItems()).contains(baudString))
							comboBaudRate.select(comboBaudRate.indexOf(baudString));
						else
							comboBaudRate.select(0);
						
						// Masking with 0xFF reads the byte as unsigned, e.g. a raw -1 becomes 255,
						// which is out of range and falls back to item 0 rather than a negative
						// index.
						if((packet.data[6]&0xFF) < comboProtocol.getItemCount())
							comboProtocol.select(packet.data[6]&0xFF);
						else
							comboProtocol.select(0);
						
						setUpToDate(true);
					}
				}			
			});
		}	
	}
	
	/**
	 * Controls are editable only while they show device values; passing false runs the timer at
	 * once, which sends a request now and schedules the next one, and true cancels any pending
	 * run.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		comboProtocol.setEnabled(upToDate);
		comboBaudRate.setEnabled(upToDate);
		btnEnabled.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		
		if(!upToDate) {
			//if the configuration is not loaded start requesting it from the device
			timer.run();
		} else {
			//once the configuration is loaded stop timer
			main.display.timerExec(-1, timer);
		}
	}
	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("can_settings"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Cancelling the timer here stops requests once the dialog is gone, and nulling the shell
		// makes update() ignore packets and open() rebuild.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				//stop the timer
				main.display.timerExec(-1, timer);
				
				//close the dialog
				shell.dispose();
				shell = null;
			}
		});

		Label lblCANProtocol = new Label(shell, SWT.NONE);
		lblCANProtocol.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCANProtocol.setText(main.messages.getString("can_protocol") + ":");
		
		comboProtocol = new Combo(shell, SWT.READ_ONLY);
		comboProtocol.setItems(ANPacket203.CAN_PROTOCOL_STRINGS);
		comboProtocol.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboProtocol.select(0);
		
		Label lblBaudRate = new Label(shell, SWT.NONE);
		lblBaudRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblBaudRate.setText(main.messages.getString("port_baud") + ":");
		
		comboBaudRate = new Combo(shell, SWT.READ_ONLY);
		comboBaudRate.setItems(ANPacket203.CAN_BAUD_RATES);
		comboBaudRate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboBaudRate.select(0);
		
		new Label(shell, SWT.NONE);		
		btnEnabled = new Button(shell, SWT.CHECK);
		btnEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnEnabled.setText(main.messages.getString("can_enabled"));
		
		
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try{
					// data is filled from index 0 to 10: write flag, enable, 4-byte rate,
					// protocol, then 4 zeroed reserved bytes.
					ANPacket packet = new ANPacket(11, 203);
					packet.data[0] =  0x01; //writing
					packet.data[1] =  (byte)(btnEnabled.getSelection()?1:0);
					// If this throws, the catch below skips both the transmit and setUpToDate, so
					// nothing is sent and the controls stay enabled.
					TypeConversion.uint32ToBytes(packet.data, 2, Long.parseLong(comboBaudRate.getItem(comboBaudRate.getSelectionIndex())));
					packet.data[6] = (byte)comboProtocol.getSelectionIndex();
					//reserved bytes
					for(int i=7; i<11; i++)
						packet.data[i] = 0x00;

					main.transmitData(ANPacketDecoder.packetEncode(packet));
					
					// After a write the controls are locked and polling restarts, so the dialog
					// ends up showing what the device reports rather than what was typed.
					setUpToDate(false);
				} catch(Exception e1){ }
			}
		});
		btnSave.setText(main.messages.getString("save"));
		
		// Each run sends one request for packet 203 and reschedules itself 1000 ms later, and it
		// stops rescheduling as soon as upToDate is true.
		timer = new Runnable() {
			public void run() {
				if(!upToDate) {
					//request packet 203 from the device
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte)203;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};
		
		// Starts in the not-loaded state, which disables the controls and sends the first request
		// immediately.
		setUpToDate(false);
	}
}
