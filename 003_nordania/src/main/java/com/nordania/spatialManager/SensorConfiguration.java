/*
 * A small window for viewing and changing the sensor ranges of the connected device. Opening it
 * builds the widgets, which then stay disabled while a timer requests the current configuration
 * once a second. When `update` receives the reply, the three combos take the reported indexes, the
 * controls are enabled and the timer stops. Pressing Save sends the chosen indexes back and
 * returns the window to the waiting state until the next reply arrives.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket184;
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

public class SensorConfiguration {
	
	private Shell shell = null;
	private Main main;
	/**
	 * Item order matters: each combo's selection index is the raw range value carried in packet
	 * 184, in both directions.
	 */
	private Combo comboAccelerometerRange, comboGyroscopeRange, comboMagnetometerRange;
	private Button btnSave;
	private Runnable timer;
	/**
	 * True once a reply has filled the combos; while false, the controls are disabled and the
	 * timer keeps polling.
	 */
	private Boolean upToDate;
	
	public SensorConfiguration(Main main) {
		this.main = main;
	}
	
	/**
	 * Builds the window only on the first call, or again after it has been disposed; otherwise it
	 * just brings the existing shell forward.
	 */
	public void open() {
		if (shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}
	
	/**
	 * asyncExec runs the work on the display's UI thread, because widgets may only be touched
	 * there. The shell check is repeated inside the runnable because the window can be closed
	 * between queuing and running. A value with no matching combo item leaves that combo as it
	 * was: gyroscopesRange 2 selects "2000 degrees/s", while 3 is ignored.
	 */
	public void update(ANPacket packet) {
		
		if (shell != null) {
			
			main.display.asyncExec(
					new Runnable() {
						
		  			    public void run () {
		  			    	if (shell != null) {
		  			    		ANPacket184 anPacket184 = new ANPacket184(packet);
		  			    		if (anPacket184.accelerometersRange < comboAccelerometerRange.getItemCount())
		  			    			comboAccelerometerRange.select(anPacket184.accelerometersRange);
		  			    		if (anPacket184.gyroscopesRange < comboGyroscopeRange.getItemCount())
		  			    			comboGyroscopeRange.select(anPacket184.gyroscopesRange);
		  			    		if (anPacket184.magnetometersRange < comboMagnetometerRange.getItemCount())
		  			    			comboMagnetometerRange.select(anPacket184.magnetometersRange);
		  			    		setUpToDate(true);
		  			    	}
		  			    }
		  			}
					);
		}
	}
	
	/**
	 * The field must be assigned before `timer.run()`, because the timer only sends while it is
	 * false. Passing true calls timerExec with -1, which cancels any pending run, so polling stops
	 * as soon as a reply has been applied.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		comboAccelerometerRange.setEnabled(upToDate);
		comboGyroscopeRange.setEnabled(upToDate);
		comboMagnetometerRange.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		if (upToDate == false)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}
	
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("sensor_ranges"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Cancels the polling timer so it doesn't fire against a closed window.
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});
		
		Label lblAccelerometerRange = new Label(shell, SWT.NONE);
		lblAccelerometerRange.setAlignment(SWT.RIGHT);
		lblAccelerometerRange.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAccelerometerRange.setText(main.messages.getString("accelerometers_range") + ":");
		
		comboAccelerometerRange = new Combo(shell, SWT.READ_ONLY);
		comboAccelerometerRange.setItems(new String[] {"2 g", "4 g", "16 g"});
		comboAccelerometerRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboAccelerometerRange.select(0);
		
		Label lblGyroscopeRange = new Label(shell, SWT.NONE);
		lblGyroscopeRange.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGyroscopeRange.setAlignment(SWT.RIGHT);
		lblGyroscopeRange.setText(main.messages.getString("gyroscopes_range") + ":");
		
		comboGyroscopeRange = new Combo(shell, SWT.READ_ONLY);
		comboGyroscopeRange.setItems(new String[] {"250 degrees/s", "500 degrees/s", "2000 degrees/s"});
		comboGyroscopeRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGyroscopeRange.select(0);
		
		Label lblMagnetometerRange = new Label(shell, SWT.NONE);
		lblMagnetometerRange.setAlignment(SWT.RIGHT);
		lblMagnetometerRange.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMagnetometerRange.setText(main.messages.getString("magnetometers_range") + ":");
		
		comboMagnetometerRange = new Combo(shell, SWT.READ_ONLY);
		comboMagnetometerRange.setItems(new String[] {"2 Gauss", "4 Gauss", "8 Gauss"});
		comboMagnetometerRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboMagnetometerRange.select(0);
		
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Data bytes 1–3 carry the three selection indexes in the same order `update`
				// reads them back.
				ANPacket packet = new ANPacket(4, 184);
				packet.data[0] = 1;
				packet.data[1] = (byte) comboAccelerometerRange.getSelectionIndex();
				packet.data[2] = (byte) comboGyroscopeRange.getSelectionIndex();
				packet.data[3] = (byte) comboMagnetometerRange.getSelectionIndex();
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				// Disables the controls and restarts polling, so the combos show what the device
				// actually accepted rather than what was sent.
				setUpToDate(false);
			}
		});
		
		// Sends a request packet with id 1 and the single byte 0xB8 (184, the id the Save packet
		// uses), then re-arms itself for 1000 ms later. This repeats until `setUpToDate(true)`
		// cancels it.
		timer = new Runnable() {
			public void run() {
				if (upToDate == false) {
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte) 0xB8;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};
		
		// The timer must already exist here, since this call runs it at once.
		setUpToDate(false);
	}
}
