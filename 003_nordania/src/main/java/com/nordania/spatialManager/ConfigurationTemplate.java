package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * Skeleton for a configuration dialog with a save button and the same load-then-enable polling
 * pattern.
 */
public class ConfigurationTemplate {
	private Shell shell = null;
	private Main main;
	
	private Button btnSave;
	private Runnable timer;
	private Boolean upToDate;
	
	public ConfigurationTemplate(Main main) {
		this.main = main;
	}
	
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
	
	/** called when there is data to update the dialog with. */
	public void update(final ANPacket packet) {
		// Posted to the UI thread, with shell checked again because the dialog may close before it
		// runs.
		if(shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null) {
						//TODO: make sure to only call setUpToDate after all the relavent info from the packet has been loaded
					}
				}			
			});
		}	
	}
	
	/**
	 * Save stays disabled until the device settings are loaded.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		btnSave.setEnabled(upToDate);
		
		if(!upToDate) {
			//if the configuration is not loaded start requesting it after 250 ms
			main.display.timerExec(250, timer);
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
		shell.setText(main.messages.getString("sensor_configuration"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				//stop the timer
				main.display.timerExec(-1, timer);
				
				//close the dialog
				shell.dispose();
				// Clearing shell lets open build a new dialog.
				shell = null;
			}
		});


		//SAVE BUTTON
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		


		timer = new Runnable() {
			public void run() {
				// Stops rescheduling once upToDate is true.
				if(!upToDate) {
					//if the configuration is not loaded request it from the device
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte)0xB8;  //id
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);  //update this at 1hz
				}
			}
		};
		// Must run after timer and btnSave are created, since setUpToDate uses both.
		setUpToDate(false);
	}
}
