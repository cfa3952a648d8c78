/*
 * Shows a dialog of filter settings for the connected device: a vehicle profile plus seven on/off
 * options. setDeviceId works out which options the device supports. updateVisibility turns those
 * flags into the combo's item list and the visible checkbox rows. Opening builds the widgets, then
 * setUpToDate(false) locks every control and starts timer. The timer transmits a request and
 * re-arms every 1000 ms until update(packet) applies the device's reply on the UI thread and calls
 * setUpToDate(true). Saving encodes the current choices into one packet and returns to polling.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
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

public class FilterOptions {
	private Shell shell = null;
	private Main main;
	/**
	 * Zero until set. createContents replaces 0 with 1, so a window opened before any id arrives
	 * shows every option.
	 */
	private int deviceId;
	
	private Combo comboVehicle;
	private Label lblInternalGnssEnabled;
	private Button btnInternalGnssEnabled;
	private Label lblMagneticHeadingEnabled;
	private Button btnMagneticHeadingEnabled;
	private Label lblAtmosphericAltitudeEnabled;
	private Button btnAtmosphericAltitudeEnabled;
	private Label lblVelocityHeadingEnabled;
	private Button btnVelocityHeadingEnabled;
	private Label lblReversingDetectionEnabled;
	private Button btnReversingDetectionEnabled;
	private Label lblMotionAnalysisEnabled;
	private Button btnMotionAnalysisEnabled;
	private Label lblAutomaticMagneticCalibration;
	private Button btnAutomaticMagneticCalibration;

	private Button btnSave;
	private Runnable timer;
	private Boolean upToDate;

	/**
	 * Capability flags, recomputed by each setDeviceId call and read by updateVisibility to show
	 * or hide each checkbox row.
	 */
	boolean hasInternalGnssEnabled;
	boolean hasMagneticHeadingEnabled;
	boolean hasAtmosphericAltitudeEnabled;
	boolean hasVelocityHeadingEnabled;
	boolean hasReversingDetectionEnabled;
	boolean hasMotionAnalysisEnabled;
	boolean hasAutomaticMagneticCalibration;

	public FilterOptions(Main main) {
		this.main = main;
	}

	/**
	 * Open the window.
	 */
	public void open()
	{
		if(shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}
		else {
			shell.open();
		}
	}
	
	public void update(ANPacket packet)
	{
		if(shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null) {
						// The profile byte is read unsigned with & 0xFF, and an index the current
						// list does not hold falls back to 0. For example, 10 on device 3, whose
						// list has 9 items, selects the first entry.
						if((packet.data[1] & 0xFF) < comboVehicle.getItemCount())
							comboVehicle.select(packet.data[1] & 0xFF);
						else
							comboVehicle.select(0);
	
						// Bytes 2 to 8 map in order to the seven checkboxes, and any nonzero value
						// means checked. Saving writes the same order.
						btnInternalGnssEnabled.setSelection(packet.data[2] != 0);
						btnMagneticHeadingEnabled.setSelection(packet.data[3] != 0);
						btnAtmosphericAltitudeEnabled.setSelection(packet.data[4] != 0);
						btnVelocityHeadingEnabled.setSelection(packet.data[5] != 0);
						btnReversingDetectionEnabled.setSelection(packet.data[6] != 0);
						btnMotionAnalysisEnabled.setSelection(packet.data[7] != 0);
						btnAutomaticMagneticCalibration.setSelection(packet.data[8] != 0);
	
						setUpToDate(true);
					}
				}
			});
		}
	}

	/**
	 * Safe to call before the window exists: the flags are always recomputed, but the view is
	 * rebuilt only when the id changes while a shell is open.
	 */
	public void setDeviceId(int deviceId) {
		int previousDeviceId = this.deviceId;
		this.deviceId = deviceId;

		// Set which options are available for each device
		hasInternalGnssEnabled = true;
		hasMagneticHeadingEnabled = true;
		hasAtmosphericAltitudeEnabled = true;
		hasVelocityHeadingEnabled = true;
		hasReversingDetectionEnabled = true;
		hasMotionAnalysisEnabled = true;
		hasAutomaticMagneticCalibration = true;

		// Worked cases: 1 and 26 keep all seven options. 3 clears motion analysis, then falls into
		// 11, leaving only velocity heading. 11 alone keeps velocity heading and motion analysis.
		// 17 drops atmospheric altitude. 19 hides every option. Any other id loses magnetic
		// heading and automatic magnetic calibration.
		switch(deviceId) {
		case 1:
		case 26:
			break;

		case 3:
			hasMotionAnalysisEnabled = false;
			// Intentional fall-through

		case 11:
			hasInternalGnssEnabled = false;
			hasMagneticHeadingEnabled = false;
			hasAtmosphericAltitudeEnabled = false;
			hasReversingDetectionEnabled = false;
			hasAutomaticMagneticCalibration = false;
			break;

		case 17:
			hasAtmosphericAltitudeEnabled = false;
			break;

		case 19:
			hasInternalGnssEnabled = false;
			hasMagneticHeadingEnabled = false;
			hasAtmosphericAltitudeEnabled = false;
			hasVelocityHeadingEnabled = false;
			hasReversingDetectionEnabled = false;
			hasMotionAnalysisEnabled = false;
			hasAutomaticMagneticCalibration = false;
			break;

		default:
			hasMagneticHeadingEnabled = false;
			hasAutomaticMagneticCalibration = false;
			break;
		}

		// Runs on the UI thread and packs the shell so the window resizes to the rows now shown.
		if(deviceId != previousDeviceId && shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if(shell != null) {
						updateVisibility();
						shell.pack();
					}
				}
			});
		}
	}

	private void updateVisibility() {
		// Set available vehicles
		if(deviceId != 3) {
			// Device 3 gets a shorter list of 9 profiles and every other id gets 14. The saved
			// byte is the combo index, so reordering these entries changes the value sent.
			comboVehicle.setItems(new String[] {
					main.messages.getString("unlimited"),
					main.messages.getString("bicycle"),
					main.messages.getString("car"),
					main.messages.getString("hovercraft"),
					main.messages.getString("submarine"),
					main.messages.getString("3d_underwater_vehicle"),
					main.messages.getString("fixed_wing_plane"),
					main.messages.getString("3d_aircraft"),
					main.messages.getString("human"),
					main.messages.getString("small_boat"),
					main.messages.getString("ship"),
					main.messages.getString("stationary"),
					"Stunt Plane",
					"Race Car"});
		}
		else {
			comboVehicle.setItems(new String[] {
					main.messages.getString("unlimited"),
					main.messages.getString("bicycle"),
					main.messages.getString("car"),
					main.messages.getString("hovercraft"),
					main.messages.getString("submarine"),
					main.messages.getString("3d_underwater_vehicle"),
					main.messages.getString("fixed_wing_plane"),
					main.messages.getString("3d_aircraft"),
					main.messages.getString("human")});
		}
		// Index 0 stays selected after rebuilding until the next update from the device applies
		// its profile.
		comboVehicle.select(0);

		// Device 17 reuses the GNSS checkbox, and with it byte 2 of the packet, under a different
		// caption.
		if(deviceId == 17)
			btnInternalGnssEnabled.setText(main.messages.getString("external_gnss_enabled"));
		else
			btnInternalGnssEnabled.setText(main.messages.getString("internal_gnss_enabled"));

		setButtonVisible(lblInternalGnssEnabled, btnInternalGnssEnabled, hasInternalGnssEnabled);
		setButtonVisible(lblMagneticHeadingEnabled, btnMagneticHeadingEnabled, hasMagneticHeadingEnabled);
		setButtonVisible(lblAtmosphericAltitudeEnabled, btnAtmosphericAltitudeEnabled, hasAtmosphericAltitudeEnabled);
		setButtonVisible(lblVelocityHeadingEnabled , btnVelocityHeadingEnabled, hasVelocityHeadingEnabled);
		setButtonVisible(lblReversingDetectionEnabled, btnReversingDetectionEnabled, hasReversingDetectionEnabled);
		setButtonVisible(lblMotionAnalysisEnabled, btnMotionAnalysisEnabled, hasMotionAnalysisEnabled);
		setButtonVisible(lblAutomaticMagneticCalibration, btnAutomaticMagneticCalibration, hasAutomaticMagneticCalibration);
	}

	/**
	 * Each option is a row made of an empty label in the first column and the checkbox in the
	 * second. The cast needs both layout datas to be GridData, as createContents sets them.
	 */
	private void setButtonVisible(Label label, Button button, boolean isVisible) {
		GridData gridData = (GridData)(label.getLayoutData());
		// exclude makes GridLayout skip the hidden cell so the row takes no space; setVisible
		// alone would leave a gap. The change appears once the caller packs the shell.
		gridData.exclude = !isVisible;
		label.setVisible(isVisible);
		
		gridData = (GridData)(button.getLayoutData());
		gridData.exclude = !isVisible;
		button.setVisible(isVisible);
	}
	
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;

		// Enabling is queued with asyncExec so this method can be reached from off the UI thread.
		// Every control, the combo included, follows upToDate.
		main.display.asyncExec(new Runnable() {
			public void run() {
				if(shell != null) {
					comboVehicle.setEnabled(upToDate);
					btnInternalGnssEnabled.setEnabled(upToDate);
					btnMagneticHeadingEnabled.setEnabled(upToDate);
					btnAtmosphericAltitudeEnabled.setEnabled(upToDate);
					btnVelocityHeadingEnabled.setEnabled(upToDate);
					btnReversingDetectionEnabled.setEnabled(upToDate);
					btnMotionAnalysisEnabled.setEnabled(upToDate);
					btnAutomaticMagneticCalibration.setEnabled(upToDate);
					btnSave.setEnabled(upToDate);
				}
			}
		});
		
		// timer.run() sends the first request immediately. A negative timerExec delay cancels the
		// scheduled rerun once the reply has arrived.
		if(!upToDate)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("filter_options"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// Stops polling when the window closes. Setting shell to null makes the next open
				// build a fresh window.
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		Label lblVehicleProfile = new Label(shell, SWT.NONE);
		lblVehicleProfile.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblVehicleProfile.setText(main.messages.getString("vehicle_profile") + ":");

		comboVehicle = new Combo(shell, SWT.READ_ONLY);
		comboVehicle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// These empty labels only fill the first grid column, so each checkbox sits in line under
		// the combo.
		lblInternalGnssEnabled = new Label(shell, SWT.NONE);
		lblInternalGnssEnabled.setLayoutData(new GridData());

		btnInternalGnssEnabled = new Button(shell, SWT.CHECK);
		btnInternalGnssEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnInternalGnssEnabled.setText(main.messages.getString("internal_gnss_enabled"));

		lblMagneticHeadingEnabled = new Label(shell, SWT.NONE);
		lblMagneticHeadingEnabled.setLayoutData(new GridData());

		btnMagneticHeadingEnabled = new Button(shell, SWT.CHECK);
		btnMagneticHeadingEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnMagneticHeadingEnabled.setText(main.messages.getString("magnetic_heading_enabled"));

		lblAtmosphericAltitudeEnabled = new Label(shell, SWT.NONE);
		lblAtmosphericAltitudeEnabled.setLayoutData(new GridData());

		btnAtmosphericAltitudeEnabled = new Button(shell, SWT.CHECK);
		btnAtmosphericAltitudeEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAtmosphericAltitudeEnabled.setText(main.messages.getString("atmospheric_altitude_enabled"));

		lblVelocityHeadingEnabled = new Label(shell, SWT.NONE);
		lblVelocityHeadingEnabled.setLayoutData(new GridData());

		btnVelocityHeadingEnabled = new Button(shell, SWT.CHECK);
		btnVelocityHeadingEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnVelocityHeadingEnabled.setText(main.messages.getString("velocity_heading_enabled"));

		lblReversingDetectionEnabled = new Label(shell, SWT.NONE);
		lblReversingDetectionEnabled.setLayoutData(new GridData());

		btnReversingDetectionEnabled = new Button(shell, SWT.CHECK);
		btnReversingDetectionEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnReversingDetectionEnabled.setText(main.messages.getString("reversing_detection_enabled"));

		lblMotionAnalysisEnabled = new Label(shell, SWT.NONE);
		lblMotionAnalysisEnabled.setLayoutData(new GridData());

		btnMotionAnalysisEnabled = new Button(shell, SWT.CHECK);
		btnMotionAnalysisEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnMotionAnalysisEnabled.setText(main.messages.getString("motion_analysis_enabled"));
		
		lblAutomaticMagneticCalibration = new Label(shell, SWT.NONE);
		lblAutomaticMagneticCalibration.setLayoutData(new GridData());
		
		btnAutomaticMagneticCalibration = new Button(shell, SWT.CHECK);
		btnAutomaticMagneticCalibration.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAutomaticMagneticCalibration.setText(main.messages.getString("automatic_magnetic_calibration_enabled"));

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The payload is written at indices 0 to 16, with bytes 9 to 16 zeroed below.
					ANPacket packet = new ANPacket(17, 186);
					packet.data[0] = 1;
					// The combo index is cast straight to a byte, which holds every index of the
					// lists of at most 14 entries.
					packet.data[1] = (byte)comboVehicle.getSelectionIndex();
					packet.data[2] = (byte)((btnInternalGnssEnabled.getSelection()) ? 1:0);
					packet.data[3] = (byte)((btnMagneticHeadingEnabled.getSelection()) ? 1:0);
					packet.data[4] = (byte)((btnAtmosphericAltitudeEnabled.getSelection()) ? 1:0);
					packet.data[5] = (byte)((btnVelocityHeadingEnabled.getSelection()) ? 1:0);
					packet.data[6] = (byte)((btnReversingDetectionEnabled.getSelection()) ? 1:0);
					packet.data[7] = (byte)((btnMotionAnalysisEnabled.getSelection()) ? 1:0);
					packet.data[8] = (byte)((btnAutomaticMagneticCalibration.getSelection()) ? 1:0);
					for(int i = 9; i < 17; i++)
						packet.data[i] = 0;
					main.transmitData(ANPacketDecoder.packetEncode(packet));

					// Reached only if encoding and transmission throw nothing. Any exception is
					// caught and leaves the dialog's state unchanged.
					setUpToDate(false);
				} catch(Exception exception) {
				}
			}
		});
		btnSave.setText(main.messages.getString("save"));

		// Starts as device 1, which shows all options, unless an id was already set. A real id
		// arriving later through setDeviceId rebuilds the view.
		if(deviceId == 0)
			deviceId = 1;
		// previousDeviceId equals deviceId here, so setDeviceId only sets the flags and queues no
		// rebuild. updateVisibility is then called directly, after every row exists.
		setDeviceId(deviceId);
		updateVisibility();

		// Transmits a one-byte request and re-arms for 1000 ms while upToDate is false. It stops
		// once a reply sets upToDate to true or the dispose listener cancels it.
		timer = new Runnable() {
	 		public void run() {
		 		if(!upToDate) {
		 			ANPacket packet = new ANPacket(1, 1);
		 			// (byte)186 stores -70 in Java's signed byte, the same bit pattern 0xBA, so
		 			// the value 186 goes out on the wire.
		 			packet.data[0] = (byte)186;
		 			main.transmitData(ANPacketDecoder.packetEncode(packet));

		 			main.display.timerExec(1000, this);
		 		}
	 		}
	 	};
	 	
		// Needs timer assigned, since it runs it right away. It leaves the window locked until the
		// device replies.
		setUpToDate(false);
	}
}
