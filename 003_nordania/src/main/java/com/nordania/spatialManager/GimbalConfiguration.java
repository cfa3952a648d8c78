/*
 * Opening builds the window once and starts a one-second poll that asks for packets 199 and 72.
 * update() moves each reply onto the UI thread: an angle reply refreshes the degrees label, and a
 * configuration reply fills the text field and marks the dialog up to date, which cancels the
 * poll. Save writes the typed value permanently and marks the dialog stale again, so polling
 * resumes until the device reports the value it now holds. Closing the window cancels the poll and
 * clears the shell, so the next open() builds a fresh one.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket72;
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
 * Dialog for the gimbal: shows the current angle (packet 72) and reads and sets the radians per
 * encoder tick (packet 199: permanent byte, the float at 1, the rest reserved).
 */
public class GimbalConfiguration {

	/**
	 * Payload length of the packet 199 that Save sends: 1 permanent byte plus 4 float bytes leaves
	 * 60 reserved bytes, which stay zero.
	 */
	private static final int LENGTH_199 = 65;

	private Shell shell = null;
	private Main main;
	Label lblCurrentAngleValue;
	Text textRadiansPerTick;
	Button btnSave;
	private Runnable timer;
	/**
	 * Null until createContents calls setUpToDate(false), which happens before the timer first
	 * runs. The timer keeps asking only while this is false.
	 */
	private Boolean upToDate;

	public GimbalConfiguration(Main main) {
		this.main = main;
	}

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
	 * May be called from any thread, so the work is posted to the UI thread. The shell is checked
	 * again inside because the window can close before the runnable runs.
	 */
	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						// Main passes every id that reaches its case 72/199, and checks no length.
						if (packet.id == 72 && packet.length >= 4) {
							ANPacket72 anPacket72 = new ANPacket72(packet);
							// The device value is in radians and is shown in degrees with three
							// decimals; for example, pi/2 is shown as 90.000.
							lblCurrentAngleValue.setText(String.format(Locale.ENGLISH, "%.3f", anPacket72.currentAngle * 180 / Math.PI));
						} else if (packet.id == 199 && packet.length >= 5) {
							// Float.toString reads back to the same float, so saving unchanged text
							// sends the value the device holds.
							textRadiansPerTick.setText(Float.toString(TypeConversion.bytesToFloat(packet.data, 1)));
							setUpToDate(true);
						}
					}
				}
			});
		}
	}

	/**
	 * Editing and Save stay disabled while a reply is awaited, so stale text cannot be sent. False
	 * sends a request at once and the timer then repeats every second; true cancels the pending
	 * timer with -1.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		textRadiansPerTick.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		if (upToDate == false)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}

	/**
	 * Three-column grid: caption, value, then unit. The radians field spans the value and unit
	 * columns because it has no unit label.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("gimbal"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(3, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		Label lblCurrentAngle = new Label(shell, SWT.NONE);
		lblCurrentAngle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCurrentAngle.setText(main.messages.getString("current_angle") + ":");

		lblCurrentAngleValue = new Label(shell, SWT.NONE);
		lblCurrentAngleValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblCurrentAngleValue.setText(main.messages.getString("unknown"));

		Label lblDegrees = new Label(shell, SWT.NONE);
		lblDegrees.setText(main.messages.getString("degrees"));

		Label lblRadiansPerTick = new Label(shell, SWT.NONE);
		lblRadiansPerTick.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRadiansPerTick.setText(main.messages.getString("radians_per_encoder_tick") + ":");

		textRadiansPerTick = new Text(shell, SWT.BORDER);
		textRadiansPerTick.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// If the text does not parse as a float, nothing is sent and the dialog keeps its
				// state; the error only goes to standard error.
				try {
					// Permanent, the float, then reserved bytes left zero.
					ANPacket packet = new ANPacket(LENGTH_199, 199);
					packet.data[0] = 1;
					TypeConversion.floatToBytes(packet.data, 1, Float.parseFloat(textRadiansPerTick.getText()));
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Marking the dialog stale restarts polling, so the field is refilled from the
					// device's reply instead of keeping the typed text.
					setUpToDate(false);
				} catch (NumberFormatException e) {
					System.err.println(e.toString());
				}
			}
		});

		// Asks for the configuration and the current angle until the configuration arrives.
		timer = new Runnable() {
			public void run() {
				if (upToDate == false) {
					// A two-byte packet 1 whose data bytes are the ids requested, here 199 and 72,
					// so one request refreshes both the field and the angle.
					ANPacket packet = new ANPacket(2, 1);
					packet.data[0] = (byte) 199;
					packet.data[1] = 72;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Reschedules itself each second. It stops when upToDate becomes true, through
					// the check above and the cancel in setUpToDate.
					main.display.timerExec(1000, this);
				}
			}
		};

		// Starts with the field and Save disabled and sends the first request at once.
		setUpToDate(false);
	}
}
