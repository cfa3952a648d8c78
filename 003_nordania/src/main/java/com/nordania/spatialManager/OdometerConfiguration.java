/*
 * Builds a window that shows the odometer state from packet 51 and edits its configuration from
 * packet 192. update may be called off the display thread, so it queues its widget work with
 * asyncExec, and that work only runs while the window exists. The window starts locked:
 * setUpToDate(false) disables the fields and starts a poll that asks for 192 and 51 once a second.
 * The first 192 to arrive fills the fields, unlocks them and stops the poll. Save sends a new 192
 * and locks the window again, so the fields only ever show values read back from the device.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket51;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for the odometer: shows its state (packet 51: pulse count, distance, speed, slip,
 * active) and reads and sets its configuration (packet 192: permanent byte, automatic pulse length
 * measurement byte, two reserved bytes, pulse length float in metres at 4).
 */
public class OdometerConfiguration {

	private Shell shell = null;
	private Main main;
	Label lblPulseCountValue, lblDistanceValue, lblSpeedValue, lblSlipValue;
	Button btnActive;
	Text textPulseLength;
	Button btnAutomaticPulseLength;
	Button btnSave;
	/**
	 * Runs on the display thread. It reschedules itself only while upToDate is false, so clearing
	 * upToDate or cancelling the timer ends the poll.
	 */
	private Runnable timer;
	/**
	 * This is null until createContents ends with setUpToDate(false). It is true only from the
	 * arrival of a 192 until the next Save.
	 */
	private Boolean upToDate;

	public OdometerConfiguration(Main main) {
		this.main = main;
	}

	/**
	 * On first use this builds the window and packs it to fit its rows. Later calls only reopen
	 * the existing shell.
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

	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					// The shell is checked again here because the window may close between
					// queueing this runnable and its running.
					if (shell != null) {
						if (packet.id == 51) {
							ANPacket51 anPacket51 = new ANPacket51(packet);
							lblPulseCountValue.setText(Integer.toString(anPacket51.pulseCount));
							lblDistanceValue.setText(String.format(Locale.ENGLISH, "%.3f", anPacket51.distance));
							lblSpeedValue.setText(String.format(Locale.ENGLISH, "%.3f", anPacket51.speed));
							lblSlipValue.setText(String.format(Locale.ENGLISH, "%.3f", anPacket51.slip));
							btnActive.setSelection(anPacket51.active);
						} else if (packet.id == 192) {
							// Any non-zero value in this byte ticks the box.
							btnAutomaticPulseLength.setSelection(packet.data[1] != 0);
							// Float.toString reads back to the same float, so saving unchanged
							// text sends the pulse length the device holds.
							textPulseLength.setText(Float.toString(TypeConversion.bytesToFloat(packet.data, 4)));
							// Only 192 unlocks the window, so a stream of 51 packets alone leaves
							// the poll running.
							setUpToDate(true);
						}
					}
				}
			});
		}
	}

	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		// Disabling the fields while waiting keeps the user from editing values the device has not
		// yet confirmed.
		textPulseLength.setEnabled(upToDate);
		btnAutomaticPulseLength.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		if (upToDate == false)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}

	/**
	 * A row showing one value of packet 51: its name, the value and the unit.
	 */
	private Label createValueRow(String name, String unit) {
		// Each row fills three grid cells, matching the three-column shell layout.
		Label lblName = new Label(shell, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText(name + ":");
		Label lblValue = new Label(shell, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gridData.widthHint = 100;
		lblValue.setLayoutData(gridData);
		// The value shows the "unknown" message until the first 51 arrives.
		lblValue.setText(main.messages.getString("unknown"));
		Label lblUnit = new Label(shell, SWT.NONE);
		lblUnit.setText(unit);
		return lblValue;
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("odometer"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(3, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Cancelling the timer stops the poll after the window closes. Clearing shell makes open
		// rebuild the window and makes queued runnables do nothing.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		lblPulseCountValue = createValueRow(main.messages.getString("pulse_count"), "");
		lblDistanceValue = createValueRow(main.messages.getString("distance"), "m");
		lblSpeedValue = createValueRow(main.messages.getString("speed"), "m/s");
		lblSlipValue = createValueRow(main.messages.getString("slip"), "");

		// This empty label fills the first column, so the checkbox lines up under the values.
		new Label(shell, SWT.NONE);
		// Shows the device's state only, so it is never enabled.
		btnActive = new Button(shell, SWT.CHECK);
		btnActive.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnActive.setText(main.messages.getString("active"));
		btnActive.setEnabled(false);

		Label lblPulseLength = new Label(shell, SWT.NONE);
		lblPulseLength.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPulseLength.setText(main.messages.getString("pulse_length") + ":");

		textPulseLength = new Text(shell, SWT.BORDER);
		textPulseLength.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblMetres = new Label(shell, SWT.NONE);
		lblMetres.setText("m");

		new Label(shell, SWT.NONE);
		btnAutomaticPulseLength = new Button(shell, SWT.CHECK);
		btnAutomaticPulseLength.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnAutomaticPulseLength.setText(main.messages.getString("automatic_pulse_length"));

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					// Permanent, automatic measurement, two reserved bytes left zero, pulse length.
					ANPacket packet = new ANPacket(8, 192);
					// A 1 in the first byte asks the device to keep the setting.
					packet.data[0] = 1;
					packet.data[1] = (byte) (btnAutomaticPulseLength.getSelection() ? 1 : 0);
					// Text that does not parse as a float throws before anything is sent. The
					// window then stays unlocked and unchanged.
					TypeConversion.floatToBytes(packet.data, 4, Float.parseFloat(textPulseLength.getText()));
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Locking starts the poll again, so the fields refill from the device's reply.
					setUpToDate(false);
				} catch (NumberFormatException e) {
					System.err.println(e.toString());
				}
			}
		});

		// Asks for the configuration and the odometer state until the configuration arrives.
		timer = new Runnable() {
			public void run() {
				if (upToDate == false) {
					ANPacket packet = new ANPacket(2, 1);
					packet.data[0] = (byte) 192;
					packet.data[1] = 51;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// The timer schedules itself again after one second.
					main.display.timerExec(1000, this);
				}
			}
		};

		// This must come last, because setUpToDate touches the widgets and runs the timer, and
		// both must already exist.
		setUpToDate(false);
	}
}
