/*
 * Shows a dialog for reading and writing three serial baud rates (primary, GPIO 1/2, auxiliary)
 * and a permanent flag through packet 182. createContents builds the widgets, then disables the
 * inputs and starts a timer that keeps requesting packet 182. update handles incoming packets on
 * the display thread; a matching reply selects the reported rates and re-enables the inputs, which
 * cancels the timer. Save sends a new packet 182, moves the local serial port to the chosen
 * primary rate, and goes back to polling until the device replies.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket182;
import com.nordania.anPackets.ANPacketDecoder;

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

public class PortConfiguration {
	/**
	 * Null until the dialog is first built and again after it is disposed; open, update and the
	 * queued tasks all check it.
	 */
	private Shell shell = null;
	private Main main;
	private Combo comboPrimaryMode;
	private Combo comboAuxiliaryMode;
	private Combo comboPrimaryBaud;
	private Combo comboGpio12Baud;
	private Combo comboAuxiliaryBaud;
	private Button btnPermanent;
	private Button btnSave;
	private Runnable timer;
	/**
	 * Boxed flag that the timer reads; it is set to false in createContents before the timer can
	 * first run.
	 */
	private Boolean upToDate;
	
	public PortConfiguration(Main main) {
		this.main = main;
	}
	
	/**
	 * The first call builds the widgets; later calls only reopen the existing shell.
	 */
	public void open() {
		if(shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}
	
	public void update(ANPacket anPacket) {
		if(shell != null) {
			// The body runs later on the SWT display thread, where the widgets may be touched.
			main.display.asyncExec(new Runnable() {
				  @Override
				  public void run() {
					  // The dialog may have been disposed between scheduling and running.
					  if(shell == null) return;
					  // Any other packet id or length is ignored, so the inputs stay disabled.
					  if(anPacket.id == 182 && anPacket.length == 17) {
						  ANPacket182 packet182 = new ANPacket182(anPacket, 1);

						  btnPermanent.setSelection(packet182.permanent);
						  
						  // The search starts at index 1 to skip the "unknown" entry. If no rate
						  // matches, for example a reported 300, selection stays 0 and the combo
						  // shows "unknown".
						  int selection = 0;
						  for (int i = 1; i < comboPrimaryBaud.getItemCount(); i++) {
							  if(packet182.primaryBaudRate == Long.parseLong(comboPrimaryBaud.getItem(i))) {
								  selection = i;
								  break;
							  }
						  }
						  comboPrimaryBaud.select(selection);
						  
						  selection = 0;
						  for (int i = 1; i < comboAuxiliaryBaud.getItemCount(); i++) {
							  if(packet182.auxiliaryBaudRate == Long.parseLong(comboAuxiliaryBaud.getItem(i))) {
								  selection = i;
								  break;
							  }
						  }
						  comboAuxiliaryBaud.select(selection);
						  
						  selection = 0;
						  for (int i = 1; i < comboGpio12Baud.getItemCount(); i++) {
							  if(packet182.gpio1And2BaudRate == Long.parseLong(comboGpio12Baud.getItem(i))) {
								  selection = i;
								  break;
							  }
						  }
						  comboGpio12Baud.select(selection);
						  setUpToDate(true);
					  }
				  }
			});
		}
	}
	
	/**
	 * False disables the inputs and runs the timer at once, which sends a request and reschedules
	 * itself. True enables them and cancels any pending timer run.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		
		comboPrimaryBaud.setEnabled(upToDate);
		comboGpio12Baud.setEnabled(upToDate);
		comboAuxiliaryBaud.setEnabled(upToDate);
		
		btnPermanent.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		
		if(upToDate == false) {
			timer.run();
		} else {
			main.display.timerExec(-1, timer);
		}
	}
	
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("baud_rates"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		// Cancelling the timer here stops requests after the window closes. Resetting shell lets
		// open rebuild the dialog.
		shell.addDisposeListener(new DisposeListener() {
		    @Override
		    public void widgetDisposed(DisposeEvent disposeEvent) {
		    	main.display.timerExec(-1, timer);
		    	shell.dispose();
		    	shell = null;
		    }
		});
		
		Label lblPrimaryPort = new Label(shell, SWT.NONE);
		lblPrimaryPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPrimaryPort.setText(main.messages.getString("primary_port") + ":");
		
		// Two columns: each row is a label and its combo, and the checkbox and Save button span
		// both columns.
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.horizontalSpacing = 10;
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		shell.setLayout(gl_shell);
		
		comboPrimaryBaud = new Combo(shell, SWT.NONE);
		comboPrimaryBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Index 0 is "unknown"; the rates follow in ascending order.
		comboPrimaryBaud.setItems(new String[] {main.messages.getString("unknown"), "2400", "4800", "9600", "19200",
				"38400", "57600", "115200", "230400", "250000", "460800", "500000", "800000", "921600", "1000000",
				"1250000", "2000000"});
		comboPrimaryBaud.select(0);
		
		Label lblGpio = new Label(shell, SWT.NONE);
		lblGpio.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpio.setText(main.messages.getString("gpio_1_2") + ":");
		
		comboGpio12Baud = new Combo(shell, SWT.NONE);
		comboGpio12Baud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpio12Baud.setItems(new String[] {main.messages.getString("unknown"), "2400", "4800", "9600", "19200",
				"38400", "57600", "115200", "230400", "250000"});
		comboGpio12Baud.select(0);
		
		Label lblAuxiliaryPort = new Label(shell, SWT.NONE);
		lblAuxiliaryPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAuxiliaryPort.setText(main.messages.getString("auxiliary_port") + ":");
		
		comboAuxiliaryBaud = new Combo(shell, SWT.NONE);
		comboAuxiliaryBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboAuxiliaryBaud.setItems(new String[] {main.messages.getString("unknown"), "2400", "4800", "9600", "19200",
				"38400", "57600", "115200", "230400", "250000", "460800", "500000", "800000", "921600", "1000000", "2000000"});
		comboAuxiliaryBaud.select(0);
		
		btnPermanent = new Button(shell, SWT.CHECK);
		btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnPermanent.setText(main.messages.getString("permanent"));
		
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Refuses to send while any combo shows "unknown" (0) or has no list selection
				// (-1), as with text typed into these editable combos.
				if(comboPrimaryBaud.getSelectionIndex() <= 0 || comboGpio12Baud.getSelectionIndex() <= 0 || comboAuxiliaryBaud.getSelectionIndex() <= 0) return;
				
				try {
					ANPacket182 packet182 = new ANPacket182(1);
					
					packet182.permanent = btnPermanent.getSelection();
					// A value that is not a number throws, which the catch below prints.
					packet182.primaryBaudRate = Long.parseLong(comboPrimaryBaud.getText());
					packet182.gpio1And2BaudRate = Long.parseLong(comboGpio12Baud.getText());
					packet182.auxiliaryBaudRate = Long.parseLong(comboAuxiliaryBaud.getText());
					// Both port modes are always sent as true, whatever the device reported.
					packet182.primary232Mode = true;
					packet182.auxiliary232Mode = true;
					
					ANPacket packet = packet182.toANPacket();
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Switch the local serial port to the new primary baud rate
					main.display.asyncExec(() -> {
						// Skips the port switch if the dialog closed before this task ran.
						if(shell == null) return;
						try {
							// Blocks the display thread for 50 ms after the packet was handed to
							// transmitData, before the rate is changed.
							Thread.sleep(50);
							// Assumes main.comboBaudRate lists the same rates without the
							// "unknown" entry. For example, 115200 is index 7 here and index 6
							// there.
							main.comboBaudRate.select(comboPrimaryBaud.getSelectionIndex() - 1);
							if(main.serialConnected) {
								main.serialPort.setComPortParameters(Integer.parseInt(comboPrimaryBaud.getText()), 8, 1, 0);
							}
						} catch (InterruptedException e1) {
						}
					});
					// Disables the inputs and polls until the device reports its settings back.
					setUpToDate(false);
				} catch(Exception exception) {
					System.out.println(exception);
				}
			}
		});
		btnSave.setText(main.messages.getString("save"));
		
		// Requests packet 182 every second until a reply marks the settings up to date
		timer = new Runnable() {
            @Override
            public void run()
            {
            	// Once a reply sets upToDate to true, the timer stops rescheduling itself.
            	if(upToDate == false) {
            		// Single-byte request whose data holds the id of the packet being asked for.
            		ANPacket packet = new ANPacket(1, 1);
            		packet.data[0] = (byte) 0xb6;
    				main.transmitData(ANPacketDecoder.packetEncode(packet));
    				
    				// Runs this task again in one second, so requests repeat until a reply arrives
    				// or the shell is disposed.
    				main.display.timerExec(1000, this);
            	}
            }
        };
		
		// Opens in the waiting state, so the first request goes out immediately.
		setUpToDate(false);
	}
}
