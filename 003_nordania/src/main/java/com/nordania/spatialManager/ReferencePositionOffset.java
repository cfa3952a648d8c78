/*
 * Shows a dialog of twelve offset fields, four points by three axes, filled by update from the
 * device's packet data and written back as packet 194 when Save is pressed. The fields and Save
 * are disabled when the window is built and again after each save, until update next runs. While
 * they are disabled, the timer sends a packet 1 request for packet 194 and reschedules itself
 * every second. update queues its widget work on the display thread and checks shell again there,
 * because the dispose listener clears shell and cancels the timer.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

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
 * Dialog for the reference point offsets (packet 194: permanent byte, then four X, Y, Z float
 * offsets in metres: the primary reference point, which is also heave point 1, and heave points 2
 * to 4).
 */
public class ReferencePositionOffset {

	/**
	 * Null whenever no window exists; open builds one, and the dispose listener sets this back to
	 * null.
	 */
	private Shell shell = null;
	private Main main;
	// One row per point, one column per axis.
	Text[][] textOffset = new Text[4][3];
	Button btnSave;
	/**
	 * Created in createContents, so setUpToDate cannot run before the window has been built.
	 */
	private Runnable timer;
	/**
	 * False while the dialog waits for a read-back from the device; the timer checks it before
	 * every request.
	 */
	private Boolean upToDate;

	public ReferencePositionOffset(Main main) {
		this.main = main;
	}

	public void open() {
		// The first call builds and packs the window; later calls only reopen the existing shell.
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
	 * Needs packet data of at least 49 bytes: the permanent byte followed by twelve four-byte
	 * floats.
	 */
	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					// The window may have been closed between queueing this runnable and running
					// it.
					if (shell != null) {
						// The floats follow the permanent byte, point after point.
						for (int point = 0; point < 4; point++) {
							for (int axis = 0; axis < 3; axis++) {
								// For example, heave point 3 (point 2) on Z (axis 2) reads the
								// float at 1 + 24 + 8 = 33, bytes 33 to 36.
								textOffset[point][axis].setText(Float.toString(TypeConversion.bytesToFloat(packet.data, 1 + 12 * point + 4 * axis)));
							}
						}
						// Enables the fields and cancels any request the timer has scheduled.
						setUpToDate(true);
					}
				}
			});
		}
	}

	/**
	 * With false, this disables editing and runs the timer at once, which sends a request and
	 * schedules the next one; with true, timerExec(-1) removes the pending run.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		for (int point = 0; point < 4; point++) {
			for (int axis = 0; axis < 3; axis++) {
				textOffset[point][axis].setEnabled(upToDate);
			}
		}
		btnSave.setEnabled(upToDate);
		if (upToDate == false)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("reference_point_offsets"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(5, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Cancelling the timer here stops the requests once the window is closed.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		// The grid has five columns: point name, X, Y, Z and unit. This blank cell keeps the axis
		// headings above the text fields.
		new Label(shell, SWT.NONE);
		for (String axisName : new String[] {"X", "Y", "Z"}) {
			Label lblAxis = new Label(shell, SWT.NONE);
			lblAxis.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
			lblAxis.setText(axisName);
		}
		// Fills the unit column of the heading row, so the point rows start on a new line.
		new Label(shell, SWT.NONE);

		String[] pointNames = {main.messages.getString("primary_reference_point"),
				main.messages.getString("heave_point") + " 2",
				main.messages.getString("heave_point") + " 3",
				main.messages.getString("heave_point") + " 4"};
		// Each row fills exactly five cells: a name label, three fields and a metres label.
		for (int point = 0; point < 4; point++) {
			Label lblPoint = new Label(shell, SWT.NONE);
			lblPoint.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblPoint.setText(pointNames[point] + ":");
			for (int axis = 0; axis < 3; axis++) {
				textOffset[point][axis] = new Text(shell, SWT.BORDER);
				GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
				gridData.widthHint = 80;
				textOffset[point][axis].setLayoutData(gridData);
			}
			Label lblMetres = new Label(shell, SWT.NONE);
			lblMetres.setText(main.messages.getString("metres"));
		}

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 5, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					// Length 49 is one permanent byte plus 4 points × 3 axes × 4 bytes.
					ANPacket packet = new ANPacket(49, 194);
					packet.data[0] = 1;
					for (int point = 0; point < 4; point++) {
						for (int axis = 0; axis < 3; axis++) {
							// Uses the same offsets as update, so a saved packet reads back into
							// the same fields.
							TypeConversion.floatToBytes(packet.data, 1 + 12 * point + 4 * axis, Float.parseFloat(textOffset[point][axis].getText()));
						}
					}
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Runs only after a successful send, so the fields stay locked until the
					// device's values arrive through update.
					setUpToDate(false);
				} catch (NumberFormatException e) {
					System.err.println(e.toString());
				}
			}
		});

		// The request is packet 1 with the wanted id, 194, in its only data byte. It is resent
		// every 1000 ms until upToDate turns true.
		timer = new Runnable() {
			public void run() {
				if (upToDate == false) {
					ANPacket packet = new ANPacket(1, 1);
					packet.data[0] = (byte) 194;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};

		// A new window starts locked and asks for the current values straight away.
		setUpToDate(false);
	}
}
