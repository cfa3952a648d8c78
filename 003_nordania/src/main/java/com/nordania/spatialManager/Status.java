/*
 * Shows the status flags carried by an ANPacket23 as rows of coloured indicator icons, each next
 * to a localized caption, grouped under system status and filter status. The window is built
 * lazily: the constructor only stores the Main reference, and the first open() runs
 * createContents, which assigns every icon and label field and leaves the icons disabled. After
 * that, update() copies the packet's flags into icon states and enables the icons, while clear()
 * turns every icon off and disables them again. The shell field is the shared gate: while it is
 * null (never opened, or disposed), update and clear do nothing. StatusIcon is a small
 * double-buffered canvas that paints one of three images chosen by its colour and state. Because
 * these methods touch SWT widgets, they must run on the display thread.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket23;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Window which has fields to monitor the status of the System
 */

public class Status {
	/**
	 * Stays null until the first open() and is set back to null by the dispose listener. Every
	 * public method checks it to decide whether the widgets exist.
	 */
	private Shell shell = null;
	/**
	 * Supplies the parent shell, the Display used for the window image and the message bundle that
	 * gives the localized captions.
	 */
	private Main main;
	/**
	 * Caption labels are assigned only in createContents. Nothing else reads them after their text
	 * is set.
	 */
	private Label lblSystemFailure;
	private Label lblAccelerometerFailure;
	private Label lblGyroscopeFailure;
	private Label lblMagnetometerFailure;
	private Label lblPressureFailure;
	private Label lblGnssFailure;
	private Label lblAccelerometerOverrange;
	private Label lblGyroscopeOverrange;
	private Label lblMagnetometerOverrange;
	private Label lblPressureOverrange;
	private Label lblMinimumTemperature;
	private Label lblMaximumTemperature;
	private Label lblLowVoltage;
	private Label lblHighVoltage;
	private Label lblGnssAntenna;
	private Label lblSerialPortOverflow;
	private Label lblDualAntennaHeadingOutage;
	private Label lblOrientation;
	private Label lblNavigation;
	private Label lblHeading;
	private Label lblTime;
	private Label lbl2dFix;
	private Label lbl3dFix;
	private Label lblSbasFix;
	private Label lblDifferential;
	private Label lblOmnistar;
	private Label lblRtkFloat;
	private Label lblRtk;
	private Label lblInternalGnss;
	private Label lblMagneticHeading;
	private Label lblVelocityHeading;
	private Label lblAtmosphericAltitude;
	private Label lblExternalPosition;
	private Label lblExternalVelocity;
	private Label lblExternalHeading;
	/**
	 * There is one icon per reported condition, 35 in all. Failures, overranges and alarms are
	 * painted red; initialisation, fix type and filter sources are painted green.
	 */
	private StatusIcon icSystemFailure;
	private StatusIcon icAccelerometerFailure;
	private StatusIcon icGyroscopeFailure;
	private StatusIcon icMagnetometerFailure;
	private StatusIcon icPressureFailure;
	private StatusIcon icGnssFailure;
	private StatusIcon icAccelerometerOverrange;
	private StatusIcon icGyroscopeOverrange;
	private StatusIcon icMagnetometerOverrange;
	private StatusIcon icPressureOverrange;
	private StatusIcon icMinimumTemperature;
	private StatusIcon icMaximumTemperature;
	private StatusIcon icLowVoltage;
	private StatusIcon icHighVoltage;
	private StatusIcon icGnssAntenna;
	private StatusIcon icSerialPortOverflow;
	private StatusIcon icDualAntennaHeadingOutage;
	private StatusIcon icOrientation;
	private StatusIcon icNavigation;
	private StatusIcon icHeading;
	private StatusIcon icTime;
	private StatusIcon ic2dFix;
	private StatusIcon ic3dFix;
	private StatusIcon icSbasFix;
	private StatusIcon icDifferential;
	private StatusIcon icOmnistar;
	private StatusIcon icRtkFloat;
	private StatusIcon icRtk;
	private StatusIcon icInternalGnss;
	private StatusIcon icMagneticHeading;
	private StatusIcon icVelocityHeading;
	private StatusIcon icAtmosphericAltitude;
	private StatusIcon icExternalPosition;
	private StatusIcon icExternalVelocity;
	private StatusIcon icExternalHeading;
	
	
	/**
	 * Toggle the enabled state of the icons to discourage references to old data
	 * @param upToDate
	 */
	private void setUpToDate(Boolean upToDate){
		// When the window has been disposed, the icon fields still point at disposed widgets, and
		// SWT throws if setEnabled is called on them. Checking shell first skips that case.
		if(shell!=null){
			// Each icon is null-checked on its own, so this method tolerates any icon that has not
			// been assigned yet.
			if(icSystemFailure!=null)
				icSystemFailure.setEnabled(upToDate);
			if(icAccelerometerFailure!=null)
				icAccelerometerFailure.setEnabled(upToDate);
			if(icGyroscopeFailure!=null)
				icGyroscopeFailure.setEnabled(upToDate);
			if(icMagnetometerFailure!=null)
				icMagnetometerFailure.setEnabled(upToDate);
			if(icPressureFailure!=null)
				icPressureFailure.setEnabled(upToDate);
			if(icGnssFailure!=null)
				icGnssFailure.setEnabled(upToDate);
			if(icAccelerometerOverrange!=null)
				icAccelerometerOverrange.setEnabled(upToDate);
			if(icGyroscopeOverrange!=null)
				icGyroscopeOverrange.setEnabled(upToDate);
			if(icMagnetometerOverrange!=null)
				icMagnetometerOverrange.setEnabled(upToDate);
			if(icPressureOverrange!=null)
				icPressureOverrange.setEnabled(upToDate);
			if(icMinimumTemperature!=null)
				icMinimumTemperature.setEnabled(upToDate);
			if(icMaximumTemperature!=null)
				icMaximumTemperature.setEnabled(upToDate);
			if(icLowVoltage!=null)
				icLowVoltage.setEnabled(upToDate);
			if(icHighVoltage!=null)
				icHighVoltage.setEnabled(upToDate);
			if(icGnssAntenna!=null)
				icGnssAntenna.setEnabled(upToDate);
			if(icSerialPortOverflow!=null)
				icSerialPortOverflow.setEnabled(upToDate);
			if(icDualAntennaHeadingOutage!=null)
				icDualAntennaHeadingOutage.setEnabled(upToDate);
			if(icOrientation!=null)
				icOrientation.setEnabled(upToDate);
			if(icNavigation!=null)
				icNavigation.setEnabled(upToDate);
			if(icHeading!=null)
				icHeading.setEnabled(upToDate);
			if(icTime!=null)
				icTime.setEnabled(upToDate);
			if(ic2dFix!=null)
				ic2dFix.setEnabled(upToDate);
			if(ic3dFix!=null)
				ic3dFix.setEnabled(upToDate);
			if(icSbasFix!=null)
				icSbasFix.setEnabled(upToDate);
			if(icDifferential!=null)
				icDifferential.setEnabled(upToDate);
			if(icOmnistar!=null)
				icOmnistar.setEnabled(upToDate);
			if(icRtkFloat!=null)
				icRtkFloat.setEnabled(upToDate);
			if(icRtk!=null)
				icRtk.setEnabled(upToDate);
			if(icInternalGnss!=null)
				icInternalGnss.setEnabled(upToDate);
			if(icMagneticHeading!=null)
				icMagneticHeading.setEnabled(upToDate);
			if(icVelocityHeading!=null)
				icVelocityHeading.setEnabled(upToDate);
			if(icAtmosphericAltitude!=null)
				icAtmosphericAltitude.setEnabled(upToDate);
			if(icExternalPosition!=null)
				icExternalPosition.setEnabled(upToDate);
			if(icExternalVelocity!=null)
				icExternalVelocity.setEnabled(upToDate);
			if(icExternalHeading!=null)
				icExternalHeading.setEnabled(upToDate);
		}
	}
	
	/**
	 * Turn all of the icons off and mark them as not up to date
	 */
	public void clear(){
		// Does nothing unless the window is open. This avoids touching icons that were never
		// created or were disposed along with the shell.
		if(shell!=null){
			if(icSystemFailure!=null)
				icSystemFailure.setState(false);
			if(icAccelerometerFailure!=null)
				icAccelerometerFailure.setState(false);
			if(icGyroscopeFailure!=null)
				icGyroscopeFailure.setState(false);
			if(icMagnetometerFailure!=null)
				icMagnetometerFailure.setState(false);
			if(icPressureFailure!=null)
				icPressureFailure.setState(false);
			if(icGnssFailure!=null)
				icGnssFailure.setState(false);
			if(icAccelerometerOverrange!=null)
				icAccelerometerOverrange.setState(false);
			if(icGyroscopeOverrange!=null)
				icGyroscopeOverrange.setState(false);
			if(icMagnetometerOverrange!=null)
				icMagnetometerOverrange.setState(false);
			if(icPressureOverrange!=null)
				icPressureOverrange.setState(false);
			if(icMinimumTemperature!=null)
				icMinimumTemperature.setState(false);
			if(icMaximumTemperature!=null)
				icMaximumTemperature.setState(false);
			if(icLowVoltage!=null)
				icLowVoltage.setState(false);
			if(icHighVoltage!=null)
				icHighVoltage.setState(false);
			if(icGnssAntenna!=null)
				icGnssAntenna.setState(false);
			if(icSerialPortOverflow!=null)
				icSerialPortOverflow.setState(false);
			if(icDualAntennaHeadingOutage!=null)
				icDualAntennaHeadingOutage.setState(false);
			if(icOrientation!=null)
				icOrientation.setState(false);
			if(icNavigation!=null)
				icNavigation.setState(false);
			if(icHeading!=null)
				icHeading.setState(false);
			if(icTime!=null)
				icTime.setState(false);
			if(ic2dFix!=null)
				ic2dFix.setState(false);
			if(ic3dFix!=null)
				ic3dFix.setState(false);
			if(icSbasFix!=null)
				icSbasFix.setState(false);
			if(icDifferential!=null)
				icDifferential.setState(false);
			if(icOmnistar!=null)
				icOmnistar.setState(false);
			if(icRtkFloat!=null)
				icRtkFloat.setState(false);
			if(icRtk!=null)
				icRtk.setState(false);
			if(icInternalGnss!=null)
				icInternalGnss.setState(false);
			if(icMagneticHeading!=null)
				icMagneticHeading.setState(false);
			if(icVelocityHeading!=null)
				icVelocityHeading.setState(false);
			if(icAtmosphericAltitude!=null)
				icAtmosphericAltitude.setState(false);
			if(icExternalPosition!=null)
				icExternalPosition.setState(false);
			if(icExternalVelocity!=null)
				icExternalVelocity.setState(false);
			if(icExternalHeading!=null)
				icExternalHeading.setState(false);
			// Disabling comes after every state is reset, so each icon is both blank and greyed
			// until the next update re-enables it.
			setUpToDate(false);
		}
	}
	
	/**
	 * Create the window controller; the shell is built on first open
	 * @param main
	 */
	public Status(Main main) {
		// No widgets are created here. Calling update or clear before open() is therefore harmless
		// and does nothing.
		this.main = main;
	}
	
	/**
	 * Opens the window, creating its contents the first time
	 */
	public void open() {
		// On the first call the contents are built, pack() resizes the shell to its computed
		// preferred size (replacing the size set in createContents), and the shell is opened and
		// laid out. Later calls reopen the existing shell without rebuilding it.
		if(shell==null){
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}else{
			shell.open();
		}
	}
	
	/**
	 * Update the icons to reflect the status reported
	 * @param packet
	 */
	public void update(ANPacket23 packet){
		// Packets that arrive while the window is closed are dropped, not stored, so the icons
		// show nothing until a packet arrives after open(). Unlike clear, these calls do no
		// per-icon null checks; they rely on createContents having assigned every icon whenever
		// shell is non-null.
		if(shell!=null){
			icSystemFailure.setState(packet.systemFailure);
			icAccelerometerFailure.setState(packet.accelerometerSensorFailure);
			icGyroscopeFailure.setState(packet.gyroscopeSensorFailure);
			icMagnetometerFailure.setState(packet.magnetometerSensorFailure);
			icAccelerometerOverrange.setState(packet.accelerometerOverRange);
			icGyroscopeOverrange.setState(packet.gyroscopeOverRange);
			icMagnetometerOverrange.setState(packet.magnetometerOverRange);
			icMinimumTemperature.setState(packet.minimumTemperatureAlarm);
			icMaximumTemperature.setState(packet.maximumTemperatureAlarm);
			icLowVoltage.setState(packet.lowVoltageAlarm);
			icHighVoltage.setState(packet.highVoltageAlarm);
			icSerialPortOverflow.setState(packet.dataOverflowAlarm);
			icOrientation.setState(packet.orientationFilterInitialised);
			icHeading.setState(packet.headingInitialised);
			icMagneticHeading.setState(packet.magnetometersActive);
			icVelocityHeading.setState(packet.velocityHeadingActive);
			icExternalPosition.setState(packet.externalPositionActive);
			icExternalVelocity.setState(packet.externalVelocityActive);
			icExternalHeading.setState(packet.externalHeadingActive);
			icPressureFailure.setState(packet.pressureSensorFailure);
			icGnssFailure.setState(packet.gnssFailure);
			icPressureOverrange.setState(packet.pressureOverRange);
			icGnssAntenna.setState(packet.gnssAntennaAlarm);
			icNavigation.setState(packet.insFilterInitialised);
			icTime.setState(packet.utcTimeValid);
			// The fix type is shown as a one-of-seven selection: values 1 to 7 light exactly one
			// fix icon, and any other value lights none. For example, gnssFixType 6 sets only
			// icRtkFloat true and every other fix icon false.
			ic2dFix.setState(packet.gnssFixType==1);
			ic3dFix.setState(packet.gnssFixType==2);
			icSbasFix.setState(packet.gnssFixType==3);
			icDifferential.setState(packet.gnssFixType==4);
			icOmnistar.setState(packet.gnssFixType==5);
			icRtkFloat.setState(packet.gnssFixType==6);
			icRtk.setState(packet.gnssFixType==7);
			icInternalGnss.setState(packet.internalGnssActive);
			icAtmosphericAltitude.setState(packet.atmosphericAltitudeActive);
			// The icons are enabled only after all states have been written, which marks the
			// display as reflecting a received packet.
			setUpToDate(true);
		}
	}
	
	/**
	 * Generate the contents of the window
	 */
	protected void createContents() {
		// The window is a child of the main shell, so SWT disposes it along with the main shell.
		shell = new Shell(main.shell);
		shell.setSize(new Point(20, 20));
		shell.setMinimumSize(new Point(20, 20));
		// This second call sets the working size of 455 by 624. The minimum of 20 by 20 still lets
		// the user shrink the window much further.
		shell.setSize(455, 624);
		shell.setText(main.messages.getString("status"));
		// The window icon is decoded from the bundled resource each time the contents are built.
		shell.setImage(new Image(main.display,Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Nulling shell on dispose makes the next open() rebuild all contents, and it makes update
		// and clear stop touching the disposed icons.
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				shell.dispose();
				shell = null;
			}

		});
		
		// The three columns place the failures, overrange and alarms groups side by side in one
		// row.
		Group grpSystemStatus = new Group(shell, SWT.NONE);
		GridLayout gl_grpSystemStatus = new GridLayout(3,false);
		gl_grpSystemStatus.marginTop = 5;
		gl_grpSystemStatus.marginRight = 5;
		gl_grpSystemStatus.marginLeft = 5;
		gl_grpSystemStatus.marginBottom = 5;
		grpSystemStatus.setLayout(gl_grpSystemStatus);
		grpSystemStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpSystemStatus.setText(main.messages.getString("system_status"));
		
		// Each inner group has two columns, so every row is an icon followed by its label. Widgets
		// must be created in icon-then-label order, or the pairing shifts across rows.
		Group grpFailures = new Group(grpSystemStatus, SWT.NONE);
		grpFailures.setLayout(new GridLayout(2, false));
		grpFailures.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpFailures.setText(main.messages.getString("failures"));
		
		icSystemFailure = new StatusIcon(grpFailures,SWT.NONE);
		// RED is already the default colour, so this call does not trigger a repaint. It keeps the
		// colour explicit for each icon.
		icSystemFailure.setColour(StatusIcon.RED);
		lblSystemFailure = new Label(grpFailures, SWT.SHADOW_NONE);
		lblSystemFailure.setText(main.messages.getString("system"));
		
		icAccelerometerFailure = new StatusIcon(grpFailures,SWT.NONE);
		icAccelerometerFailure.setColour(StatusIcon.RED);
		lblAccelerometerFailure = new Label(grpFailures, SWT.SHADOW_NONE);
		lblAccelerometerFailure.setText(main.messages.getString("accelerometers"));
		
		icGyroscopeFailure = new StatusIcon(grpFailures,SWT.NONE);
		icGyroscopeFailure.setColour(StatusIcon.RED);
		lblGyroscopeFailure = new Label(grpFailures, SWT.SHADOW_NONE);
		lblGyroscopeFailure.setText(main.messages.getString("gyroscopes"));
		
		icMagnetometerFailure = new StatusIcon(grpFailures,SWT.NONE);
		icMagnetometerFailure.setColour(StatusIcon.RED);
		lblMagnetometerFailure = new Label(grpFailures, SWT.SHADOW_NONE);
		lblMagnetometerFailure.setText(main.messages.getString("magnetometers"));
		
		icPressureFailure = new StatusIcon(grpFailures,SWT.NONE);
		icPressureFailure.setColour(StatusIcon.RED);
		lblPressureFailure = new Label(grpFailures, SWT.SHADOW_NONE);
		lblPressureFailure.setText(main.messages.getString("pressure"));
		
		icGnssFailure = new StatusIcon(grpFailures,SWT.NONE);
		icGnssFailure.setColour(StatusIcon.RED);
		lblGnssFailure = new Label(grpFailures, SWT.SHADOW_NONE);
		lblGnssFailure.setText(main.messages.getString("gnss"));
		
		Group grpOverrange = new Group(grpSystemStatus, SWT.NONE);
		grpOverrange.setLayout(new GridLayout(2, false));
		grpOverrange.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpOverrange.setText(main.messages.getString("overrange"));
		
		icAccelerometerOverrange = new StatusIcon(grpOverrange,SWT.NONE);
		icAccelerometerOverrange.setColour(StatusIcon.RED);
		lblAccelerometerOverrange = new Label(grpOverrange, SWT.SHADOW_NONE);
		lblAccelerometerOverrange.setText(main.messages.getString("accelerometers"));
		
		icGyroscopeOverrange = new StatusIcon(grpOverrange,SWT.NONE);
		icGyroscopeOverrange.setColour(StatusIcon.RED);
		lblGyroscopeOverrange = new Label(grpOverrange, SWT.SHADOW_NONE);
		lblGyroscopeOverrange.setText(main.messages.getString("gyroscopes"));
		
		icMagnetometerOverrange = new StatusIcon(grpOverrange,SWT.NONE);
		icMagnetometerOverrange.setColour(StatusIcon.RED);
		lblMagnetometerOverrange = new Label(grpOverrange, SWT.SHADOW_NONE);
		lblMagnetometerOverrange.setText(main.messages.getString("magnetometers"));
		
		icPressureOverrange = new StatusIcon(grpOverrange,SWT.NONE);
		icPressureOverrange.setColour(StatusIcon.RED);
		lblPressureOverrange = new Label(grpOverrange, SWT.SHADOW_NONE);
		lblPressureOverrange.setText(main.messages.getString("pressure"));
		
		// The alarms group holds the temperature, voltage, antenna and serial overflow conditions,
		// all shown in red.
		Group grpAlarms = new Group(grpSystemStatus, SWT.NONE);
		grpAlarms.setLayout(new GridLayout(2, false));
		grpAlarms.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpAlarms.setText(main.messages.getString("alarms"));
		
		icMinimumTemperature = new StatusIcon(grpAlarms,SWT.NONE);
		icMinimumTemperature.setColour(StatusIcon.RED);
		lblMinimumTemperature = new Label(grpAlarms, SWT.SHADOW_NONE);
		lblMinimumTemperature.setText(main.messages.getString("minimum_temperature"));
		
		icMaximumTemperature = new StatusIcon(grpAlarms,SWT.NONE);
		icMaximumTemperature.setColour(StatusIcon.RED);
		lblMaximumTemperature = new Label(grpAlarms, SWT.SHADOW_NONE);
		lblMaximumTemperature.setText(main.messages.getString("maximum_temperature"));
		
		icLowVoltage = new StatusIcon(grpAlarms,SWT.NONE);
		icLowVoltage.setColour(StatusIcon.RED);
		lblLowVoltage = new Label(grpAlarms, SWT.SHADOW_NONE);
		lblLowVoltage.setText(main.messages.getString("low_voltage"));
		
		icHighVoltage = new StatusIcon(grpAlarms,SWT.NONE);
		icHighVoltage.setColour(StatusIcon.RED);
		lblHighVoltage = new Label(grpAlarms, SWT.SHADOW_NONE);
		lblHighVoltage.setText(main.messages.getString("high_voltage"));
		
		icGnssAntenna = new StatusIcon(grpAlarms,SWT.NONE);
		icGnssAntenna.setColour(StatusIcon.RED);
		lblGnssAntenna = new Label(grpAlarms, SWT.SHADOW_NONE);
		lblGnssAntenna.setText(main.messages.getString("gnss_antenna"));
		
		icSerialPortOverflow = new StatusIcon(grpAlarms,SWT.NONE);
		icSerialPortOverflow.setColour(StatusIcon.RED);
		lblSerialPortOverflow = new Label(grpAlarms, SWT.SHADOW_NONE);
		lblSerialPortOverflow.setText(main.messages.getString("serial_port_overflow"));
		
		// The filter status group is a second row under system status and also uses three columns:
		// initialisation, GNSS fix and filter sources.
		Group grpFilterStatus = new Group(shell, SWT.NONE);
		GridLayout gl_grpFilterStatus = new GridLayout(3, false);
		gl_grpFilterStatus.marginRight = 5;
		gl_grpFilterStatus.marginTop = 5;
		gl_grpFilterStatus.marginLeft = 5;
		gl_grpFilterStatus.marginBottom = 5;
		grpFilterStatus.setLayout(gl_grpFilterStatus);
		grpFilterStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpFilterStatus.setText(main.messages.getString("filter_status"));
		
		Group grpInitialisation = new Group(grpFilterStatus, SWT.NONE);
		grpInitialisation.setLayout(new GridLayout(2, false));
		grpInitialisation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpInitialisation.setText(main.messages.getString("initialisation"));
		
		icOrientation = new StatusIcon(grpInitialisation,SWT.NONE);
		// Changing the colour from the default RED to GREEN makes setColour store the new value
		// and repaint the icon.
		icOrientation.setColour(StatusIcon.GREEN);
		lblOrientation = new Label(grpInitialisation, SWT.SHADOW_NONE);
		lblOrientation.setText(main.messages.getString("orientation"));
		
		icNavigation = new StatusIcon(grpInitialisation,SWT.NONE);
		icNavigation.setColour(StatusIcon.GREEN);
		lblNavigation = new Label(grpInitialisation, SWT.SHADOW_NONE);
		lblNavigation.setText(main.messages.getString("navigation"));
		
		icHeading = new StatusIcon(grpInitialisation,SWT.NONE);
		icHeading.setColour(StatusIcon.GREEN);
		lblHeading = new Label(grpInitialisation, SWT.SHADOW_NONE);
		lblHeading.setText(main.messages.getString("heading"));
		
		icTime = new StatusIcon(grpInitialisation,SWT.NONE);
		icTime.setColour(StatusIcon.GREEN);
		lblTime = new Label(grpInitialisation, SWT.SHADOW_NONE);
		lblTime.setText(main.messages.getString("time"));
		
		Group grpGnssFix = new Group(grpFilterStatus, SWT.NONE);
		grpGnssFix.setLayout(new GridLayout(2, false));
		grpGnssFix.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpGnssFix.setText(main.messages.getString("gnss_fix"));
		
		// These fix icons are driven only by the gnssFixType comparisons in update, not by
		// separate packet flags.
		ic2dFix = new StatusIcon(grpGnssFix,SWT.NONE);
		ic2dFix.setColour(StatusIcon.GREEN);
		lbl2dFix = new Label(grpGnssFix, SWT.SHADOW_NONE);
		lbl2dFix.setText(main.messages.getString("2d"));
		
		ic3dFix = new StatusIcon(grpGnssFix,SWT.NONE);
		ic3dFix.setColour(StatusIcon.GREEN);
		lbl3dFix = new Label(grpGnssFix, SWT.SHADOW_NONE);
		lbl3dFix.setText(main.messages.getString("3d"));
		
		icSbasFix = new StatusIcon(grpGnssFix,SWT.NONE);
		icSbasFix.setColour(StatusIcon.GREEN);
		lblSbasFix = new Label(grpGnssFix, SWT.SHADOW_NONE);
		lblSbasFix.setText(main.messages.getString("sbas"));
		
		icDifferential = new StatusIcon(grpGnssFix,SWT.NONE);
		icDifferential.setColour(StatusIcon.GREEN);
		lblDifferential = new Label(grpGnssFix, SWT.SHADOW_NONE);
		lblDifferential.setText(main.messages.getString("differential"));
		
		icOmnistar = new StatusIcon(grpGnssFix,SWT.NONE);
		icOmnistar.setColour(StatusIcon.GREEN);
		lblOmnistar = new Label(grpGnssFix, SWT.SHADOW_NONE);
		// The PPP and RTK Float captions are fixed text rather than message-bundle lookups, so
		// they read the same in every locale.
		lblOmnistar.setText("PPP");
		
		icRtkFloat = new StatusIcon(grpGnssFix,SWT.NONE);
		icRtkFloat.setColour(StatusIcon.GREEN);
		lblRtkFloat = new Label(grpGnssFix, SWT.SHADOW_NONE);
		lblRtkFloat.setText("RTK Float");
		
		icRtk = new StatusIcon(grpGnssFix,SWT.NONE);
		icRtk.setColour(StatusIcon.GREEN);
		lblRtk = new Label(grpGnssFix, SWT.SHADOW_NONE);
		lblRtk.setText(main.messages.getString("rtk"));
		
		// Filter sources lists the inputs the packet reports as active, from internal GNSS to
		// external heading.
		Group grpFilterSources = new Group(grpFilterStatus, SWT.NONE);
		grpFilterSources.setLayout(new GridLayout(2, false));
		grpFilterSources.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpFilterSources.setText(main.messages.getString("filter_sources"));
		
		icInternalGnss = new StatusIcon(grpFilterSources,SWT.NONE);
		icInternalGnss.setColour(StatusIcon.GREEN);
		lblInternalGnss = new Label(grpFilterSources, SWT.SHADOW_NONE);
		lblInternalGnss.setText(main.messages.getString("internal_gnss"));
		
		icMagneticHeading = new StatusIcon(grpFilterSources,SWT.NONE);
		icMagneticHeading.setColour(StatusIcon.GREEN);
		lblMagneticHeading = new Label(grpFilterSources, SWT.SHADOW_NONE);
		lblMagneticHeading.setText(main.messages.getString("magnetic_heading"));
		
		icVelocityHeading = new StatusIcon(grpFilterSources,SWT.NONE);
		icVelocityHeading.setColour(StatusIcon.GREEN);
		lblVelocityHeading = new Label(grpFilterSources, SWT.SHADOW_NONE);
		lblVelocityHeading.setText(main.messages.getString("velocity_heading"));
		
		icAtmosphericAltitude = new StatusIcon(grpFilterSources,SWT.NONE);
		icAtmosphericAltitude.setColour(StatusIcon.GREEN);
		lblAtmosphericAltitude = new Label(grpFilterSources, SWT.SHADOW_NONE);
		lblAtmosphericAltitude.setText(main.messages.getString("atmospheric_altitude"));
		
		icExternalPosition = new StatusIcon(grpFilterSources,SWT.NONE);
		icExternalPosition.setColour(StatusIcon.GREEN);
		lblExternalPosition = new Label(grpFilterSources, SWT.SHADOW_NONE);
		lblExternalPosition.setText(main.messages.getString("external_position"));
		
		icExternalVelocity = new StatusIcon(grpFilterSources,SWT.NONE);
		icExternalVelocity.setColour(StatusIcon.GREEN);
		lblExternalVelocity = new Label(grpFilterSources, SWT.SHADOW_NONE);
		lblExternalVelocity.setText(main.messages.getString("external_velocity"));
		
		icExternalHeading = new StatusIcon(grpFilterSources,SWT.NONE);
		icExternalHeading.setColour(StatusIcon.GREEN);
		lblExternalHeading = new Label(grpFilterSources, SWT.SHADOW_NONE);
		lblExternalHeading.setText(main.messages.getString("external_heading"));
		
		// Freshly built icons start disabled, which marks them as holding no data until the first
		// update.
		setUpToDate(false);
	}
	
	/**
	 * StatusIcon is a 15x15 indicator. It shows the image for its colour when state is true and
	 * the empty image otherwise.
	 */
	public static class StatusIcon extends Canvas {
		/**
		 * Colour codes stored in the colour field. EMPTY, or any value other than RED or GREEN,
		 * paints the empty image even when the state is true.
		 */
		public static final int EMPTY = 0;
		public static final int RED = 1;
		public static final int GREEN = 2;
		/**
		 * The Display is cached once so that paintControl can look up system colours.
		 */
		private Display display;
		private Image indicatorGreen;
		private Image indicatorEmpty;
		private Image indicatorRed;
		/**
		 * Icons start red and off, so a new icon paints the empty image.
		 */
		private int colour = RED;
		private boolean state = false;
		
		public StatusIcon(Composite parent, int style) {
			// DOUBLE_BUFFERED paints off-screen to avoid flicker. NO_REDRAW_RESIZE stops resizes
			// from forcing a full repaint, which suits a fixed-size image drawn at the origin.
			super(parent, style | SWT.NO_REDRAW_RESIZE | SWT.DOUBLE_BUFFERED);
			display = getDisplay();
			// Each icon loads its own three images, so one window with 35 icons holds 105 images.
			// These are released only by the dispose listener below.
			indicatorRed=new Image(display,Main.class.getResourceAsStream("/images/redradio.png"));
			indicatorEmpty=new Image(display,Main.class.getResourceAsStream("/images/emptyradio.png"));
			indicatorGreen=new Image(display,Main.class.getResourceAsStream("/images/greenradio.png"));
			// SWT images hold operating-system resources that garbage collection does not free, so
			// they are disposed when the canvas is disposed.
			addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					StatusIcon.this.widgetDisposed(e);
				}
			});
	
			// Painting is routed to the private paintControl, which picks the image from the
			// current state and colour.
			addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					StatusIcon.this.paintControl(e);
				}
			});
		}
		
		/**
		 * The icon repaints only when the value actually changes, so repeated packets with the
		 * same flags cost nothing. A null argument throws NullPointerException when it is unboxed
		 * for the comparison.
		 */
		public void setState(Boolean state){
			if(state!=this.state){
				this.state = state;			
				// redraw() only queues a paint, and update() then flushes it at once, so the new
				// state shows without waiting for the event loop.
				redraw();
				update();
			}
		}
		
		/**
		 * This uses the same change check and immediate repaint as setState, applied to the colour
		 * code.
		 */
		public void setColour(int colour){
			if(colour!=this.colour){
				this.colour = colour;			
				redraw();
				update();
			}			
		}

		
	    /**
	     * Always reports 15 by 15 whatever the hints, so grid layouts give every icon the same
	     * fixed cell.
	     */
	    public Point computeSize(int Whint, int hHint,boolean changed) {
	    	return new Point(15,15);
	    }
	    
		/**
		 * Frees all three images whatever the current colour, because each icon owns every image
		 * it loaded.
		 */
		private void widgetDisposed(DisposeEvent e) {
			indicatorRed.dispose();
			indicatorEmpty.dispose();
			indicatorGreen.dispose();
		}

		private void paintControl(PaintEvent e) {

			GC gc = e.gc;

			// Antialiasing is switched on for both shapes and text before any image is drawn.
			gc.setAntialias(SWT.ON);
			gc.setTextAntialias(SWT.ON);

	
			gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
			// The image is chosen as follows: state false draws empty; state true draws green for
			// GREEN, red for RED and empty for any other code. The image is always drawn at the
			// canvas origin.
			if(state){
				if(colour == StatusIcon.GREEN){
					gc.drawImage(indicatorGreen, 0, 0);
				}else if(colour == StatusIcon.RED){
					gc.drawImage(indicatorRed, 0, 0);
				}else{
					gc.drawImage(indicatorEmpty, 0, 0);
				}
			}else{
				gc.drawImage(indicatorEmpty, 0, 0);				
			}
			
		}

	}


}
