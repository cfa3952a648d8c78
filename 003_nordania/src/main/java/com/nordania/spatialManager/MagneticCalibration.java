/*
 * Two flags drive the window: upToDate says whether the calibration values have arrived, and
 * calibrating says whether a calibration is running. One self-rescheduling timer asks each second
 * for status and local field, and also for the values while they are awaited. update() applies
 * each reply on the UI thread, and a packet 191 status that flips between running and not running
 * switches the calibrating mode. Ending a calibration marks the values stale so they are read
 * again, and saving does the same. setEnabled() maps both flags onto the buttons and fields.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket50;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Magnetic calibration: starts and cancels a 2D or 3D calibration (packet 190), follows its
 * status and progress (packet 191) and the local magnetic field (packet 50), and shows and saves
 * the calibration values (packet 189: permanent byte, hard iron offset X/Y/Z, soft iron matrix row
 * by row).
 */
public class MagneticCalibration {

	/** Packet 190 actions */
	private static final int ACTION_CANCEL = 0;
	private static final int ACTION_START_2D = 2;
	private static final int ACTION_START_3D = 3;

	/** Packet 191 statuses of a calibration still running */
	private static final int STATUS_2D_IN_PROGRESS = 5;
	private static final int STATUS_3D_IN_PROGRESS = 6;

	private Shell shell = null;
	private Main main;
	Label lblStatusValue;
	Label lblMagneticErrorValue;
	ProgressBar progressBar;
	/**
	 * Index order follows the packet layouts: X, Y, Z for the field and hard iron, and hard iron
	 * element i sits at packet 189 byte 1 + 4i, so at bytes 1, 5 and 9.
	 */
	Label[] lblLocalField = new Label[3];
	Text[] textHardIron = new Text[3];
	/**
	 * A 3x3 matrix stored row by row and laid out in a three-column grid, so element i lands in
	 * row i / 3. It is read from byte 13 + 4i, which covers bytes 13 to 48.
	 */
	Text[] textSoftIron = new Text[9];
	Button btnStart2D, btnStart3D, btnCancel;
	Button btnSave;
	private Runnable timer;
	/** False until the device has answered with the values (packet 189). */
	private Boolean upToDate;
	/** True from a start until packet 191 reports the calibration no longer running. */
	private boolean calibrating;

	public MagneticCalibration(Main main) {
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
	 * Can be called from any thread, so the work is posted to the UI thread. The shell is checked
	 * again inside because the window may close before the runnable runs.
	 */
	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						switch (packet.id) {
						case 50:
							ANPacket50 anPacket50 = new ANPacket50(packet);
							for (int i = 0; i < 3; i++)
								lblLocalField[i].setText(String.format(Locale.ENGLISH, "%.1f", anPacket50.localMagneticField[i]));
							break;
						case 189:
							// Float.toString reads back to the same float, so saving unchanged
							// values sends what the device holds.
							for (int i = 0; i < 3; i++)
								textHardIron[i].setText(Float.toString(TypeConversion.bytesToFloat(packet.data, 1 + 4 * i)));
							for (int i = 0; i < 9; i++)
								textSoftIron[i].setText(Float.toString(TypeConversion.bytesToFloat(packet.data, 13 + 4 * i)));
							setUpToDate(true);
							break;
						case 191:
							// Status, progress and magnetic error are each read as unsigned bytes
							// from data bytes 0, 1 and 2. Progress is applied to a bar whose
							// maximum is 100.
							int status = packet.data[0] & 0xFF;
							lblStatusValue.setText(statusToString(status));
							progressBar.setSelection(packet.data[1] & 0xFF);
							lblMagneticErrorValue.setText((packet.data[2] & 0xFF) + " %");
							boolean running = status == STATUS_2D_IN_PROGRESS || status == STATUS_3D_IN_PROGRESS;
							// Only a change of state touches the polling, so each reply does not
							// trigger another request at once.
							if (running != calibrating)
								setCalibrating(running);
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * Codes 5 and 6 share their constants with the running check in update(). Any code outside 0
	 * to 12 shows the localized unknown text.
	 */
	private String statusToString(int status) {
		switch (status) {
		case 0: return "Not Completed";
		case 1: return "2D Calibration Completed";
		case 2: return "3D Calibration Completed";
		case 3: return "Custom Values Completed";
		case STATUS_2D_IN_PROGRESS: return "2D Calibration in Progress";
		case STATUS_3D_IN_PROGRESS: return "3D Calibration in Progress";
		case 7: return "2D Error - Excessive Roll";
		case 8: return "2D Error - Excessive Pitch";
		case 9: return "Error - Sensor Over Range";
		case 10: return "Error - Time-out";
		case 11: return "Error - System Error";
		case 12: return "Error - Interference";
		default: return main.messages.getString("unknown");
		}
	}

	/**
	 * The value fields and Save need the values read and no calibration running. The start buttons
	 * are disabled during a calibration, and Cancel is enabled only then. When called from
	 * setCalibrating(true), this runs before the timer so the buttons change at once.
	 */
	private void setEnabled() {
		for (Text text : textHardIron)
			text.setEnabled(upToDate && !calibrating);
		for (Text text : textSoftIron)
			text.setEnabled(upToDate && !calibrating);
		btnSave.setEnabled(upToDate && !calibrating);
		btnStart2D.setEnabled(!calibrating);
		btnStart3D.setEnabled(!calibrating);
		btnCancel.setEnabled(calibrating);
	}

	/**
	 * False polls for the values at once. True stops the polling unless a calibration is running.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		setEnabled();
		// While calibrating, the timer stays scheduled even after the values arrive, because the
		// same timer also asks for the status that ends the calibration.
		if (upToDate == false)
			timer.run();
		else if (!calibrating)
			main.display.timerExec(-1, timer);
	}

	/**
	 * True polls the status at once; false reads the values again, which the calibration has
	 * changed.
	 */
	private void setCalibrating(boolean calibrating) {
		// Ending goes through setUpToDate(false), which re-enables the controls through
		// setEnabled() and restarts polling that includes packet 189.
		this.calibrating = calibrating;
		if (calibrating) {
			setEnabled();
			timer.run();
		} else {
			setUpToDate(false);
		}
	}

	/**
	 * Builds a one-byte packet 190 that carries only the action code.
	 */
	private void sendAction(int action) {
		ANPacket packet = new ANPacket(1, 190);
		packet.data[0] = (byte) action;
		main.transmitData(ANPacketDecoder.packetEncode(packet));
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("magnetic_calibration"));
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
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
				// Reset so that the next window starts with the start buttons enabled and the
				// timer not kept alive by a calibration state from a closed window.
				calibrating = false;
			}
		});

		Group grpCalibration = new Group(shell, SWT.NONE);
		grpCalibration.setLayout(new GridLayout(3, true));
		grpCalibration.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpCalibration.setText(main.messages.getString("status"));

		lblStatusValue = new Label(grpCalibration, SWT.NONE);
		lblStatusValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		lblStatusValue.setText(main.messages.getString("unknown"));

		progressBar = new ProgressBar(grpCalibration, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		// The progress byte is applied unchanged, so 100 is taken as complete.
		progressBar.setMaximum(100);

		Label lblMagneticError = new Label(grpCalibration, SWT.NONE);
		lblMagneticError.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		lblMagneticError.setText(main.messages.getString("local_magnetic_error") + ":");

		lblMagneticErrorValue = new Label(grpCalibration, SWT.NONE);
		lblMagneticErrorValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		btnStart2D = new Button(grpCalibration, SWT.NONE);
		btnStart2D.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnStart2D.setText(main.messages.getString("start_2d_calibration"));
		btnStart2D.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				sendAction(ACTION_START_2D);
				// Calibrating mode starts without waiting for a reply. If a later packet 191
				// reports a status other than 5 or 6, update() ends the mode and the values are
				// read again.
				setCalibrating(true);
			}
		});

		btnStart3D = new Button(grpCalibration, SWT.NONE);
		btnStart3D.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnStart3D.setText(main.messages.getString("start_3d_calibration"));
		btnStart3D.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				sendAction(ACTION_START_3D);
				setCalibrating(true);
			}
		});

		// The polled status reports the end of the calibration.
		btnCancel = new Button(grpCalibration, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText(main.messages.getString("cancel"));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Leaves calibrating unchanged; the mode ends only when a polled status other than
				// 5 or 6 arrives.
				sendAction(ACTION_CANCEL);
			}
		});

		Group grpLocalField = new Group(shell, SWT.NONE);
		grpLocalField.setLayout(new GridLayout(3, true));
		grpLocalField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpLocalField.setText(main.messages.getString("local_magnetic_field"));
		for (int i = 0; i < 3; i++) {
			lblLocalField[i] = new Label(grpLocalField, SWT.CENTER);
			lblLocalField[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}

		Group grpHardIron = new Group(shell, SWT.NONE);
		grpHardIron.setLayout(new GridLayout(3, true));
		grpHardIron.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpHardIron.setText(main.messages.getString("hard_iron_offset"));
		for (int i = 0; i < 3; i++) {
			textHardIron[i] = new Text(grpHardIron, SWT.BORDER);
			textHardIron[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}

		Group grpSoftIron = new Group(shell, SWT.NONE);
		grpSoftIron.setLayout(new GridLayout(3, true));
		grpSoftIron.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpSoftIron.setText(main.messages.getString("soft_iron_matrix"));
		for (int i = 0; i < 9; i++) {
			textSoftIron[i] = new Text(grpSoftIron, SWT.BORDER);
			textSoftIron[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				try {
					// 49 = 1 permanent byte + 3 hard iron floats (12 bytes) + 9 soft iron floats
					// (36 bytes), matching the offsets read in update(). If any field fails to
					// parse, the catch below is reached before anything is sent.
					ANPacket packet = new ANPacket(49, 189);
					packet.data[0] = 1;
					for (int i = 0; i < 3; i++)
						TypeConversion.floatToBytes(packet.data, 1 + 4 * i, Float.parseFloat(textHardIron[i].getText()));
					for (int i = 0; i < 9; i++)
						TypeConversion.floatToBytes(packet.data, 13 + 4 * i, Float.parseFloat(textSoftIron[i].getText()));
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Polling then reads the stored values back into the fields.
					setUpToDate(false);
				} catch (NumberFormatException e) {
					System.err.println(e.toString());
				}
			}
		});

		// Asks for the values until they arrive, and for the status and local field while the
		// values are awaited or a calibration runs.
		timer = new Runnable() {
			public void run() {
				if (upToDate == false || calibrating) {
					ANPacket packet;
					// The request packet lists the wanted ids: 191, 50 and 189 while the values
					// are awaited, and only 191 and 50 during a calibration after they have
					// arrived.
					if (upToDate == false) {
						packet = new ANPacket(3, 1);
						packet.data[2] = (byte) 189;
					} else {
						packet = new ANPacket(2, 1);
					}
					packet.data[0] = (byte) 191;
					packet.data[1] = 50;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};

		// Starts with the value fields and Save disabled and sends the first request at once.
		setUpToDate(false);
	}
}
