package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket0;
import com.nordania.anPackets.ANPacket13;
import com.nordania.anPackets.ANPacket2;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket23;
import com.nordania.anPackets.ANPacket28;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacket30;
import com.nordania.anPackets.ANPacket49;
import com.nordania.anPackets.ANPacket85;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import gov.nasa.worldwind.BasicModel;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.awt.WorldWindowGLCanvas;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.LayerList;
import gov.nasa.worldwind.layers.MarkerLayer;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.layers.placename.PlaceNameLayer;
import gov.nasa.worldwind.render.BasicShapeAttributes;
import gov.nasa.worldwind.render.Material;
import gov.nasa.worldwind.render.Path;
import gov.nasa.worldwind.render.PointPlacemark;
import gov.nasa.worldwind.render.ShapeAttributes;
import gov.nasa.worldwind.render.markers.BasicMarker;
import gov.nasa.worldwind.render.markers.BasicMarkerAttributes;
import gov.nasa.worldwind.render.markers.Marker;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;

import java.awt.Frame;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class Main {
	// Timing configuration
	protected final static int DEVICE_TIMEOUT = 1000;
	/**
	 * Each *_PERIOD value is added to the current time to form the matching *Timeout field, so a
	 * view is refreshed at most once per period however fast packets arrive; for example, packet
	 * 20 at 100 Hz with this 250 ms period moves the globe at most four times a second.
	 */
	protected final static int WORLDWIND_REDRAW_PERIOD = 250; // in milliseconds
	/**
	 * Shared by packets 20 and 39 for the attitude indicator and the 3D model view.
	 */
	protected final static int AHRS_REDRAW_PERIOD = 40; // in milliseconds
	/**
	 * Also used as the interval for the orientation standard deviation updates from packet 26.
	 */
	protected final static int STATE_GRAPHS_REDRAW_PERIOD = 100;
	protected final static int POSITION_GRAPH_REDRAW_PERIOD = 200;
	protected final static int SATELLITES_REDRAW_PERIOD = 500;
	/**
	 * Used for both the raw sensor packet 28 and the sensor temperature packet 85, each with its
	 * own timeout field.
	 */
	protected final static int RAW_SENSORS_REDRAW_PERIOD = 100;
	protected final static int STATUS_REDRAW_PERIOD = 100;
	/**
	 * Limits event placemarks to one per event flag per 100 ms, so a flag held across many packets
	 * does not flood the globe.
	 */
	protected final static int EVENT_MINIMUM_PERIOD = 100;
	/**
	 * Interval between communications statistics updates sent from SerialReader.
	 */
	protected final static int COMMUNICATIONS_REDRAW_PERIOD = 250;

	// History configuration
	protected final static double HISTORY_RESOLUTION = Math.pow(Math.atan(7.83927971443699e-08), 2); // squared angle (radians) of the minimum distance kept between history points
	/**
	 * Pattern startLogging uses in log file names: two-digit year, month and day, then hour,
	 * minute and second, separated only by hyphens and an underscore, so the name needs no
	 * characters that file systems reject.
	 */
	protected final static String FILENAME_DATE_FORMAT = "yy-MM-dd_HH-mm-ss";

	// Preferences configuration
	protected final static String PREFERENCE_BAUD_RATE = "BAUD_RATE";
	/**
	 * Preference keys stored under the user node for this package; createContents reads them at
	 * start-up and connect writes them back only when the chosen values differ from the saved
	 * ones.
	 */
	protected final static String PREFERENCE_SERIAL_PORT = "COM_PORT";
	protected final static String PREFERENCE_NETWORK_ADDRESS = "NETWORK_ADDRESS";
	protected final static String PREFERENCE_NETWORK_PORT = "NETWORK_PORT";
	protected final static String PREFERENCE_NETWORK_TYPE = "NETWORK_TYPE";
	protected final static String PREFERENCE_CONNECTION_TYPE = "CONNECTION_TYPE";
	protected final static String PREFERENCE_LOG_PATH = "LOG_PATH";
	
	// Device ID used for the program name
	public static final int TARGET_DEVICE = 1;


	/**
	 * Builds a throwaway packet 3 object only to reuse its ID-to-name mapping; nothing is sent.
	 */
	public static String deviceName() {
		ANPacket3 targetDevice = new ANPacket3();
		targetDevice.deviceID = TARGET_DEVICE;
		String deviceName = targetDevice.deviceIdString();
		return deviceName;
	}

	protected final static String BUILD_DATE = "10 October 2022";
	protected final static String SOFTWARE_VERSION = "6.20";
	protected final static boolean SPECIAL_BUILD_GPR = false;

	/**
	 * Also written as the first text record of each log file; the " Debugging" suffix appears only
	 * when the "debugging" argument was given.
	 */
	public static String programTitle() {
		String programTitle = deviceName() + " Manager " + SOFTWARE_VERSION;
		if(debugging) {
			programTitle += " Debugging";
		}
		return programTitle;
	}

	/**
	 * Created in open. Widgets may only be touched on this display's thread, so the serial
	 * listener and the port scanner reach them through asyncExec or syncExec.
	 */
	protected Display display;
	protected Shell shell;
	protected Combo comboConnectionType;
	protected Combo comboPort;
	protected Combo comboBaudRate;
	protected Button btnConnect;
	/**
	 * Receives acknowledge results and the text carried by packet ID 6.
	 */
	protected Terminal terminal;
	protected Settings settings;
	protected DiscoveryDisplay discoveryDisplay;
	protected RawSensorsGraph rawSensorsGraph;

	protected DeviceInformation deviceInformation;
	protected FirmwareUpdate firmwareUpdate;
	protected MagneticCalibration magneticCalibration;
	protected AttitudeIndicator attitudeIndicatorCanvas;
	protected Model3DView model3dView;
	protected SensorConfiguration sensorConfiguration;
	protected PacketRates packetRates;
	protected PortConfiguration portConfiguration;
	protected FilterOptions filterOptions;
	protected AlignmentConfiguration alignmentConfiguration;
	protected GPIOConfiguration gpioConfiguration;
	protected OdometerConfiguration odometerConfiguration;
	protected Status status;
	protected Satellites detailedSatellites;
	protected ExtendedSatellites extendedSatellites;
	protected OrientationGraph orientationGraph;
	protected VelocityAccelerationGraph velocityAccelerationGraph;
	protected PositionGraph positionGraph;
	/**
	 * For every StatusIndicator here, setState takes a state index, a level and a label; the level
	 * is 2 for connected, healthy, locked or full-fix states, 1 for in-between states and 0 for
	 * failure or absence.
	 */
	protected StatusIndicator connectionIndicator;
	protected StatusIndicator gnssStatusIndicator;
	protected StatusIndicator systemHealthIndicator;
	protected StatusIndicator headingHealthIndicator;
	protected WorldWindowGLCanvas worldWindCanvas;
	protected LogConverter logConverter;
	protected ResourceBundle messages;
	protected ReferencePositionOffset referencePointOffsets;
	protected GPIOOutputConfiguration gpioOutput;
	protected Table table;
	/**
	 * Built on first use from the Reset menu; its dispose listener sets this back to null so the
	 * next use builds a fresh dialog.
	 */
	protected Shell resetDialog = null;
	protected Shell aboutDialog = null;
	protected ManualInitialisation manualInitialisation;
	protected ConfigurationExport configurationExport;
	protected DualAntennaConfiguration dualAntennaConfiguration;
	protected CommunicationsStatistics communicationsStatistics;
	protected Time gnssTime;
	protected GNSSReceiverInformation gnssReceiverInformation;
	protected VesselMotionGraph heaveGraph;
	protected NorthSeekingStatus northSeekingStatus;
	protected CoarseAlignmentStatus coarseAlignmentStatus;
	protected NTRIPClient ntripclient;
	protected NetworkConnect networkConnect;
	protected GimbalConfiguration gimbalConfiguration;
	protected SerialPassthrough serialPassthrough;
	protected GNSSFirmwareUpdate gnssFirmwareUpdate;
	private MenuItem mntmGNSSFirmwareUpdate;
	protected EthernetSettings ethernetSettings;
	protected CANSettings canSettings;
	protected GNSSConfiguration gnssConfiguration;
	/**
	 * Moved and turned on the AWT thread each time the globe is refreshed from packet 20.
	 */
	protected Marker vehicleMarker;
	protected MarkerLayer markerLayer;
	protected RenderableLayer positionHistoryLayer;
	/**
	 * Read and changed only inside SwingUtilities.invokeLater runnables after creation, so the AWT
	 * thread owns this list and positionHistoryPath's view of it.
	 */
	protected ArrayList<Position> positionHistory;
	protected Path positionHistoryPath;
	/**
	 * Set once the globe has panned to the first position with an initialised filter; cleared
	 * again whenever a packet 20 shows the filter not initialised, so the next initialised fix
	 * re-centres the view.
	 */
	protected Boolean zoomSet = false;
	/**
	 * Counts one-second timer ticks while connected; on every 30th tick the trail is thinned and
	 * the count starts again from zero.
	 */
	protected int truncateHistoryCounter = 0;
	protected SerialPort serialPort;
	protected NetworkConnection networkConnection = null;
	/**
	 * True only between a successful openPort and disconnect; transmitData, the connect button and
	 * PortScanner all check it to decide whether the serial port is in use.
	 */
	protected Boolean serialConnected = false;
	protected Boolean serialPortsAvailable;
	protected String networkAddress = null;
	/**
	 * Default network port, replaced in createContents when the saved preference parses as an
	 * integer.
	 */
	protected int networkPort = 16718;
	protected int networkConnectionType = 0; // 0 = TCP_CLIENT 1=TCP_HOST 2=UDP_CLIENT 3=UDP_HOST
	/**
	 * Set by the first packet with an ID other than 1 and cleared by the timer when DEVICE_TIMEOUT
	 * passes without one, or by setConnected(false); the health and heading indicators show real
	 * state only while it is true.
	 */
	protected Boolean deviceConnection = false;
	/**
	 * Boot mode reported by packet 2: 1 is shown as connected, 0 and 3 as bootloader, 2 as
	 * updating. Only 1 lets the health and heading indicators use the device status; processPacket
	 * stores only values 0 to 3.
	 */
	protected int bootMode = 1;
	/**
	 * ID of the last logged packet in the range 20 to 179; starting at 179 makes the first such
	 * packet above 21 get a time packet logged in front of it.
	 */
	int lastPacketId = 179;
	/**
	 * Host clock minus device UTC time in milliseconds, taken from packet 20; subtracted from the
	 * host clock when time packets are written into the log.
	 */
	long timeOffset = 0;
	protected long anppDeviceType = 1L;
	protected long anppDeviceSubType = 0L;
	// timeouts
	protected long deviceConnectionTimeout = 0;
	protected long worldWindRedrawTimeout = 0;
	protected long ahrsRedrawTimeout = 0;
	protected long satellitesRedrawTimeout = 0;
	protected long rawSensorsRedrawTimeout = 0;
	protected long stateGraphsRedrawTimeout = 0;
	protected long positionGraphRedrawTimeout = 0;
	protected long statusRedrawTimeout = 0;
	protected long sensorTemperaturesRedrawTimeout = 0;
	protected long orientationStandardDeviationTimeout = 0;
	protected long event1Timeout = 0L;
	protected long event2Timeout = 0L;
	protected long communicationsRedrawTimeout = 0L;
	/**
	 * Time of the last heading lock in milliseconds; 0 means no lock since the last loss of
	 * connection.
	 */
	protected long lastHeadingLockTime = 0L;
	/**
	 * Time the network connection was started; the timer enables the connect button again one
	 * second after it.
	 */
	protected long networkConnectTimeout = 0L;
	// Packet updating
	protected ANPacket20	anPacket20 = new ANPacket20();
	/**
	 * Latest satellite counts, replaced by each valid packet 30 and shown in the five-row table.
	 */
	protected ANPacket30	anPacket30 = new ANPacket30();
	/**
	 * Seconds since device start from packet 49, reset to 0 on each connect and shown by the time
	 * view.
	 */
	protected double deviceRunningTime = 0;
	// Preferences
	protected Preferences preferences;
	/**
	 * Cached saved baud rate and serial port, used to preselect the combos and to avoid rewriting
	 * preferences when nothing changed.
	 */
	private String preferenceBaudPort;
	private String preferenceSerialPort;
	// Logging
	protected BufferedOutputStream logFileStream = null;
	protected String logFilename = null;
	/**
	 * Set from the -l option, otherwise from the saved preference in createContents; startLogging
	 * turns an empty value into ".".
	 */
	protected static String logFilePath = "";
	protected static Boolean loggingEnabled = true;
	protected static Boolean debugging = false;
	protected static Boolean development = false;
	protected static Boolean OPKoutput = false;
	// GNSS HotStart
	protected Boolean requestGNSSHotStart = true;
	protected LeapSecondsUtil leapSecondsUtil;
	// Interactive Threats
	protected Threat threats[] = new Threat[100];
	protected int threatsLength = 0;
	private Table tableThreats;
	private Label textLatitudeLongitude;

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		// Two options are known: -l/--logpath, which takes a value, and -n/--logdisable, a plain
		// flag; words left over are checked for "debugging" and "OPKoutput".
		Options options = new Options();
		options.addOption("l", "logpath", true, "Path of output logfile")
				.addOption("n", "logdisable", false, "Disable log output");
		CommandLineParser parser = new DefaultParser();
		CommandLine cmd;
		try {
			cmd = parser.parse(options, args);
			if(cmd.hasOption("l")) {
				logFilePath = cmd.getOptionValue("l");
				// remove quotes if they exist
				logFilePath = logFilePath.replace("\"","");
				logFilePath = logFilePath.replace("'","");

				System.out.println("Using log file path: " + logFilePath);
			}
			if(cmd.hasOption("n")) {
				loggingEnabled = false;
				System.out.println("Disabled log output.");
			}
			// getArgList returns the arguments not taken as options; matching is exact and
			// case-sensitive, and any other word is ignored.
			for(String arg: cmd.getArgList()) {
				if(arg.compareTo("debugging") == 0) {
					debugging = true;
					System.out.println("Debug mode active.");
					continue;
				}
				if(arg.compareTo("OPKoutput") == 0) {
					OPKoutput = true;
					System.out.println("OPK Output in State.CSV is active.");
					continue;
				}
			}
		} catch (ParseException e) {
			// Whatever flags were set before the parse failure keep their values, and the
			// application still starts.
			System.out.println("Ignoring bad command line arguments.");
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("DeviceManager", options);
		}
		
		// open returns only once the shell is disposed; System.exit then ends the process together
		// with the port scanner and any other threads still running.
		try {
			Main window = new Main();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * Open the window.
	 */
	public void open() {
		// createContents must run before pack and open, since it builds the shell.
		display = Display.getDefault();
		createContents();
		shell.pack();
		shell.open();
		shell.layout();
		// readAndDispatch returns false when no event is pending, and the thread then sleeps until
		// the next event or timer.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Once the display is disposed, the timer runnable and PortScanner find the shell disposed
		// and stop.
		display.dispose();
	}

	/**
	 * The state index is bootMode + 1 so each boot mode has its own index and 0 stays free for no
	 * connection; for example, boot mode 0 gives index 1 with level 1 and the "bootloader" text.
	 */
	protected void updateConnectionIndicator() {
		if(deviceConnection) {
			switch(bootMode) {
				case 1:
				connectionIndicator.setState(bootMode + 1, 2, messages.getString("connected"));
				break;
				case 0:
				connectionIndicator.setState(bootMode + 1, 1, messages.getString("bootloader"));
				break;
				case 2:
				connectionIndicator.setState(bootMode + 1, 1, messages.getString("updating"));
				break;
				case 3:
				connectionIndicator.setState(bootMode + 1, 1, messages.getString("bootloader"));
				break;
				default:
				// bootMode only ever holds 0 to 3 in this class, so this branch leaves the
				// indicator as it was and only prints.
				System.out.println("ERROR: unknown boot mode "+bootMode);
			}
		} else {
			connectionIndicator.setState(0, 0, messages.getString("no_connection"));
		}
	}
	
	protected void updateSystemHealthIndicator() {
		// The status flags are trusted only while a device is connected and running in boot mode
		// 1; otherwise the indicator shows unknown.
		if(!deviceConnection || bootMode != 1) {
			systemHealthIndicator.setState(1, 0, messages.getString("unknown"));
		} else {
			// With the alert flag set, the first matching cause wins in this order: system
			// failure, sensor failure, GNSS failure, voltage, temperature, sensor over-range, data
			// overflow, antenna; an alert with none of these shows a general failure at index 10.
			if(anPacket20.status.statusAlert) {
				if(anPacket20.status.systemFailure) {
					systemHealthIndicator.setState(2, 0, messages.getString("system_failure"));
				} else if (anPacket20.status.accelerometerSensorFailure || anPacket20.status.gyroscopeSensorFailure || anPacket20.status.magnetometerSensorFailure || anPacket20.status.pressureSensorFailure) {
					systemHealthIndicator.setState(3, 0, messages.getString("sensor_failure"));
				} else if (anPacket20.status.gnssFailure) {
					systemHealthIndicator.setState(4, 0, messages.getString("gnss_failure"));
				} else if (anPacket20.status.lowVoltageAlarm || anPacket20.status.highVoltageAlarm) {
					systemHealthIndicator.setState(5, 0, messages.getString("voltage_alarm"));
				} else if (anPacket20.status.minimumTemperatureAlarm || anPacket20.status.maximumTemperatureAlarm) {
					systemHealthIndicator.setState(6, 0, messages.getString("temperature_alarm"));
				} else if (anPacket20.status.accelerometerOverRange || anPacket20.status.gyroscopeOverRange || anPacket20.status.magnetometerOverRange || anPacket20.status.pressureOverRange) {
					systemHealthIndicator.setState(7, 1, messages.getString("sensor_overrange"));
				} else if (anPacket20.status.dataOverflowAlarm) {
					systemHealthIndicator.setState(8, 1, messages.getString("data_overrun"));
				} else if (anPacket20.status.gnssAntennaAlarm) {
					systemHealthIndicator.setState(9, 1, messages.getString("antenna_connection"));
				} else {
					systemHealthIndicator.setState(10, 0, messages.getString("failure"));
				}
			} else if (anPacket20.status.insFilterInitialised && anPacket20.status.orientationFilterInitialised) {
				if(anPacket20.status.headingInitialised) {
					systemHealthIndicator.setState(0, 2, messages.getString("healthy"));
				} else {
					systemHealthIndicator.setState(12, 1, messages.getString("heading_not_ready"));
				}
			} else {
				systemHealthIndicator.setState(11, 1, messages.getString("filter_not_ready"));
			}
		}
	}

	protected void updateGnssFixIndicator() {
		// Fix types 1 to 7 each get their own index, with only the 2D fix at level 1. With gnssFix
		// set and a type of 0 or above 7 the indicator keeps its previous state; callers set
		// gnssFix to false beforehand to force "no fix".
		if (anPacket20.status.gnssFix) {
			if (anPacket20.status.gnssFixType == 1) {
				gnssStatusIndicator.setState(1, 1, messages.getString("2d_fix"));
			} else if (anPacket20.status.gnssFixType == 2) {
				gnssStatusIndicator.setState(2, 2, messages.getString("3d_fix"));
			} else if (anPacket20.status.gnssFixType == 3) {
				gnssStatusIndicator.setState(3, 2, messages.getString("sbas_fix"));
			} else if (anPacket20.status.gnssFixType == 4) {
				gnssStatusIndicator.setState(4, 2, messages.getString("differential_fix"));
			} else if (anPacket20.status.gnssFixType == 5) {
				gnssStatusIndicator.setState(5, 2, messages.getString("omnistar_fix"));
			} else if (anPacket20.status.gnssFixType == 6) {
				gnssStatusIndicator.setState(6, 2, messages.getString("rtk_float_fix"));
			} else if (anPacket20.status.gnssFixType == 7) {
				gnssStatusIndicator.setState(7, 2, messages.getString("rtk_fixed_fix"));
			}
		} else {
			gnssStatusIndicator.setState(0, 0, messages.getString("no_fix"));
		}
	}
	
	protected void updateHeadingIndicator() {
		// Magnitude of the three velocity components; for example (1, 1, 0) gives about 1.414.
		float speed = (float) Math.sqrt(anPacket20.velocity[0] * anPacket20.velocity[0] + anPacket20.velocity[1] * anPacket20.velocity[1] + anPacket20.velocity[2] * anPacket20.velocity[2]);

		boolean hasBoreasHeading = false;

		if(anPacket20.status.headingInitialised && deviceConnection && bootMode == 1) {
			// Heading counts as locked with magnetometers active, external heading active, or
			// velocity heading with a fix type above 1 and a speed above 1.25; hasBoreasHeading is
			// false here, so it adds nothing.
			if (hasBoreasHeading || anPacket20.status.magnetometersActive || (anPacket20.status.velocityHeadingActive && anPacket20.status.gnssFixType > 1 && speed > 1.25) || anPacket20.status.externalHeadingActive) {
				headingHealthIndicator.setState(1, 2, "Heading\nLocked");
				lastHeadingLockTime = System.currentTimeMillis();
			} else {
				// Seconds since the last lock. Under 60 s the index is 2 plus the seconds and the
				// label shows seconds; under an hour it is 2 plus the minutes, so 90 s gives index
				// 3 and "1m". A zero lastHeadingLockTime makes this value huge and falls through
				// to the plain unlocked state.
				long lastLock = ((System.currentTimeMillis() - lastHeadingLockTime) / 1000);
				if (lastLock < 60 && lastHeadingLockTime > 0) {
					headingHealthIndicator.setState(2 + (int) lastLock, 1, "Heading\nUnlocked\n" + lastLock + "s");
				} else if (lastLock < 60 * 60 && lastHeadingLockTime > 0) {
					headingHealthIndicator.setState(2 + (int) (lastLock / 60), 1, "Heading\nUnlocked\n" + (lastLock / 60) + "m");
				} else {
					headingHealthIndicator.setState(2, 1, "Heading\nUnlocked");
				}
			}
		} else {
			headingHealthIndicator.setState(0, 0, "Heading\nInvalid");
		}
	}

	/**
	 * Synchronized because the SWT thread, the timer and the serial listener (through
	 * processPacket) all send; the same bytes go to the serial port when it is open and to the
	 * network connection when one exists, possibly both.
	 */
	protected synchronized void transmitData(byte[] data) {
		if(serialConnected) {
			int offset = 0;
			// Up to five writeBytes calls are made; after a partial write the offset moves past
			// the bytes already sent and the rest is retried.
			int attempts_remaining = 5;
			while ( true ) {
				int bytes_written = 0;
				try {
					if(data == null || data.length == 0 || offset >= data.length) {
						System.out.println("Error: Bad input to serial write");
						break;
					}
					if(serialPort == null || !serialPort.isOpen()) {
						System.out.println("Error: Bad serialPort object");
						break;
					}
					// Waits in 100 ms steps until no more than half of the device write buffer is
					// pending; this blocks the calling thread, which can be the SWT thread when
					// sending from a button.
					while(serialPort.bytesAwaitingWrite() > serialPort.getDeviceWriteBufferSize() / 2) {
						Thread.sleep(100);
					}
					// Writes the remaining data.length - offset bytes starting at offset; the
					// result is the count written or a negative error.
					bytes_written = serialPort.writeBytes(data, data.length - offset, offset);
				} catch (InterruptedException e) {}
				if(bytes_written < 0) {
					System.out.println("Error writing to serial port.");
					break;
				}
				// For example, a 100-byte frame of which 60 bytes go out first moves the offset to
				// 60, and a second write of 40 bytes matches 100 - 60 and ends the loop.
				if(bytes_written == data.length - offset) {
					break;
				}
				// The counter is decremented before the test, so the fifth short write ends in the
				// timeout message.
				if(--attempts_remaining > 0) {
					offset += bytes_written;
					if(offset < 0 || offset >= data.length) {
						System.out.println("Bad serial buffer offset " + offset);
						break;
					}
				} else {
					System.out.println("Timed out writing to serial port.");
					break;
				}
			}
		}
		// Sent over the network regardless of the serial state.
		if(networkConnection != null) {
			networkConnection.transmitData(data);
		}
		
	}
	
	/**
	 * Frames the packet with ANPacketDecoder.packetEncode into the buffered stream; bytes reach
	 * the file when the buffer fills or when stopLogging closes it.
	 */
	protected void addPacketToLog(ANPacket packet) {
		if(logFileStream != null) {
			try {
				logFileStream.write(ANPacketDecoder.packetEncode(packet));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stored as packet ID 6, the same ID processPacket prints to the terminal as ASCII text.
	 */
	protected void addStringToLog(String message) {
		ANPacket packet = new ANPacket(message.length(), 6);
		packet.data = message.getBytes();
		addPacketToLog(packet);
	}

	/**
	 * The port and baud combos hold either a serial port and baud rate or a network address and
	 * port, depending on the connection type selected.
	 */
	protected void connect() {
		try {
			String baudRate = comboBaudRate.getText();
			String port = comboPort.getText();
			
			// Index 1 of the read-only type combo is "Network".
			if (comboConnectionType.getSelectionIndex() == 1) { // check if a network connection is being made
				try {
					
					// Preferences are rewritten and flushed only when the port, address or
					// connection type differ from the current values.
					if (!(String.valueOf(networkPort).equals(baudRate) && networkAddress.equals(port) && comboConnectionType.getText().equals(preferences.get(PREFERENCE_CONNECTION_TYPE, "")))) { // put this data in preferences
						preferences.put(PREFERENCE_CONNECTION_TYPE, comboConnectionType.getText());
						preferences.put(PREFERENCE_NETWORK_ADDRESS, port);
						preferences.put(PREFERENCE_NETWORK_PORT, baudRate);
						preferences.flush();
					}
					networkAddress = port;
					// A port that is not a number throws NumberFormatException, which the outer
					// catch handles by calling disconnect.
					networkPort = Integer.parseInt(baudRate);
					Boolean udpConnection = false;
					InetAddress address;
					// The switch relies on fall-through: type 2 sets UDP and then resolves the
					// address like type 0, type 3 sets UDP and falls into default, so types 1 and
					// 3 pass a null address.
					switch (networkConnectionType) {
						case 2:  udpConnection = true;
						case 0:  address = InetAddress.getByName(networkAddress);    break;
						case 3:  udpConnection = true;
						default: address = null;
					}
					// The constructor may throw IOException, reported below as "Cannot open port";
					// networkConnect receives status updates from the connection.
					networkConnection = new NetworkConnection(address, networkPort, udpConnection, networkConnect);
					setConnected(true);
					// The one-second timer enables the button again once a second has passed since
					// networkConnectTimeout.
					btnConnect.setEnabled(false);
					networkConnectTimeout = System.currentTimeMillis();
				} catch (UnknownHostException e1) {
					networkConnect.updateStatusMessage("Error, Cannot resolve host");
				} catch (IOException e1) {
					networkConnect.updateStatusMessage("Error, Cannot open port");
				}
			} else {
				// The serial settings are compared with the cached preference strings, which are
				// updated together with the stored values.
				if(!preferenceBaudPort.equals(baudRate) || !preferenceSerialPort.equals(port) || !comboConnectionType.getText().equals(preferences.get(PREFERENCE_CONNECTION_TYPE, "")) ) {
					preferences.put(PREFERENCE_CONNECTION_TYPE, comboConnectionType.getText());
					preferences.put(PREFERENCE_SERIAL_PORT, port);
					preferences.put(PREFERENCE_BAUD_RATE, baudRate);
					preferenceSerialPort = port;
					preferenceBaudPort = baudRate;
					preferences.flush();
				}

				serialPort = SerialPort.getCommPort(port);
				// Baud rate from the combo, 8 data bits, one stop bit and no parity.
				serialPort.setComPortParameters(Integer.parseInt(baudRate), 8, 1, 0);
				// openPort(0) opens with no extra settling delay; a failure is turned into an
				// IOException and handled by the catch below.
				if(!serialPort.openPort(0)) {
					throw new IOException("Cannot open port " + port);
				}
				// Set before the listener starts: the first packet, often already waiting, sends
				// requests through transmitData.
				serialConnected = true;
				// From here on the serial library calls SerialReader on its own thread for each
				// batch of incoming data.
				serialPort.addDataListener(new SerialReader());
				setConnected(true);
				networkConnect.disable(true);
			}
		} catch(Exception e) {
			System.out.println(e);
			disconnect();
		}
	}

	protected void disconnect() {
		// The flag is cleared first so transmitData and PortScanner stop using the port; removing
		// the listener and closing run on a new thread, so the caller does not wait for them.
		if(serialConnected) {
			serialConnected = false;
			try {
				Thread serialDisconnectThread = new Thread(new Runnable() {
					public void run() {
						serialPort.removeDataListener();
						serialPort.closePort();
					}
				});
				serialDisconnectThread.start();
			} catch (Exception e) {
				// Ignore, no longer connected via serial
			}
			
		}
		boolean isNetworkConnection = false;
		// The network branch also enables the connect button, but only while the shell still
		// exists, since this runs from the dispose listener too.
		if(networkConnection != null) {
			isNetworkConnection = true;
			networkConnection.stop();
			networkConnection = null;
			if(!shell.isDisposed()) {
				btnConnect.setEnabled(true);
			}
		}
		
		if(firmwareUpdate.getBootloadingActive()) {}
		// Always ends in setConnected(false), which stops logging and resets the indicators.
		setConnected(false);
	}

	/**
	 * The one-argument form also tells firmwareUpdate it is disconnected; the two-argument form
	 * lets a caller keep firmwareUpdate's connected state.
	 */
	protected void setConnected(Boolean connected) {
		setConnected(connected, true);
	}
	protected void setConnected(Boolean connected, boolean setFirmwareUpdateConnectedToFalse) {
		if (connected) {
			btnConnect.setEnabled(true); // Enabled in case of Network Connection
			btnConnect.setText(messages.getString("disconnect"));
			comboPort.setEnabled(false);
			comboBaudRate.setEnabled(false);
			comboConnectionType.setEnabled(false);
			firmwareUpdate.setConnected(true);
			// Sends a one-byte packet with ID 1 holding 2; the same ID carries 2, 23 and 30 from
			// the timer and 3, 13 and 14 on first contact, each matching an ID that processPacket
			// handles.
			ANPacket packet = new ANPacket(1, 1);
			packet.data[0] = 2;
			transmitData(ANPacketDecoder.packetEncode(packet));
			// Each connection opens a new log file named by the time it starts.
			if(loggingEnabled) {
				startLogging();
			}
			settings.setConnected(true);
			networkConnect.disable(true);
			// Clearing the running time and the views keeps data from a previous device off
			// screen.
			deviceRunningTime = 0;
			gnssConfiguration.requestUpdate();
			gnssReceiverInformation.clear();
			deviceInformation.clear();
			status.clear();
			detailedSatellites.clear();
			extendedSatellites.clear();
		} else {
			// stopLogging runs before the widget checks so the log is closed even when the shell
			// is already gone.
			stopLogging();
			// The shell may already be disposed when this runs from its dispose listener, so
			// widget updates are skipped then.
			if(!shell.isDisposed()) {
				btnConnect.setText(messages.getString("connect"));
				comboPort.setEnabled(true);
				comboBaudRate.setEnabled(true);
				comboConnectionType.setEnabled(true);
				updateConnectionIndicator();
				updateSystemHealthIndicator();
				// Forcing gnssFix to false makes updateGnssFixIndicator show "no fix".
				anPacket20.status.gnssFix = false;
				updateGnssFixIndicator();
				// Rows 0 to 4 are the GPS, GLONASS, BeiDou, Galileo and SBAS counts created in
				// createContents.
				table.getItem(0).setText(1, Integer.toString(0));
				table.getItem(1).setText(1, Integer.toString(0));
				table.getItem(2).setText(1, Integer.toString(0));
				table.getItem(3).setText(1, Integer.toString(0));
				table.getItem(4).setText(1, Integer.toString(0));
				updateHeadingIndicator();
			}
			deviceConnection = false;
			if (setFirmwareUpdateConnectedToFalse) {
				firmwareUpdate.setConnected(false);
			}
			settings.setConnected(false);
			networkConnect.disable(false);
		}
	}

	
	protected void startLogging() {
		// The name is the device name without spaces or ampersands, then "Log_", the start time
		// and ".anpp"; a name "X Y" gives "XYLog_" followed by the time.
		DateFormat df = new SimpleDateFormat(FILENAME_DATE_FORMAT);
		logFilename = deviceName().replace(" ", "").replace("&", "") + "Log_" + df.format(new Date()) + ".anpp";
		// An empty path means the current directory; this also changes the static logFilePath.
		if(logFilePath.isEmpty()) {
			logFilePath = ".";
		}
		try {
			// The absolute, normalised path is kept in logFilename so stopLogging can hand the
			// full path to logConverter.
			logFilename = Paths.get(logFilePath, logFilename).toAbsolutePath().normalize().toString();
			// FileOutputStream creates the file or truncates an existing one; on failure the
			// stream stays null and nothing is logged for this connection.
			logFileStream = new BufferedOutputStream (new FileOutputStream(logFilename));
			addStringToLog("Recorded by " + programTitle());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closing flushes the buffer; setting the stream to null makes addPacketToLog and
	 * processPacket stop writing.
	 */
	protected void stopLogging() {
		if(logFileStream != null) {
			try {
				logFileStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			logFileStream = null;
		}
		// Passes the last log name even when no file was opened this time, in which case it may
		// still be null.
		logConverter.setLogFilename(logFilename);
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// The bundle must be on the classpath; getString throws MissingResourceException for any
		// key it lacks.
		messages = ResourceBundle.getBundle("MessagesBundle");

		// Load preferences
		preferences = Preferences.userNodeForPackage(getClass());
		preferenceBaudPort = preferences.get(PREFERENCE_BAUD_RATE, "");
		preferenceSerialPort = preferences.get(PREFERENCE_SERIAL_PORT, "");
		networkAddress = preferences.get(PREFERENCE_NETWORK_ADDRESS, "");
		if(logFilePath.isEmpty()) { // Only use logfile preference if command line argument was not set
			logFilePath = preferences.get(PREFERENCE_LOG_PATH, "");
		}
		String portString = preferences.get( PREFERENCE_NETWORK_PORT, "");
		String networkType = preferences.get(PREFERENCE_NETWORK_TYPE, "");
		// Both values are parsed in one try, so a bad port also skips the type; a good port with a
		// bad type keeps the port. For example port "16718" with an empty type gives port 16718
		// and type 0.
		try {
			this.networkPort = Integer.parseInt(portString);
			this.networkConnectionType = Integer.parseInt(networkType);
		} catch(NumberFormatException e) {
			// Ignore, set to two defaults
		}
		shell = new Shell();
		shell.setImage(new Image(display, Main.class.getResourceAsStream("/images/an_icon.png")));
		shell.setSize(900, 900);
		shell.setText(programTitle());
		shell.setLayout(new GridLayout(3, false));
		// Runs when the window closes: device state is cleared and both connection kinds are
		// stopped.
		shell.addDisposeListener(new DisposeListener(){
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				deviceConnection = false;
				if(serialConnected) {
					disconnect();
				}
				if(networkConnection != null) {
					networkConnection.stop();
				}
			}
		});
		// Two-column grid: the connection indicator spans four rows on the left, and the type
		// combo, port combo, baud combo and connect button stack in the right column.
		Group grpSerialPort = new Group(shell, SWT.NONE);
		GridLayout gl_grpSerialPort = new GridLayout(2, false);
		gl_grpSerialPort.marginHeight = 10;
		gl_grpSerialPort.marginWidth = 10;
		gl_grpSerialPort.horizontalSpacing = 10;
		grpSerialPort.setLayout(gl_grpSerialPort);
		grpSerialPort.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		grpSerialPort.setText("Communications");
		
		connectionIndicator = new StatusIndicator(grpSerialPort, SWT.NONE);
		connectionIndicator.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 4));
		
		// Read-only, so only "Serial" (index 0) and "Network" (index 1) can be chosen; other code
		// tests these indices.
		comboConnectionType = new Combo(grpSerialPort, SWT.READ_ONLY);
		GridData gd_comboConnType = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_comboConnType.widthHint = 150;
		comboConnectionType.setLayoutData(gd_comboConnType);
		comboConnectionType.setItems(new String[] {"Serial", "Network"});
		
		// Editable, so a network address can be typed in.
		comboPort = new Combo(grpSerialPort, SWT.NONE);
		GridData gd_combo = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_combo.widthHint = 150;
		comboPort.setLayoutData(gd_combo);
		serialPortsAvailable = false;

		comboBaudRate = new Combo(grpSerialPort, SWT.NONE);
		GridData gd_combo_1 = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_combo_1.widthHint = 150;
		comboBaudRate.setLayoutData(gd_combo_1);

		comboConnectionType.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				// Serial: a placeholder is shown until PortScanner runs; because it never matches
				// a real port list, the scanner's next pass rebuilds the list.
				if (comboConnectionType.getSelectionIndex() == 0) {
					comboPort.removeAll();
					comboPort.add(messages.getString("no_serial_ports"));
					comboPort.select(0);
					comboPort.setEnabled(false);
					btnConnect.setEnabled(false);
					// The saved rate is selected when it is in the list; otherwise index 7, which
					// is "230400".
					comboBaudRate.setItems(new String[] { "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "250000", "460800", "500000", "800000", "921600", "1000000", "1250000", "2000000" });
					int baudIndex = comboBaudRate.indexOf(preferenceBaudPort);
					if(baudIndex != -1) {
						comboBaudRate.select(baudIndex);
					} else {
						comboBaudRate.select(7);
					}
				} else if (comboConnectionType.getSelectionIndex() == 1) {
					comboPort.removeAll();
						// Network: the saved address is shown unless it is null or the literal
						// "Network", and the port becomes the only item in the baud combo.
						if (networkAddress != null && !networkAddress.equals("Network")) {
							comboPort.add(networkAddress);
							comboPort.select(0);
						}
						comboPort.setEnabled(true);
						comboBaudRate.removeAll();
						comboBaudRate.add(Integer.toString(networkPort));
						comboBaudRate.select(0);
						btnConnect.setEnabled(true);
					}
				}
			});

		btnConnect = new Button(grpSerialPort, SWT.NONE);
		GridData gd_btnConnect = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_btnConnect.widthHint = 150;
		btnConnect.setLayoutData(gd_btnConnect);
		btnConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The button connects only when neither a serial port nor a network connection is
				// active; otherwise it disconnects.
				if(!serialConnected && networkConnection == null) {
					connect();
				} else {
					disconnect();
				}
			}
		});
		btnConnect.setText(messages.getString("connect"));
		preferences.get(PREFERENCE_CONNECTION_TYPE, "");
		// Any saved value other than "Network" selects serial.
		if (preferences.get(PREFERENCE_CONNECTION_TYPE, "").compareTo("Network") == 0) {
			comboConnectionType.select(1);
		} else {
			comboConnectionType.select(0);
		}
		updateConnectionIndicator();
		// The helper windows all receive this Main; they must exist before the first connect or
		// packet, because setConnected and processPacket call them without null checks.
		terminal = new Terminal(this);
		settings = new Settings(this);
		discoveryDisplay = new DiscoveryDisplay(this);
		rawSensorsGraph = new RawSensorsGraph(this);
		deviceInformation = new DeviceInformation(this);
		firmwareUpdate = new FirmwareUpdate(this);
		magneticCalibration = new MagneticCalibration(this);
		sensorConfiguration = new SensorConfiguration(this);
		packetRates = new PacketRates(this);
		portConfiguration = new PortConfiguration(this);
		filterOptions = new FilterOptions(this);
		alignmentConfiguration = new AlignmentConfiguration(this);
		gpioConfiguration = new GPIOConfiguration(this);
		odometerConfiguration = new OdometerConfiguration(this);
		status = new Status(this);
		orientationGraph = new OrientationGraph(this);
		velocityAccelerationGraph = new VelocityAccelerationGraph(this);
		positionGraph = new PositionGraph(this);
		detailedSatellites = new Satellites(this);
		extendedSatellites = new ExtendedSatellites(this);
		logConverter = new LogConverter(this);
		referencePointOffsets = new ReferencePositionOffset(this);
		gpioOutput = new GPIOOutputConfiguration(this);
		manualInitialisation = new ManualInitialisation(this);
		configurationExport = new ConfigurationExport(this);
		model3dView = new Model3DView(this);
		dualAntennaConfiguration = new DualAntennaConfiguration(this);
		communicationsStatistics = new CommunicationsStatistics(this);
		gnssTime = new Time(this);
		gnssReceiverInformation = new GNSSReceiverInformation(this);
		heaveGraph = new VesselMotionGraph(this);
		northSeekingStatus = new NorthSeekingStatus(this);
		coarseAlignmentStatus = new CoarseAlignmentStatus(this);
		ntripclient = new NTRIPClient(this);
		networkConnect = new NetworkConnect(this);
		gimbalConfiguration = new GimbalConfiguration(this);
		serialPassthrough = new SerialPassthrough(this);
		gnssFirmwareUpdate = new GNSSFirmwareUpdate(this);
		ethernetSettings = new EthernetSettings(this);
		canSettings = new CANSettings(this);
		gnssConfiguration = new GNSSConfiguration(this);

		// Each menu item below opens one helper window or dialog on selection.
		Menu menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);

		MenuItem mntmFile = new MenuItem(menu, SWT.CASCADE);
		mntmFile.setText(messages.getString("file_menu"));

		Menu menuFile = new Menu(mntmFile);
		mntmFile.setMenu(menuFile);

		MenuItem mntmSettings = new MenuItem(menuFile, SWT.NONE);
		mntmSettings.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				settings.open();
			}
		});
		mntmSettings.setText(messages.getString("settings"));

		MenuItem mntmExit = new MenuItem(menuFile, SWT.NONE);
		mntmExit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		mntmExit.setText(messages.getString("exit"));

		MenuItem mntmViews = new MenuItem(menu, SWT.CASCADE);
		mntmViews.setText(messages.getString("view_menu"));

		Menu menuViews = new Menu(mntmViews);
		mntmViews.setMenu(menuViews);

		MenuItem mntmDeviceInformation = new MenuItem(menuViews, SWT.NONE);
		mntmDeviceInformation.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deviceInformation.open();
			}
		});
		mntmDeviceInformation.setText(messages.getString("device_information"));

		MenuItem mntmStatus = new MenuItem(menuViews, SWT.NONE);
		mntmStatus.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				status.open();
			}
		});
		mntmStatus.setText(messages.getString("status"));

		MenuItem mntmSatellites = new MenuItem(menuViews, SWT.NONE);
		mntmSatellites.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				detailedSatellites.open();
			}
		});
		mntmSatellites.setText(messages.getString("satellites"));

		MenuItem mntmRawSensors = new MenuItem(menuViews, SWT.NONE);
		mntmRawSensors.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				rawSensorsGraph.open();
			}
		});
		mntmRawSensors.setText(messages.getString("raw_sensors"));

		MenuItem mntmOrientation = new MenuItem(menuViews, SWT.NONE);
		mntmOrientation.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				orientationGraph.open();
			}
		});
		mntmOrientation.setText(messages.getString("orientation"));

		MenuItem mntmPosition = new MenuItem(menuViews, SWT.NONE);
		mntmPosition.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				positionGraph.open();
			}
		});
		mntmPosition.setText(messages.getString("position"));

		MenuItem mntmVelocityAndAcceleration = new MenuItem(menuViews, SWT.NONE);
		mntmVelocityAndAcceleration.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				velocityAccelerationGraph.open();
			}
		});
		mntmVelocityAndAcceleration.setText(messages.getString("velocity_and_acceleration"));

		MenuItem mntm3dModel = new MenuItem(menuViews, SWT.NONE);
		mntm3dModel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				model3dView.open();
			}
		});
		mntm3dModel.setText(messages.getString("model_3d"));
		
		MenuItem mntmTime = new MenuItem(menuViews, SWT.NONE);
		mntmTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gnssTime.open();
			}
		});
		mntmTime.setText("Time");

		MenuItem mntmCommunications = new MenuItem(menuViews, SWT.NONE);
		mntmCommunications.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				communicationsStatistics.open();
			}
		});
		mntmCommunications.setText("Communications");


		MenuItem mntmHeave = new MenuItem(menuViews, SWT.NONE);
		mntmHeave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				heaveGraph.open();
			}
		});
		mntmHeave.setText("Heave");


		MenuItem mntmConfiguration = new MenuItem(menu, SWT.CASCADE);
		mntmConfiguration.setText(messages.getString("configuration"));

		Menu menuConfiguration = new Menu(mntmConfiguration);
		mntmConfiguration.setMenu(menuConfiguration);
		
		MenuItem mntmConfigurationExport = new MenuItem(menuConfiguration, SWT.NONE);
		mntmConfigurationExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				configurationExport.open();
			}
		});
		mntmConfigurationExport.setText(messages.getString("configuration_export"));

		MenuItem mntmSensors = new MenuItem(menuConfiguration, SWT.NONE);
		mntmSensors.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				sensorConfiguration.open();
			}
		});
		mntmSensors.setText(messages.getString("sensor_ranges"));

		MenuItem mntmFilter = new MenuItem(menuConfiguration, SWT.NONE);
		mntmFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				filterOptions.open();
			}
		});
		mntmFilter.setText(messages.getString("filter_options"));

		MenuItem mntmPackets = new MenuItem(menuConfiguration, SWT.NONE);
		mntmPackets.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				packetRates.open();
			}
		});
		mntmPackets.setText(messages.getString("packet_rates"));

		MenuItem mntmAlignment = new MenuItem(menuConfiguration, SWT.NONE);
		mntmAlignment.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				alignmentConfiguration.open();
			}
		});
		mntmAlignment.setText(messages.getString("alignment"));

		MenuItem mntmSerialPort = new MenuItem(menuConfiguration, SWT.NONE);
		mntmSerialPort.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				portConfiguration.open();
			}
		});
		mntmSerialPort.setText(messages.getString("baud_rates"));

		MenuItem mntmGpios = new MenuItem(menuConfiguration, SWT.NONE);
		mntmGpios.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gpioConfiguration.open();
			}
		});
		mntmGpios.setText(messages.getString("gpios"));

		
		MenuItem mntmOdometer = new MenuItem(menuConfiguration, SWT.NONE);
		mntmOdometer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				odometerConfiguration.open();
			}
		});
		mntmOdometer.setText(messages.getString("odometer"));

		MenuItem mntmReset = new MenuItem(menuConfiguration, SWT.NONE);
		mntmReset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Built on first use. Reset and cold start each send a fixed four-byte code in a
				// packet with ID 5; factory restore sends a different four-byte code with ID 4,
				// after a yes/no confirmation.
				if(resetDialog == null) {
					resetDialog = new Shell(shell);
					resetDialog.setText(messages.getString("reset"));
					resetDialog.setImage(new Image(display, Main.class.getResourceAsStream("/images/an_icon.png")));
					GridLayout gl_dialog = new GridLayout(1, false);
					gl_dialog.marginTop = 20;
					gl_dialog.marginRight = 20;
					gl_dialog.marginLeft = 20;
					gl_dialog.marginBottom = 20;
					gl_dialog.verticalSpacing = 20;
					resetDialog.setLayout(gl_dialog);
					resetDialog.addDisposeListener(new DisposeListener(){
						@Override
						public void widgetDisposed(DisposeEvent disposeEvent) {
							// Clearing the field makes the next Reset menu use build a new dialog.
							resetDialog.dispose();
							resetDialog = null;
						}
					});
					Button btnReset = new Button(resetDialog, SWT.NONE);
					btnReset.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent arg0) {
							ANPacket anPacket = new ANPacket(4, 5);
							anPacket.data[0] = (byte) 0x7e;
							anPacket.data[1] = (byte) 0x7a;
							anPacket.data[2] = (byte) 0x05;
							anPacket.data[3] = (byte) 0x21;
							transmitData(ANPacketDecoder.packetEncode(anPacket));
						}
					});
					btnReset.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
					btnReset.setText(messages.getString("reset"));

					Button btnColdStart = new Button(resetDialog, SWT.NONE);
					btnColdStart.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent arg0) {
							ANPacket anPacket = new ANPacket(4, 5);
							anPacket.data[0] = (byte) 0xB7;
							anPacket.data[1] = (byte) 0x38;
							anPacket.data[2] = (byte) 0x5D;
							anPacket.data[3] = (byte) 0x9A;
							transmitData(ANPacketDecoder.packetEncode(anPacket));
						}
					});
					btnColdStart.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
					btnColdStart.setText("Cold Start Reset");

					Button btnFactoryRestore = new Button(resetDialog, SWT.NONE);
					btnFactoryRestore.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent arg0) {
							MessageBox messageBox = new MessageBox(resetDialog, SWT.APPLICATION_MODAL | SWT.YES | SWT.NO);
							messageBox.setText(messages.getString("factory_restore_confirmation"));
							messageBox.setMessage(messages.getString("confirm_factory_restore"));
							if(messageBox.open() == SWT.YES) {
								ANPacket anPacket = new ANPacket(4, 4);
								anPacket.data[0] = 0x1c;
								anPacket.data[1] = (byte) 0x9e;
								anPacket.data[2] = 0x42;
								anPacket.data[3] = (byte) 0x85;
								transmitData(ANPacketDecoder.packetEncode(anPacket));
								// After a factory restore over serial at a rate other than 115200,
								// the link is reopened at 115200; the one-second sleep, which
								// blocks the UI thread, sits between the port close that
								// disconnect starts on another thread and the new connect.
								if(serialConnected && comboBaudRate.getSelectionIndex() != comboBaudRate.indexOf("115200")) {
									disconnect();
									comboBaudRate.select(comboBaudRate.indexOf("115200"));
									try {
										Thread.sleep(1000);
										connect();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					});
					btnFactoryRestore.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
					btnFactoryRestore.setText(messages.getString("factory_restore"));					
					
					resetDialog.pack();
					resetDialog.open();
				} else {
					resetDialog.open();
				}
			}
		});
		mntmReset.setText(messages.getString("reset"));

		MenuItem mntmHeaveOffset = new MenuItem(menuConfiguration, SWT.NONE);
		mntmHeaveOffset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				referencePointOffsets.open();
			}
		});
		mntmHeaveOffset.setText("Reference Point Offsets");

		MenuItem mntmGpioOutput = new MenuItem(menuConfiguration, SWT.NONE);
		mntmGpioOutput.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gpioOutput.open();
			}
		});
		mntmGpioOutput.setText(messages.getString("gpio_output"));

		MenuItem mntmPosition_1 = new MenuItem(menuConfiguration, SWT.NONE);
		mntmPosition_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				manualInitialisation.open();
			}
		});
		mntmPosition_1.setText("Manual Initialisation");
		
		MenuItem mntmGimbal = new MenuItem(menuConfiguration, SWT.NONE);
		mntmGimbal.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gimbalConfiguration.open();
			}
		});
		mntmGimbal.setText("Gimbal");
		
		MenuItem mntmGnssConfiguration = new MenuItem(menuConfiguration, SWT.NONE);
		mntmGnssConfiguration.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				gnssConfiguration.open();
			}
		});
		mntmGnssConfiguration.setText("GNSS Configuration");

		MenuItem mntmTools = new MenuItem(menu, SWT.CASCADE);
		mntmTools.setText(messages.getString("tools_menu"));

		Menu menuTools = new Menu(mntmTools);
		mntmTools.setMenu(menuTools);
		
		// The terminal and discovery tools are offered only with the "debugging" argument.
		if(debugging) {
			MenuItem mntmTerminal = new MenuItem(menuTools, SWT.NONE);
			mntmTerminal.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					terminal.open();
				}
			});
			mntmTerminal.setText(messages.getString("terminal"));
		}

		if(debugging) {
			MenuItem mntmDiscovery = new MenuItem(menuTools, SWT.NONE);
			mntmDiscovery.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					discoveryDisplay.open();
				}
			});
			mntmDiscovery.setText(messages.getString("device_discovery"));
		}
		
		MenuItem mntmMagneticCalibration = new MenuItem(menuTools, SWT.NONE);
		mntmMagneticCalibration.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				magneticCalibration.open();
			}
		});
		mntmMagneticCalibration.setText(messages.getString("magnetic_calibration"));
		
		MenuItem mntmFirmwareUpdate = new MenuItem(menuTools, SWT.NONE);
		mntmFirmwareUpdate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				firmwareUpdate.open();
			}
		});
		mntmFirmwareUpdate.setText(messages.getString("firmware_update"));
		
		MenuItem mntmLogConverter = new MenuItem(menuTools, SWT.NONE);
		mntmLogConverter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				logConverter.open();
			}
		});
		mntmLogConverter.setText(messages.getString("log_converter"));

		MenuItem mntmNtripClient = new MenuItem(menuTools, SWT.NONE);
		mntmNtripClient.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ntripclient.open();
			}
		});
		mntmNtripClient.setText("NTRIP Client");
		
		MenuItem mntmSerialPassthrough = new MenuItem(menuTools, SWT.NONE);
		mntmSerialPassthrough.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				serialPassthrough.open();
			}
		});
		mntmSerialPassthrough.setText("Serial Passthrough");


		MenuItem mntmHelp = new MenuItem(menu, SWT.CASCADE);
		mntmHelp.setText(messages.getString("help_menu"));

		Menu menuHelp = new Menu(mntmHelp);
		mntmHelp.setMenu(menuHelp);

		MenuItem mntmAbout = new MenuItem(menuHelp, SWT.NONE);
		mntmAbout.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Built on first use; its dispose listener clears the field so the next use
				// rebuilds it.
				if(aboutDialog == null) {
					aboutDialog = new Shell(shell);
					aboutDialog.setText(messages.getString("about"));
					aboutDialog.setImage(new Image(display, Main.class.getResourceAsStream("/images/an_icon.png")));
					GridLayout gl_dialog = new GridLayout(1, false);
					gl_dialog.marginTop = 10;
					gl_dialog.marginRight = 10;
					gl_dialog.marginLeft = 10;
					gl_dialog.marginBottom = 10;
					gl_dialog.verticalSpacing = 10;
					aboutDialog.setLayout(gl_dialog);
					aboutDialog.addDisposeListener(new DisposeListener(){
						@Override
						public void widgetDisposed(DisposeEvent disposeEvent) {
							aboutDialog.dispose();
							aboutDialog = null;
						}
					});
					Canvas canvas = new Canvas(aboutDialog, SWT.NO_REDRAW_RESIZE);
					GridData gd_canvas = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
					gd_canvas.heightHint = 50;
					gd_canvas.widthHint = 227;
					canvas.setLayoutData(gd_canvas);
					canvas.addPaintListener(new PaintListener() {
						public void paintControl(PaintEvent e) {
							// The logo is loaded and disposed again on every paint.
							Image logo = new Image(display, Main.class.getResourceAsStream("/images/an_logo.png"));
							e.gc.drawImage(logo, 0, 0);
							logo.dispose();
						}
					});
					Label lblSpatialManagerVersion = new Label(aboutDialog, SWT.NONE);
					lblSpatialManagerVersion.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
					lblSpatialManagerVersion.setText(deviceName() + " Manager Version " + SOFTWARE_VERSION);
					Label lblBuildDate = new Label(aboutDialog, SWT.NONE);
					lblBuildDate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
					lblBuildDate.setText("Build Date: " + BUILD_DATE);
					Label lblCopyright = new Label(aboutDialog, SWT.NONE);
					lblCopyright.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
					// Takes the third space-separated word of BUILD_DATE; fewer than three words
					// would throw here.
					lblCopyright.setText("Copyright (c) " + BUILD_DATE.split(" ")[2]);
					Label lblAdvanced = new Label(aboutDialog, SWT.NONE);
					lblAdvanced.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
					lblAdvanced.setText("Example Instruments");
					Label lblHttpwwwadvancednavigationcomau = new Label(aboutDialog, SWT.NONE);
					lblHttpwwwadvancednavigationcomau.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
					lblHttpwwwadvancednavigationcomau.setText("www.instruments.example");
					Label lblSupportEmail = new Label(aboutDialog, SWT.NONE);
					lblSupportEmail.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
					lblSupportEmail.setText("support@instruments.example");
					aboutDialog.pack();
					aboutDialog.open();
				} else {
					aboutDialog.open();
				}
			}
		});
		mntmAbout.setText(messages.getString("about"));

		attitudeIndicatorCanvas = new AttitudeIndicator(shell, SWT.NONE);
		GridData gd_attitudeIndicatorCanvas = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2);
		gd_attitudeIndicatorCanvas.heightHint = 200;
		gd_attitudeIndicatorCanvas.minimumWidth = 300;
		gd_attitudeIndicatorCanvas.minimumHeight = 200;
		gd_attitudeIndicatorCanvas.widthHint = 300;
		attitudeIndicatorCanvas.setLayoutData(gd_attitudeIndicatorCanvas);
		attitudeIndicatorCanvas.setLayout(null);

		Group grpStatus = new Group(shell, SWT.NONE);
		GridLayout gl_grpStatus = new GridLayout(2, false);
		gl_grpStatus.marginHeight = 10;
		gl_grpStatus.marginWidth = 10;
		gl_grpStatus.horizontalSpacing = 10;
		grpStatus.setLayout(gl_grpStatus);
		grpStatus.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 2));
		grpStatus.setText(messages.getString("status"));

		systemHealthIndicator = new StatusIndicator(grpStatus, SWT.NONE);
		GridData gd_systemHealthIndicator = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_systemHealthIndicator.minimumWidth = 75;
		gd_systemHealthIndicator.minimumHeight = 75;
		systemHealthIndicator.setLayoutData(gd_systemHealthIndicator);
		// Clicking the health indicator opens the status window.
		systemHealthIndicator.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				status.open();
			}
		});
		updateSystemHealthIndicator();

		
		table = new Table(grpStatus, SWT.BORDER | SWT.HIDE_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// The client width is split between the two columns with a minimum of 160; an odd
				// width gives the spare pixel to the first column, for example 201 gives 101 and
				// 100.
				int tableWidth = table.getClientArea().width;
				if(tableWidth < 160) {
					tableWidth = 160;
				}
				table.getColumn(0).setWidth(tableWidth - tableWidth / 2);
				table.getColumn(1).setWidth(tableWidth / 2);
			}
		});

		TableColumn gnssColumn = new TableColumn(table, SWT.CENTER);
		gnssColumn.setResizable(false);
		gnssColumn.setText(messages.getString("satellite_system"));

		TableColumn satsColumn = new TableColumn(table, SWT.CENTER);
		satsColumn.setResizable(false);
		satsColumn.setText(messages.getString("number_satellites"));

		// Row order is fixed: indices 0 to 4 are used by the packet 30 handler and by the reset
		// code.
		TableItem item = new TableItem(table, 0);
		item.setText(0, messages.getString("gps"));
		item.setText(1, "0");

		item = new TableItem(table, 0);
		item.setText(0, messages.getString("glonass"));
		item.setText(1, "0");

		item = new TableItem(table, 0);
		item.setText(0, messages.getString("beidou"));
		item.setText(1, "0");

		item = new TableItem(table, 0);
		item.setText(0, messages.getString("galileo"));
		item.setText(1, "0");

		item = new TableItem(table, 0);
		item.setText(0, messages.getString("sbas"));
		item.setText(1, "0");

		gnssColumn.pack();
		satsColumn.pack();
		table.pack();

		gnssStatusIndicator = new StatusIndicator(grpStatus, SWT.NONE);
		GridData gd_gnssStatusIndicator = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_gnssStatusIndicator.minimumWidth = 75;
		gd_gnssStatusIndicator.minimumHeight = 75;
		gnssStatusIndicator.setLayoutData(gd_gnssStatusIndicator);
		updateGnssFixIndicator();

		headingHealthIndicator = new StatusIndicator(grpStatus, SWT.NONE);
		GridData gd_headingIndicator = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_headingIndicator.minimumWidth = 75;
		gd_headingIndicator.minimumHeight = 75;
		headingHealthIndicator.setLayoutData(gd_headingIndicator);
		updateHeadingIndicator();


		Group grpMap = new Group(shell, SWT.NONE);
		GridLayout gl_grpMap = new GridLayout(2, false);
		gl_grpMap.marginHeight = 10;
		gl_grpMap.marginWidth = 10;
		grpMap.setLayout(gl_grpMap);
		grpMap.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpMap.setText(messages.getString("map"));

		Button btnResetView = new Button(grpMap, SWT.NONE);
		btnResetView.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		btnResetView.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// World Wind lives in the embedded AWT frame, so view changes are queued on the
				// AWT thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run() 
					{
						BasicOrbitView view = ((BasicOrbitView) worldWindCanvas.getView());
						// Pans over 2000 ms to the current position at an elevation of 10000; if
						// latitude or longitude is exactly zero, it shows the whole globe from 0,
						// 0 at 20000000 instead.
						if(anPacket20.position[0] != 0 && anPacket20.position[1] != 0) {
							view.addPanToAnimator(new Position(LatLon.fromRadians(anPacket20.position[0], anPacket20.position[1]), 10000), Angle.fromRadians(0), Angle.fromRadians(0), 1, 2000, false);
						} else {
							view.addPanToAnimator(new Position(LatLon.fromRadians(0, 0), 20000000), Angle.fromRadians(0), Angle.fromRadians(0), 1, 2000, false);
						}
					}
				});
			}
		});
		btnResetView.setText(messages.getString("reset_view"));

		Button btnClearHistory = new Button(grpMap, SWT.NONE);
		btnClearHistory.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		btnClearHistory.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run() 
					{
						// Empties the trail and removes event placemarks by clearing the layer and
						// adding the path back.
						threatsLength = 0;
						positionHistory.clear();
						positionHistoryPath.setPositions(positionHistory);
						positionHistoryLayer.removeAllRenderables();
						positionHistoryLayer.addRenderable(positionHistoryPath);
						worldWindCanvas.redraw();
					}
				});
				
			}
		});
		btnClearHistory.setText(messages.getString("clear_history"));
        
        // Set before the AWT frame is embedded so AWT does not clear heavyweight components'
        // backgrounds before painting.
        System.setProperty("sun.awt.noerasebackground","true");
		// Embedded composite hosting the AWT frame through SWT_AWT; it spans all three grid
		// columns.
		Composite composite = new Composite(shell, SWT.EMBEDDED | SWT.NO_BACKGROUND);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, false, true, 3, 1);
		gd_composite.heightHint = 600;
		composite.setLayoutData(gd_composite);
		
		// Nasa Worldwind initialization
		worldWindCanvas = new WorldWindowGLCanvas();
		worldWindCanvas.setModel(new BasicModel());
		Frame frame = SWT_AWT.new_Frame(composite);
		frame.add(worldWindCanvas);

		// The trail is a red line three pixels wide, clamped to the ground and following the
		// terrain.
		positionHistoryPath = new Path();
		positionHistoryPath.setFollowTerrain(true);
		positionHistoryPath.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
		ShapeAttributes pathAttrs = new BasicShapeAttributes();
		pathAttrs.setOutlineWidth(3);
        pathAttrs.setEnableAntialiasing(true);
        pathAttrs.setOutlineMaterial(Material.RED);
        positionHistoryPath.setAttributes(pathAttrs);
        positionHistoryLayer = new RenderableLayer();
        positionHistoryLayer.addRenderable(positionHistoryPath);
        positionHistory = new ArrayList<Position>();
        
        // Vehicle marker drawn as a directional sphere; the layer overrides marker elevation to a
        // fixed 20.
        vehicleMarker = new BasicMarker(Position.fromDegrees(0, 0, 0), new BasicMarkerAttributes(Material.RED, "gov.nasa.worldwind.render.markers.DirectionalSphere", 1, 10, 0.1));
        ArrayList<Marker> markers = new ArrayList<Marker>();
        markers.add(vehicleMarker);
        markerLayer = new MarkerLayer(markers);
        markerLayer.setOverrideMarkerElevation(true);
        markerLayer.setElevation(20.0);
        
		// The marker layer is inserted at the index of the last place-name layer found, ahead of
		// it in the list; with none found it goes to index 0. The trail layer is appended at the
		// end.
		int compassPosition = 0;
        LayerList layers = worldWindCanvas.getModel().getLayers();
        for (Layer l : layers)
        {
            if (l instanceof PlaceNameLayer)
                compassPosition = layers.indexOf(l);
        }
       
        layers.add(positionHistoryLayer);
        layers.add(compassPosition, markerLayer);

		// LeapSecondsUtil is built on a background thread, so leapSecondsUtil stays null until
		// that finishes.
		Thread leapSecondsUpdateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				leapSecondsUtil = new LeapSecondsUtil();
			}
		});
		leapSecondsUpdateThread.start();
		
		// Runs on the SWT thread and reschedules itself every 1000 ms while the shell exists; the
		// direct call below makes the first pass immediate.
		Runnable timer = new Runnable() {
			public void run() {
				if(!shell.isDisposed()) {
					// Repeats on every tick while no packet arrives, so the indicators keep
					// showing no connection.
					if(deviceConnectionTimeout < System.currentTimeMillis()) {
						deviceConnection = false;
						updateConnectionIndicator();
						anPacket20.status.gnssFix = false;
						updateGnssFixIndicator();
						table.getItem(0).setText(1, Integer.toString(0));
						table.getItem(1).setText(1, Integer.toString(0));
						table.getItem(2).setText(1, Integer.toString(0));
						table.getItem(3).setText(1, Integer.toString(0));
						table.getItem(4).setText(1, Integer.toString(0));
						updateSystemHealthIndicator();
						lastHeadingLockTime = 0;
						updateHeadingIndicator();
						
					}
					if(serialConnected || networkConnection != null) {
						if((networkConnectTimeout + 1000 < System.currentTimeMillis()) && btnConnect.isEnabled() == false) {
							btnConnect.setEnabled(true);
						}
						// Thinning runs on the 30th tick because the counter goes from 0 to 29
						// before resetting.
						if(truncateHistoryCounter >= 29) {
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run() 
								{
									// Trails of 10 points or fewer are left alone. The first point
									// is kept, and each later point is removed unless its squared
									// latitude-plus-longitude distance in radians from the last
									// kept point reaches HISTORY_RESOLUTION; i-- re-tests the
									// point that moves into the removed slot. For A, B near A, C
									// far from A, B is dropped and C is kept.
									if(positionHistory.size() > 10) {
										double[] lastPosition = positionHistory.get(0).asRadiansArray();
										for(int i = 1; i < positionHistory.size(); i++) {
											double[] position = positionHistory.get(i).asRadiansArray();
											double latitudeDifference = position[0] - lastPosition[0];
											double longitudeDifference = position[1] - lastPosition[1];
											if(latitudeDifference * latitudeDifference + longitudeDifference * longitudeDifference < HISTORY_RESOLUTION) {
												positionHistory.remove(i--);
											} else {
												lastPosition = position;
											}
										}
									}
									positionHistoryPath.setPositions(positionHistory);
								}
							});
							truncateHistoryCounter = 0;
						} else {
							truncateHistoryCounter++;
						}
						// Every second while connected, an ID 1 packet asks for IDs 2, 23 and 30,
						// whose replies refresh the boot mode, the status and the satellite
						// counts.
						ANPacket packet = new ANPacket(3, 1);
						packet.data[0] = 2;
						packet.data[1] = (byte) 23;
						packet.data[2] = (byte)30;
						transmitData(ANPacketDecoder.packetEncode(packet));
					}
					display.timerExec(1000, this);
				}
			}
		};
		timer.run();

		Thread portScannerThread = new Thread(new PortScanner());
		portScannerThread.start();
		try {
			// Until a log is recorded, logConverter is given the absolute log directory.
			String filename = Paths.get(logFilePath).toAbsolutePath().normalize().toString();
			logConverter.setLogFilename(filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public class PortScanner implements Runnable {
		@Override
		public void run() {
			// Polls once a second until the shell is disposed; syncExec runs the check on the SWT
			// thread and waits for it.
			while(!shell.isDisposed()) {
				if(!serialConnected && networkConnection == null) {
					display.syncExec(new Runnable() {
						@Override
						public void run() {
							if(!shell.isDisposed()) {
								// The state is checked again on the SWT thread because it can
								// change between the outer check and this run.
								if(!serialConnected && networkConnection == null && comboConnectionType.getSelectionIndex() == 0) {
									SerialPort[] serialPorts = SerialPort.getCommPorts();
									// The list is rebuilt only when the count or any name in order
									// differs, so an unchanged list keeps the user's selection.
									Boolean portsChanged = (serialPorts.length != comboPort.getItemCount());
									if(!portsChanged) {
										for(int i = 0; i < serialPorts.length; i++) {
											if(serialPorts[i].getSystemPortName().compareTo(comboPort.getItem(i)) != 0) {
												portsChanged = true;
												break;
											}
										}
									}
									if(portsChanged) {
										comboPort.removeAll();
										for(int i = 0; i < serialPorts.length; i++) {
											comboPort.add(serialPorts[i].getSystemPortName());
										}
										if(serialPorts.length == 0) {
											comboPort.add(messages.getString("no_serial_ports"));
											comboPort.select(0);
											comboPort.setEnabled(false);
											btnConnect.setEnabled(false);
											serialPortsAvailable = false;
										} else {
											// The saved port is selected when present, otherwise
											// the first port.
											int portIndex = comboPort.indexOf(preferenceSerialPort);
											if(portIndex != -1) {
												comboPort.select(portIndex);
											} else {
												comboPort.select(0);
											}
											comboPort.setEnabled(true);
											btnConnect.setEnabled(true);
											serialPortsAvailable = true;
										}
									}
								}
							}
						}
					});
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * connect creates a new SerialReader, and so a new decoder, for each connection, so partial
	 * bytes from an earlier link are not carried over.
	 */
	public class SerialReader implements SerialPortDataListener {
		ANPacketDecoder packetDecoder = new ANPacketDecoder();
		
		public int getListeningEvents() {
			return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
		}
		
		public void serialEvent(SerialPortEvent event) {
			if(event.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
				try {
					// readBytes(buffer, count, offset) appends up to the free space after
					// bufferLength, and the count read is added to bufferLength; packetDecode is
					// then called until it returns null, handing each complete packet to
					// processPacket.
					packetDecoder.bufferLength += serialPort.readBytes(packetDecoder.buffer, packetDecoder.buffer.length - packetDecoder.bufferLength, packetDecoder.bufferLength);
					ANPacket packet = null;
					while((packet = packetDecoder.packetDecode()) != null) {
						processPacket(packet);
					}
					// Statistics are sent at most once per COMMUNICATIONS_REDRAW_PERIOD.
					if(communicationsRedrawTimeout < System.currentTimeMillis()) {
						communicationsStatistics.update(packetDecoder.packetsDecoded, packetDecoder.bytesDecoded, packetDecoder.bytesDiscarded, packetDecoder.lrcErrors, packetDecoder.crcErrors);
						communicationsRedrawTimeout = System.currentTimeMillis() + COMMUNICATIONS_REDRAW_PERIOD;
					}
				} catch (Exception exception) {
					// Main Communications Loop
					System.err.println(exception.toString());
				}
			}
		}
	}
	
	/**
	 * Called from SerialReader on the serial library's thread, so widget updates go through
	 * display.asyncExec and globe updates through SwingUtilities.invokeLater.
	 */
	public void processPacket(ANPacket packet) throws UnsupportedEncodingException {
		long currentTime = System.currentTimeMillis();
		
		if(logFileStream != null) {
			if (packet.id >= 20 && packet.id < 180 && packet.id != 60 && packet.id != 61) { // exclude duplicate packets
				// Only packets above ID 21 whose ID is not greater than the previous tracked ID
				// get a time packet in front; for example, 28 then 30 then 28 stamps the second
				// 28.
				if (packet.id <= lastPacketId && packet.id > 21) { //sort duplicate packet ids by adding time between
					// add timestamp packet
					Date date = new Date();
					long matchedTime = date.getTime() - timeOffset;
					// Worked example: a matched time of 1234567 ms gives 1234 seconds and 567000
					// microseconds.
					long utc_time = (long) matchedTime / 1000; // UTC seconds
					int microseconds = (int) (matchedTime % 1000) * 1000; // UTC microseconds

					// Packet 21 layout: seconds in bytes 0 to 3 and microseconds in bytes 4 to 7,
					// the same layout case 21 reads.
					ANPacket unixTime = new ANPacket(8, 21); 
					TypeConversion.int32ToBytes(unixTime.data, 0, (int) utc_time);
					TypeConversion.int32ToBytes(unixTime.data,4, microseconds);
					addPacketToLog(unixTime);
				}
				lastPacketId = packet.id;
			}
			
			addPacketToLog(packet);
		}

		// Any packet except ID 1 keeps the connection alive. The first after a loss clears device
		// information and asks for IDs 3, 13 and 14, whose replies are handled below as device
		// information.
		if (packet.id != 1) {
			if(!deviceConnection) {
				deviceInformation.clear();
				deviceConnection = true;
				ANPacket requestPacket = new ANPacket(3, 1);
				requestPacket.data[0] = 3;
				requestPacket.data[1] = 13;
				requestPacket.data[2] = 14;
				transmitData(ANPacketDecoder.packetEncode(requestPacket));
				requestGNSSHotStart = true; // Used as a flag to download new ephemeris
				configurationExport.requestConfiguration();
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						updateConnectionIndicator();
					}
				});
			}
			deviceConnectionTimeout = currentTime + DEVICE_TIMEOUT;
		}
		switch (packet.id) {
		case 0:
			if (packet.length == 4) {
				// Only four-byte acknowledges are read; those for IDs 2, 180 and 181 are
				// forwarded, and every one is echoed to the terminal, with result 0 shown as
				// success.
				ANPacket0 ack = new ANPacket0(packet);
				switch (ack.packetIdBeingAcknowledged) {
				case 2:
					firmwareUpdate.bootModeAcknowledge(ack);
					break;
				case 180:
					packetRates.packetTimerPeriodAcknowledge(ack);
					break;
				case 181:
					packetRates.packetsPeriodAcknowledge(ack);
					break;
				}
				if (ack.acknowledgeResult == 0) {
					terminal.addText("Acknowledge Success on Packet ID:" + ack.packetIdBeingAcknowledged + '\n');
				} else {
					terminal.addText("Acknowledge Failure on Packet ID:" + ack.packetIdBeingAcknowledged + " Result:" + ack.acknowledgeResult + '\n');
				}
			}
			break;
		case 2:
			if (packet.length == 1) {
				ANPacket2 packet2 = new ANPacket2(packet);
				// Values outside 0 to 3 are treated as 1. The indicators redraw only on a change,
				// while firmwareUpdate is told the mode every time.
				int reportedBootMode = 1;
				switch (packet2.bootMode) {
				case 0:
				case 1:
				case 2:
				case 3:
					reportedBootMode = packet2.bootMode;
					break;
				default:
					reportedBootMode = 1;
					System.out.println("ERROR: unsupported boot mode " + packet2.bootMode);
				}
				if(reportedBootMode != bootMode) {
					bootMode = reportedBootMode;
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							updateConnectionIndicator();
							updateSystemHealthIndicator();
							updateHeadingIndicator();
							anPacket20.status.gnssFix = false;
							updateGnssFixIndicator();
						}
					});
				}
				firmwareUpdate.setBootloaderMode(reportedBootMode);
			}
			break;
		case 6:
			// The whole payload is shown as ASCII text.
			String packetPrint = new String(packet.data, "US-ASCII");
			
			terminal.addText(packetPrint);
			break;
		case 8:
			firmwareUpdate.receivePacket(packet);
			break;
		case 10:
			serialPassthrough.update(packet);
			gnssFirmwareUpdate.update(packet);
			break;
		case 11:
			if (packet.length == 30) {
				ethernetSettings.update(packet);
			}
			break;
		case 13:
		case 3:
			// Packet 3 must be 24 bytes and packet 13 must be 36; either sets the device type
			// given to the filter options and raw sensor views.
			if ((packet.id == 3 &&  packet.length == 24) || (packet.id == 13 && packet.length == 36)) {
				if(packet.id == 3) {
					ANPacket3 packet3 = new ANPacket3(packet);
					anppDeviceType = packet3.deviceID;
				} else if(packet.id == 13) {
					ANPacket13 packet13 = new ANPacket13(packet);
					anppDeviceType = packet13.deviceID;
					anppDeviceSubType = packet13.deviceSubType;
					gpioConfiguration.update(packet);
				}
				filterOptions.setDeviceId((int) anppDeviceType);
				rawSensorsGraph.setDeviceId((int) anppDeviceType);

				deviceInformation.update(packet);

				// The 7100 test must come before the above-4000 test, since 7100 also exceeds
				// 4000; each branch passes the filter-initialised flag and the current position,
				// then clears requestGNSSHotStart.
				if(deviceInformation.deviceInformation.deviceID == 1 && deviceInformation.deviceInformation.hardwareRevision == 7100 && requestGNSSHotStart == true) {
					EphemerisDownloader ephemerisDownloader = new EphemerisDownloader(this);
					ephemerisDownloader.downloadEphemerisSkytraq(anPacket20.status.insFilterInitialised, anPacket20.position);
					requestGNSSHotStart = false;
				} else if (deviceInformation.deviceInformation.deviceID == 1 && deviceInformation.deviceInformation.hardwareRevision > 4000 && requestGNSSHotStart == true) {
					EphemerisDownloader ephemerisDownloader = new EphemerisDownloader(this);
					ephemerisDownloader.downloadEphemeris(anPacket20.status.insFilterInitialised, anPacket20.position);
					requestGNSSHotStart = false;
				} else if (deviceInformation.deviceInformation.deviceID == 20 && requestGNSSHotStart == true) {
					EphemerisDownloader ephemerisDownloader = new EphemerisDownloader(this);
					ephemerisDownloader.downloadEphemeris(anPacket20.status.insFilterInitialised, anPacket20.position);
					requestGNSSHotStart = false;
				}
			}
			break;
		case 14:
			deviceInformation.update(packet);
			break;
		case 20:
			if (packet.length >= 100) {
				// Packets shorter than 100 bytes are ignored. A new object replaces anPacket20, so
				// fields patched by packets 21, 23 and 39 are overwritten too.
				anPacket20 = new ANPacket20(packet);
				
				if(anPacket20.status.insFilterInitialised && (anPacket20.status.event1Flag || anPacket20.status.event2Flag)) {
					if(anPacket20.status.event1Flag && event1Timeout < currentTime) {
						PointPlacemark pointPlacemark = new PointPlacemark(Position.fromRadians(anPacket20.position[0], anPacket20.position[1], 0));
						pointPlacemark.setLabelText("Event 1");
						pointPlacemark.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
						positionHistoryLayer.addRenderable(pointPlacemark);
						// Above 200 renderables all placemarks are dropped and only the trail path
						// is put back.
						if(positionHistoryLayer.getNumRenderables() > 200) {
							positionHistoryLayer.removeAllRenderables();
							positionHistoryLayer.addRenderable(positionHistoryPath);
						}
						event1Timeout = currentTime + EVENT_MINIMUM_PERIOD;
					}
					if(anPacket20.status.event2Flag && event2Timeout < currentTime) {
						PointPlacemark pointPlacemark = new PointPlacemark(Position.fromRadians(anPacket20.position[0], anPacket20.position[1], 0));
						pointPlacemark.setLabelText("Event 2");
						pointPlacemark.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
						positionHistoryLayer.addRenderable(pointPlacemark);
						if(positionHistoryLayer.getNumRenderables() > 200) {
							positionHistoryLayer.removeAllRenderables();
							positionHistoryLayer.addRenderable(positionHistoryPath);
						}
						event2Timeout = currentTime + EVENT_MINIMUM_PERIOD;
					}
				}
				if(worldWindRedrawTimeout < currentTime) {
					if(anPacket20.status.utcTimeValid) {
						Date date = new Date();
						// Device UTC in milliseconds is unixTimeStamp * 1000 + microseconds /
						// 1000. The offset changes only when it moves by more than 50 ms; for
						// example, an offset of 500 followed by 520 stays 500.
						long newTimeOffset = date.getTime() - (anPacket20.unixTimeStamp * 1000 + anPacket20.microseconds / 1000);
						if(Math.abs(newTimeOffset - timeOffset) > 50) { // more than 50ms difference
							if(debugging) {
								System.out.println("Time jump of " + (newTimeOffset - timeOffset) + " Offset " + newTimeOffset + " milliseconds");
							}
							timeOffset = newTimeOffset;
						}
					}
					if(!zoomSet && anPacket20.status.insFilterInitialised) {
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run() 
							{
								BasicOrbitView view = ((BasicOrbitView) worldWindCanvas.getView());
								view.addPanToAnimator(new Position(LatLon.fromRadians(anPacket20.position[0], anPacket20.position[1]), 10000), Angle.fromRadians(0), Angle.fromRadians(0), 1, 2000, false);
							}
						});
						zoomSet = true;
					}
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run() 
						{
                            // The runnable reads anPacket20 when it runs, which may already be a
                            // newer packet.
                            if(anPacket20.status.insFilterInitialised) {
                                positionHistory.add(Position.fromRadians(anPacket20.position[0], anPacket20.position[1], anPacket20.position[2]));
                                positionHistoryPath.setPositions(positionHistory);
                            } else {
                                zoomSet = false;
                            }
							vehicleMarker.setHeading(Angle.fromRadians(anPacket20.orientation[2]));
							vehicleMarker.setPosition(Position.fromRadians(anPacket20.position[0], anPacket20.position[1], anPacket20.position[2]));
							worldWindCanvas.redraw();
						}
					});
					worldWindRedrawTimeout = currentTime + WORLDWIND_REDRAW_PERIOD;
				}

				if (ahrsRedrawTimeout < currentTime) {
					display.asyncExec(new Runnable() {
						public void run() {
							float speed = (float) Math.sqrt(anPacket20.velocity[0] * anPacket20.velocity[0] + anPacket20.velocity[1] * anPacket20.velocity[1] + anPacket20.velocity[2] * anPacket20.velocity[2]);
							// Speed is computed on the SWT thread from whichever velocity is
							// current at that point.
							attitudeIndicatorCanvas.setState(anPacket20.orientation[0], anPacket20.orientation[1], anPacket20.orientation[2], speed, (float)anPacket20.position[2]);
						}
					});
					model3dView.update(anPacket20);
					ahrsRedrawTimeout = currentTime + AHRS_REDRAW_PERIOD;
				}

				if (statusRedrawTimeout < currentTime) {
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							updateGnssFixIndicator();
							updateSystemHealthIndicator();
							updateHeadingIndicator();
							status.update(anPacket20.status);
							// Time is passed as seconds with the microseconds as a fraction.
							gnssTime.update(anPacket20.unixTimeStamp + anPacket20.microseconds * 0.000001, deviceRunningTime);
						}
					});
					statusRedrawTimeout = currentTime + STATUS_REDRAW_PERIOD;
				}

				if (stateGraphsRedrawTimeout < currentTime) {
					orientationGraph.updatePacket20(anPacket20);
					velocityAccelerationGraph.update(anPacket20);
					stateGraphsRedrawTimeout = currentTime + STATE_GRAPHS_REDRAW_PERIOD;
				}
				if (positionGraphRedrawTimeout < currentTime) {
					positionGraph.updatePosition(anPacket20);
					positionGraphRedrawTimeout = currentTime + POSITION_GRAPH_REDRAW_PERIOD;
				}
			}
			break;
		case 21:
			if (packet.length == 8) {
				// Patches the time fields of the current anPacket20; the next packet 20 replaces
				// them.
				anPacket20.unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 0);
				anPacket20.microseconds = TypeConversion.bytesToUInt32(packet.data, 4);
				anPacket20.time = new Date(anPacket20.unixTimeStamp * 1000 + anPacket20.microseconds / 1000);
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						gnssTime.update(anPacket20.unixTimeStamp + anPacket20.microseconds * 0.000001, deviceRunningTime);
					}
				});
			}
			break;
		case 23:
			if (packet.length == 4) {
				// Replaces only the status of the current state; it shares statusRedrawTimeout
				// with packet 20.
				anPacket20.status = new ANPacket23(packet);
				if(statusRedrawTimeout < currentTime) {
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							updateGnssFixIndicator();
							updateSystemHealthIndicator();
							status.update(anPacket20.status);
						}
					});
					statusRedrawTimeout = currentTime + STATUS_REDRAW_PERIOD;
				}
			}
			break;
		case 26:
			if(packet.length == 12) {
				if(orientationStandardDeviationTimeout < currentTime) {
					// Uses its own timeout field but the state graph period.
					orientationGraph.updatePacket26(packet);
					orientationStandardDeviationTimeout = currentTime + STATE_GRAPHS_REDRAW_PERIOD;
				}
			}
			break;
		case 28:
			if (packet.length == 48) {
				ANPacket28 anPacket28 = new ANPacket28(packet);
				if (rawSensorsRedrawTimeout < currentTime) {
					rawSensorsGraph.update(anPacket28);
					rawSensorsRedrawTimeout = currentTime + RAW_SENSORS_REDRAW_PERIOD;
				}
			}
			break;
		case 30:
			if (packet.length == 13) {
				anPacket30 = new ANPacket30(packet);
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						table.getItem(0).setText(1, Integer.toString(anPacket30.gpsSatellites));
						table.getItem(1).setText(1, Integer.toString(anPacket30.glonassSatellites));
						table.getItem(2).setText(1, Integer.toString(anPacket30.beidouSatellites));
						table.getItem(3).setText(1, Integer.toString(anPacket30.galileoSatellites));
						table.getItem(4).setText(1, Integer.toString(anPacket30.sbasSatellites));
					}
				});
			}
			break;
		case 31:
			// Accepted when the length is a multiple of 7, including 0.
			if (packet.length % 7 == 0) {
				detailedSatellites.update(packet);
			}
			break;
		case 39:
			if (packet.length == 12) {
				// Three floats at byte offsets 0, 4 and 8 replace the orientation, then the
				// attitude views refresh at the AHRS period.
				anPacket20.orientation[0] = TypeConversion.bytesToFloat(packet.data, 0);
				anPacket20.orientation[1] = TypeConversion.bytesToFloat(packet.data, 4);
				anPacket20.orientation[2] = TypeConversion.bytesToFloat(packet.data, 8);
				if (ahrsRedrawTimeout < currentTime) {
					display.asyncExec(new Runnable() {
						public void run() {
							float speed = (float) Math.sqrt(anPacket20.velocity[0] * anPacket20.velocity[0] + anPacket20.velocity[1] * anPacket20.velocity[1] + anPacket20.velocity[2] * anPacket20.velocity[2]);
							attitudeIndicatorCanvas.setState(anPacket20.orientation[0], anPacket20.orientation[1], anPacket20.orientation[2], speed, (float)anPacket20.position[2]);
							orientationGraph.updatePacket20(anPacket20);
						}
					});
					model3dView.update(anPacket20);
					ahrsRedrawTimeout = currentTime + AHRS_REDRAW_PERIOD;
				}
			}
			break;
		case 49:
			if (packet.length == 8) {
				ANPacket49 p = new ANPacket49(packet);
				// For example, 100 seconds and 250000 microseconds give 100.25.
				deviceRunningTime = p.runningTimeSeconds + p.microseconds/1000000.0;
			}
			break;
		case 50:
			if (packet.length == 12) {
				magneticCalibration.update(packet);
			}
			break;
		case 51:
			if (packet.length == 20) {
				odometerConfiguration.update(packet);
			}
			break;
		case 54:
			if(packet.length == 4) {
				positionGraph.updateGeoidHeight(packet);
			}
			break;
		case 55:
			gnssFirmwareUpdate.update(packet);
			break;
		case 58:
			if(packet.length == 16) {
				heaveGraph.update(packet);
			}
			break;
		case 89:
			if(packet.length == 48) {
				heaveGraph.update(packet);
			}
			break;
		case 69:
			// The same packet goes to three views, for lengths 68 or 48 only.
			if(packet.length == 68 || packet.length == 48) {
				gnssReceiverInformation.update(packet);
				gnssFirmwareUpdate.update(packet);
				gnssConfiguration.update(packet);
			}
			break;
		case 71:
			if(packet.length == 28) { // True with North Seeking and Coarse Alignment Status packet
				northSeekingStatus.update(packet);
				coarseAlignmentStatus.update(packet);
			}
			break;
		case 197:
			if(packet.length == 85) {
				gnssConfiguration.update(packet);
			}
			break;
		case 203:
			if(packet.length == 11) {
				canSettings.update(packet);
			}
			break;
		case 72:
		case 199:
			// Both IDs go to the gimbal view with no length check.
			gimbalConfiguration.update(packet);
			break;
		case 84: 
			// Lengths that leave 2 after dividing by 9, such as 2, 11 or 20, are accepted.
			if (packet.length % 9 == 2) {
				extendedSatellites.update(packet);
				detailedSatellites.update(packet);
			}
			break;
		case 85:
			if(packet.length == 32) {
				ANPacket85 anPacket85 = new ANPacket85(packet);
				if (sensorTemperaturesRedrawTimeout < currentTime) {
					rawSensorsGraph.update(anPacket85);
					sensorTemperaturesRedrawTimeout = currentTime + RAW_SENSORS_REDRAW_PERIOD;
				}
			}
			break;
		case 180:
			if (packet.length == 4) {
				packetRates.update(packet);
			}
			break;
		case 181:
			// Lengths that leave a multiple of 5 after subtracting 2, such as 2, 7 or 12, are
			// accepted.
			if ((packet.length - 2) % 5 == 0) {
				packetRates.update(packet);
			}
			break;
		case 182:
			if (packet.length == 17) {
				portConfiguration.update(packet);
			}
			break;
		case 184:
			if (packet.length == 4) {
				sensorConfiguration.update(packet);
			}
			break;
		case 185:
			if (packet.length == 73) {
				alignmentConfiguration.update(packet);
			}
			break;
		case 186:
			if (packet.length == 17) {
				filterOptions.update(packet);
			}
			break;
		case 188:
			if (packet.length == 13) {
				gpioConfiguration.update(packet);
			}
			break;
		case 189:
			if(packet.length == 49) {
				magneticCalibration.update(packet);
			}
			break;
		case 191:
			if(packet.length == 3) {
				magneticCalibration.update(packet);
			}
			break;
		case 192:
			if (packet.length == 8) {
				odometerConfiguration.update(packet);
			}
			break;
		case 194:
			if(packet.length == 49) {
				referencePointOffsets.update(packet);
			}
			break;
		case 195:
			if(packet.length == 33 || packet.length == 183) {
				gpioOutput.update(packet);
			}
			break;
		case 196:
			if(packet.length == 17) {
				dualAntennaConfiguration.update(packet);
			}
			break;
		default:
			break;
		}
		// Every packet, including those ignored or rejected for length above, goes to
		// configurationExport.
		configurationExport.update(packet);
	}

	private void updateGnssFirmwareUpdateMenuItem() {
		mntmGNSSFirmwareUpdate.setEnabled(gnssFirmwareUpdate.isAllowed());
	}
}
