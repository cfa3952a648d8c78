/*
 * Desktop Swing front end for a navigation device on a serial port: it shows attitude, motion and
 * health decoded from ANPacket traffic, logs every received packet to a file, and relays NTRIP
 * correction data from a caster to the device. Control starts in initialize, which builds the
 * window, starts a one-second poll timer and starts a PortScanner thread that auto-connects to the
 * remembered port. SerialReader then feeds received bytes into a decoder and hands each packet to
 * processPacket, which replaces shared packet state and schedules throttled label updates.
 * MountpointsRequester fetches and parses the caster's sourcetable into datastreams, and
 * GNSSRequester opens the chosen stream and forwards its bytes through transmitData, which
 * serialises writes coming from the event thread, the serial callback and the NTRIP thread. The
 * port, caster host, credentials and mountpoint persist in Preferences and drive auto-connect on
 * the next start.
 */
package com.nordania.ppspManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket185;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket30;
import com.nordania.anPackets.ANPacket58;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.xml.bind.DatatypeConverter;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.apache.commons.httpclient.ChunkedInputStream;

/**
 * Swing components are built on the event dispatch thread, while the serial callbacks, the port
 * scanner and the NTRIP workers run on their own threads and share the fields below with it.
 */
public class Main
{
	//////////////////////////////////////////////////////////////
	// Constants
	protected static final int DEVICE_TIMEOUT = 1000;
	/**
	 * Minimum gap in milliseconds between two label refreshes for the same packet type;
	 * processPacket stores now plus this in a per-type deadline, so each kind of display changes
	 * at most about five times a second however fast the device sends. DEVICE_TIMEOUT above plays
	 * the same role for liveness: each packet other than id 1 moves deviceConnectionTimeout one
	 * second ahead.
	 */
	protected static final int GUI_UPDATE_TIMEOUT = 200;

	//////////////////////////////////////////////////////////////
	// Private variables
	private JFrame frame;
	/**
	 * Holds the serial port names found by PortScanner, or the single placeholder item while none
	 * exist; the Connect handler opens whatever string is selected.
	 */
	private JComboBox<String> comboPort;
	private JButton btnConnect;
	private StatusIndicator connectionIndicator;
	private StatusIndicator systemStatusIndicator;
	private StatusIndicator gnssFixStatusIndicator;
	private StatusIndicator ntripStatusIndicator;

	// Serial port
	protected SerialPort serialPort;
	/**
	 * Set only after the port has opened and its listener is registered, and cleared first thing
	 * in disconnect; transmitData, PortScanner and its queued event-thread task all read it, so it
	 * gates both writes and port-list refreshes across threads.
	 */
	protected Boolean serialConnected = false;
	/**
	 * False while comboPort holds only the placeholder item, so PortScanner treats the combo as
	 * empty when comparing it with the live port list; for example one real port against the
	 * placeholder compares 1 with 0 and triggers a rebuild.
	 */
	protected Boolean serialPortsAvailable = false;

	// GUI timeouts
	private long systemStatePacketTimeout = 0;
	/**
	 * Per-type refresh deadlines in epoch milliseconds, system state on the line above and
	 * satellites and heave here; starting at zero lets the first packet of each type update the
	 * display at once.
	 */
	private long satellitesPacketTimeout = 0;
	private long heavePacketTimeout = 0;

	// Log
	protected BufferedOutputStream logFileStream = null;
	/**
	 * Full path of the current log; setConnected builds it from the code location and a timestamp,
	 * and logFileStream stays null if opening fails, which processPacket takes as logging off.
	 */
	protected String logFilename = null;

	/**
	 * True from the first packet other than id 1 until the one-second timer finds
	 * deviceConnectionTimeout in the past or the port is closed; the indicators read it to choose
	 * between live status and No Connection or Unknown.
	 */
	protected Boolean deviceConnection = false;
	/**
	 * Epoch milliseconds after which the device counts as silent; it starts at zero, so the timer
	 * treats a freshly opened port as lost and sends no polls until a first packet arrives.
	 */
	private long deviceConnectionTimeout = 0;

	/**
	 * When true with a live connection, the connection indicator shows Bootloader and the system
	 * health indicator stays at Unknown.
	 */
	protected Boolean bootloaderMode = false;

	//////////////////////////////////////////////////////////////
	// Dialogs
	private JFrame aboutDialog = null;


	/**
	 * Text fields for overall length and beam; their key listeners copy parsed values into loa and
	 * beam.
	 */
	private JTextField textLOA;
	private JTextField textBeam;


	/**
	 * Caster host and credentials; read when a requester is constructed, disabled while a stream
	 * runs, and saved to preferences after a successful connect.
	 */
	private JTextField textNtripHost;
	private JTextField textNtripUsername;
	private JTextField textNtripPassword;

	/**
	 * Lists mountpoints from the last sourcetable; its selected name is the key into datastreams
	 * for the NTRIP Connect handler.
	 */
	private JComboBox<String> comboNtripMountpoint;
	/**
	 * Index 0 to 3 selects the antenna mounting direction; the same index is sent to the device
	 * and used to pick from headingOffset.
	 */
	private JComboBox<String> comboBoxAntennaOrientation;


	/**
	 * User preference node for this package, holding the port and NTRIP settings that drive
	 * auto-connect on start.
	 */
	protected Preferences preferences;

	private String preferencePort;

	protected static final String PREFERENCE_PORT = "COM_PORT";


	/**
	 * Latest decoded system state; processPacket replaces the whole object for each 0x14 packet,
	 * and GUI runnables, the timer and GNSSRequester read whichever object is current when they
	 * run. The initial instance supplies defaults before any packet arrives.
	 */
	private ANPacket20 anPacket20 = new ANPacket20();
	/**
	 * Latest alignment data read back from the device in a 0xB9 packet; the orientation handler
	 * edits it and sends it back, so it is only as current as the last read-back.
	 */
	private ANPacket185 anPacket185 = new ANPacket185();


	private JLabel lblSatellites;
	private JLabel lblNtripHost;
	/**
	 * Value labels filled in processPacket from decoded packets, each behind its packet type's
	 * refresh deadline.
	 */
	private JLabel textHeading;
	private JLabel textRoll;
	private JLabel textCOG;
	private JLabel textPitch;
	private JLabel textSOG;
	private JLabel textHeave;
	private JLabel textROT;
	private JLabel textDraftIncrease;

	/**
	 * Smooths yaw rate over the last 60 system state samples; every 0x14 packet adds one sample,
	 * including those whose display refresh is skipped, so the ROT shown averages all packets
	 * rather than only displayed ones.
	 */
	private MovingAverage rotAverage = new MovingAverage(60);

	/**
	 * Length overall and beam in metres, matching the initial text field contents; processPacket
	 * turns roll and pitch into vertical displacement at half these distances.
	 */
	private double loa = 250.0;
	private double beam = 35.0;


	/**
	 * NTRIP data socket shared by the GNSSRequester thread, which replaces it on each connect and
	 * reconnect, and the Disconnect handler, which closes it to break a blocked read.
	 */
	private Socket clientSocket;

	/**
	 * Streams of the current clientSocket; forwardGNSS may replace inputStream with a chunked
	 * decoder wrapping it.
	 */
	private InputStream inputStream;

	private OutputStream outputStream;

	/**
	 * Mountpoint name to parsed sourcetable record; MountpointsRequester puts entries, and the
	 * Connect handler and comboboxDefault look them up. A repeated name replaces the earlier
	 * record.
	 */
	private HashMap<String, DataStreamRecord> datastreams;

	/**
	 * True while the NTRIP stream should keep running; set on the event thread by the Connect
	 * handler or updateStateConnected, and the forwardGNSS and reconnect loops stop once it is
	 * cleared.
	 */
	private boolean stayConnected;

	/**
	 * Worker threads for the sourcetable request and the data stream; starting a new one first
	 * interrupts the previous thread if it is still alive.
	 */
	private Thread MountpointsRequesterThread;
	private Thread GNSSRequesterThread;

	/**
	 * Heading angle in radians for each antenna orientation index, in the order of the combo
	 * model: fore 0, aft π, starboard π/2, port −π/2. It is written into the heading Euler angle
	 * of the alignment DCM, so reordering either list breaks the mapping.
	 */
	private double[] headingOffset = new double[] {0.0, Math.PI, Math.PI / 2.0, -Math.PI / 2.0};


	//////////////////////////////////////////////////////////////
	// Private constants
	private static final String PREFERENCE_NTRIP_HOST = "HOST";
	private static final String PREFERENCE_NTRIP_PORT = "PORT";
	private static final String PREFERENCE_NTRIP_USERNAME = "USERNAME";
	private static final String PREFERENCE_NTRIP_PASSWORD = "PASSWORD";
	private static final String PREFERENCE_NTRIP_MOUNTPOINT = "MOUNTPOINT";
	/**
	 * Toggles the NTRIP stream; comboboxDefault also clicks it programmatically to auto-connect.
	 */
	private JButton btnNtripConnect;
	/**
	 * Shows whether the current system state reports external heading as active.
	 */
	private JLabel lblExternalHeading;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args)
	{
		// Window construction is queued onto the event dispatch thread because initialize creates
		// and wires every Swing component.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					// Constructing Main also starts the poll timer and the port scanner thread;
					// any exception is printed and the window is not shown.
					Main window = new Main();
					window.frame.setVisible(true);

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public Main()
	{
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	@SuppressWarnings({
						"unchecked",
						"rawtypes"
						})
	private void initialize()
	{
		// Sets the desktop theme to the system's theme
		try
		{
			// Switches to the platform look and feel before any component exists; a failure is
			// ignored and the default look stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
		}

		// All saved settings live in this node, keyed by the PREFERENCE_ constants.
		preferences = Preferences.userNodeForPackage(getClass());

		// Empty when no port was ever saved; PortScanner auto-connects when a port with exactly
		// this name appears.
		preferencePort = preferences.get(PREFERENCE_PORT, "");

		// Preset position in radians, since GNSSRequester multiplies by 180/π; its non-zero
		// latitude passes the NTRIP Connect readiness check and gives the GGA sentence a position
		// until the first system state packet replaces anPacket20.
		anPacket20.position[0] = -0.6606662012750338;
		anPacket20.position[1] = 2.529121572853603;

		frame = new JFrame();
		frame.setBounds(100, 100, 1010, 641);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Main window grid: two columns sharing width and three rows sharing height; connection
		// and status sit on row 0, NTRIP and settings on row 1, and the data panel spans both
		// columns on row 2.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {
										0,
										0,
										0
											};
		gridBagLayout.rowHeights = new int[] {
										0,
										0,
										0,
										0
											};
		gridBagLayout.columnWeights = new double[] {
										1.0,
										1.0,
										Double.MIN_VALUE
											};
		gridBagLayout.rowWeights = new double[] {
										1.0,
										1.0,
										1.0,
										Double.MIN_VALUE
											};
		frame.setTitle("PPSP Manager");
		frame.getContentPane().setLayout(gridBagLayout);

		JPanel panelConnection = new JPanel();
		panelConnection.setBorder(new TitledBorder(null, "Connection", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panelConnection = new GridBagConstraints();
		gbc_panelConnection.insets = new Insets(5, 5, 5, 5);
		gbc_panelConnection.fill = GridBagConstraints.BOTH;
		gbc_panelConnection.gridx = 0;
		gbc_panelConnection.gridy = 0;
		frame.getContentPane().add(panelConnection, gbc_panelConnection);
		GridBagLayout gbl_panelConnection = new GridBagLayout();
		gbl_panelConnection.columnWidths = new int[] {
										0,
										0,
										0
											};
		gbl_panelConnection.rowHeights = new int[] {
										0,
										0,
										0
											};
		gbl_panelConnection.columnWeights = new double[] {
										0.0,
										1.0,
										Double.MIN_VALUE
											};
		gbl_panelConnection.rowWeights = new double[] {
										0.0,
										0.0,
										Double.MIN_VALUE
											};
		panelConnection.setLayout(gbl_panelConnection);

		connectionIndicator = new StatusIndicator();
		GridBagConstraints gbc_panel_3 = new GridBagConstraints();
		gbc_panel_3.gridheight = 2;
		gbc_panel_3.insets = new Insets(5, 5, 5, 5);
		gbc_panel_3.gridx = 0;
		gbc_panel_3.gridy = 0;
		panelConnection.add(connectionIndicator, gbc_panel_3);
		// Initial indicator state until setConnected or processPacket reports a device.
		connectionIndicator.setState(1, 0, "No\nConnection");

		comboPort = new JComboBox<String>();
		comboPort.setFont(new Font("Dialog", Font.BOLD, 16));
		// The placeholder item stays until PortScanner sees real ports, and serialPortsAvailable
		// remains false meanwhile.
		comboPort.setModel(new DefaultComboBoxModel<String>(new String[] {
										"No Serial Ports"
											}));
		GridBagConstraints gbc_comboAddress = new GridBagConstraints();
		gbc_comboAddress.insets = new Insets(5, 5, 5, 5);
		gbc_comboAddress.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboAddress.gridx = 1;
		gbc_comboAddress.gridy = 0;
		panelConnection.add(comboPort, gbc_comboAddress);

		btnConnect = new JButton("Connect");
		btnConnect.setFont(new Font("Dialog", Font.BOLD, 16));
		btnConnect.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Connect to device
				if (!serialConnected)
				{
					try
					{
						// Create new serial port
						String port = (String) comboPort.getSelectedItem();
						// The selected port is stored only when it differs from the remembered
						// one, and flushed so it survives an abrupt exit; PortScanner uses it for
						// auto-connect on the next start.
						if (!preferencePort.equals(port))
						{
							preferences.put(PREFERENCE_PORT, port);
							preferencePort = port;

							preferences.flush();
						}

						// Opens the port at 115200 baud, 8 data bits, 1 stop bit and no parity;
						// any failure here, such as a busy or vanished port, lands in the catch,
						// which prints it and resets the UI through disconnect.
						serialPort = new SerialPort(port);
						serialPort.openPort();
						serialPort.setParams(Integer.parseInt("115200"),
									SerialPort.DATABITS_8,
									SerialPort.STOPBITS_1,
									SerialPort.PARITY_NONE);
						// Only received-character events are requested, and stale input is purged
						// before SerialReader is attached so the decoder starts from fresh bytes.
						serialPort.setEventsMask(SerialPort.MASK_RXCHAR);
						serialPort.purgePort(SerialPort.PURGE_RXCLEAR);
						serialPort.addEventListener(new SerialReader());

						// serialConnected must be true before setConnected runs, because
						// setConnected sends a request through transmitData, which drops data
						// while the flag is false.
						serialConnected = true;

						setConnected(true);
					}
					catch (Exception exception)
					{
						System.out.println(exception);
						disconnect();
					}
				}
				else
				{
					// A click while connected closes the port and restores the idle UI.
					disconnect();
				}
			}
		});
		GridBagConstraints gbc_btnConnect = new GridBagConstraints();
		gbc_btnConnect.insets = new Insets(5, 5, 5, 5);
		gbc_btnConnect.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnConnect.gridx = 1;
		gbc_btnConnect.gridy = 1;
		panelConnection.add(btnConnect, gbc_btnConnect);

		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(null, "Status", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.insets = new Insets(5, 5, 5, 5);
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 1;
		gbc_panel.gridy = 0;
		frame.getContentPane().add(panel, gbc_panel);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[] {
										0,
										0,
										0,
										0,
										0
											};
		gbl_panel.rowHeights = new int[] {
										0,
										0,
										0,
										0
											};
		gbl_panel.columnWeights = new double[] {
										1.0,
										0.0,
										0.0,
										1.0,
										Double.MIN_VALUE
											};
		gbl_panel.rowWeights = new double[] {
										0.0,
										0.0,
										0.0,
										Double.MIN_VALUE
											};
		panel.setLayout(gbl_panel);

		systemStatusIndicator = new StatusIndicator();
		GridBagConstraints gbc_systemStatusIndicator = new GridBagConstraints();
		gbc_systemStatusIndicator.insets = new Insets(5, 5, 5, 5);
		gbc_systemStatusIndicator.gridx = 1;
		gbc_systemStatusIndicator.gridy = 0;
		panel.add(systemStatusIndicator, gbc_systemStatusIndicator);
		systemStatusIndicator.setState(1, 0, "Unknown");

		gnssFixStatusIndicator = new StatusIndicator();
		GridBagConstraints gbc_gnssFixStatusIndicator = new GridBagConstraints();
		gbc_gnssFixStatusIndicator.insets = new Insets(5, 5, 5, 5);
		gbc_gnssFixStatusIndicator.gridx = 2;
		gbc_gnssFixStatusIndicator.gridy = 0;
		panel.add(gnssFixStatusIndicator, gbc_gnssFixStatusIndicator);
		gnssFixStatusIndicator.setState(1, 0, "Unknown");

		lblSatellites = new JLabel("Satellites: 0");
		lblSatellites.setFont(new Font("Dialog", Font.BOLD, 16));
		GridBagConstraints gbc_lblSatellites = new GridBagConstraints();
		gbc_lblSatellites.insets = new Insets(5, 5, 5, 5);
		gbc_lblSatellites.gridwidth = 2;
		gbc_lblSatellites.gridx = 1;
		gbc_lblSatellites.gridy = 1;
		panel.add(lblSatellites, gbc_lblSatellites);

		lblExternalHeading = new JLabel("External Heading: Inactive");
		lblExternalHeading.setFont(new Font("Dialog", Font.BOLD, 16));
		GridBagConstraints gbc_lblExternalHeading = new GridBagConstraints();
		gbc_lblExternalHeading.insets = new Insets(5, 5, 5, 5);
		gbc_lblExternalHeading.gridwidth = 4;
		gbc_lblExternalHeading.gridx = 0;
		gbc_lblExternalHeading.gridy = 2;
		panel.add(lblExternalHeading, gbc_lblExternalHeading);

		JPanel panel_2 = new JPanel();
		panel_2.setBorder(new TitledBorder(null, "NTRIP", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panel_2 = new GridBagConstraints();
		gbc_panel_2.insets = new Insets(5, 5, 5, 5);
		gbc_panel_2.fill = GridBagConstraints.BOTH;
		gbc_panel_2.gridx = 0;
		gbc_panel_2.gridy = 1;
		frame.getContentPane().add(panel_2, gbc_panel_2);
		GridBagLayout gbl_panel_2 = new GridBagLayout();
		gbl_panel_2.columnWidths = new int[] {
										0,
										0,
										0
											};
		gbl_panel_2.rowHeights = new int[] {
										0,
										0,
										0,
										0,
										0
											};
		gbl_panel_2.columnWeights = new double[] {
										1.0,
										0.0,
										1.0
											};
		gbl_panel_2.rowWeights = new double[] {
										0.0,
										0.0,
										0.0,
										0.0,
										0.0
											};
		panel_2.setLayout(gbl_panel_2);

		ntripStatusIndicator = new StatusIndicator();
		GridBagConstraints gbc_ntripStatusIndicator = new GridBagConstraints();
		gbc_ntripStatusIndicator.insets = new Insets(5, 5, 5, 5);
		gbc_ntripStatusIndicator.gridheight = 4;
		gbc_ntripStatusIndicator.gridx = 0;
		gbc_ntripStatusIndicator.gridy = 0;
		panel_2.add(ntripStatusIndicator, gbc_ntripStatusIndicator);

		lblNtripHost = new JLabel("NTRIP Host:");
		GridBagConstraints gbc_lblNtripHost = new GridBagConstraints();
		gbc_lblNtripHost.anchor = GridBagConstraints.EAST;
		gbc_lblNtripHost.gridx = 1;
		gbc_lblNtripHost.gridy = 0;
		panel_2.add(lblNtripHost, gbc_lblNtripHost);

		textNtripHost = new JTextField();
		GridBagConstraints gbc_textNtripHost = new GridBagConstraints();
		gbc_textNtripHost.insets = new Insets(5, 5, 5, 5);
		gbc_textNtripHost.fill = GridBagConstraints.HORIZONTAL;
		gbc_textNtripHost.gridx = 2;
		gbc_textNtripHost.gridy = 0;
		panel_2.add(textNtripHost, gbc_textNtripHost);
		textNtripHost.setColumns(10);

		JLabel lblMountpoint = new JLabel("Mountpoint:");
		GridBagConstraints gbc_lblMountpoint = new GridBagConstraints();
		gbc_lblMountpoint.insets = new Insets(5, 5, 5, 5);
		gbc_lblMountpoint.anchor = GridBagConstraints.EAST;
		gbc_lblMountpoint.gridx = 1;
		gbc_lblMountpoint.gridy = 1;
		panel_2.add(lblMountpoint, gbc_lblMountpoint);

		datastreams = new HashMap<String, DataStreamRecord>();

		comboNtripMountpoint = new JComboBox<String>();
		comboNtripMountpoint.setModel(new DefaultComboBoxModel<String>(new String[] {
										"Click Get Mountpoints"
											}));
		GridBagConstraints gbc_comboNtripMountpoint = new GridBagConstraints();
		gbc_comboNtripMountpoint.insets = new Insets(5, 5, 5, 5);
		gbc_comboNtripMountpoint.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboNtripMountpoint.gridx = 2;
		gbc_comboNtripMountpoint.gridy = 1;
		panel_2.add(comboNtripMountpoint, gbc_comboNtripMountpoint);

		JLabel lblUsername = new JLabel("Username:");
		GridBagConstraints gbc_lblUsername = new GridBagConstraints();
		gbc_lblUsername.insets = new Insets(5, 5, 5, 5);
		gbc_lblUsername.anchor = GridBagConstraints.EAST;
		gbc_lblUsername.gridx = 1;
		gbc_lblUsername.gridy = 2;
		panel_2.add(lblUsername, gbc_lblUsername);

		textNtripUsername = new JTextField();
		GridBagConstraints gbc_textNtripUsername = new GridBagConstraints();
		gbc_textNtripUsername.insets = new Insets(5, 5, 5, 5);
		gbc_textNtripUsername.fill = GridBagConstraints.HORIZONTAL;
		gbc_textNtripUsername.gridx = 2;
		gbc_textNtripUsername.gridy = 2;
		panel_2.add(textNtripUsername, gbc_textNtripUsername);
		textNtripUsername.setColumns(10);

		JLabel lblPassword = new JLabel("Password:");
		GridBagConstraints gbc_lblPassword = new GridBagConstraints();
		gbc_lblPassword.insets = new Insets(5, 5, 5, 5);
		gbc_lblPassword.anchor = GridBagConstraints.EAST;
		gbc_lblPassword.gridx = 1;
		gbc_lblPassword.gridy = 3;
		panel_2.add(lblPassword, gbc_lblPassword);

		textNtripPassword = new JTextField();
		GridBagConstraints gbc_textNtripPassword = new GridBagConstraints();
		gbc_textNtripPassword.insets = new Insets(5, 5, 5, 5);
		gbc_textNtripPassword.fill = GridBagConstraints.HORIZONTAL;
		gbc_textNtripPassword.gridx = 2;
		gbc_textNtripPassword.gridy = 3;
		panel_2.add(textNtripPassword, gbc_textNtripPassword);
		textNtripPassword.setColumns(10);

		btnNtripConnect = new JButton("Connect");
		btnNtripConnect.setFont(new Font("Dialog", Font.BOLD, 16));
		btnNtripConnect.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The connect path checks, in order, host, selected mountpoint, a non-zero
				// latitude and a known record; each failure shows its reason and returns with
				// stayConnected still false, so nothing has started.
				if (!stayConnected)
				{
					if (textNtripHost.getText().equals(""))
					{
						ntripStatusIndicator.setState(11, 0, "Host\nRequired");
						return;
					}

					if (((String) comboNtripMountpoint.getSelectedItem()).length() == 0)
					{
						ntripStatusIndicator.setState(12, 0, "Mountpoint\nRequired");
						return;
					}

					// A latitude of exactly 0.0 is taken as no position yet, because the GGA
					// sentence sent for NMEA-enabled mountpoints is built from
					// anPacket20.position.
					if (anPacket20.position[0] == 0.0)
					{
						ntripStatusIndicator.setState(13, 1, "Not\nReady");
						return;
					}

					// Looks up the selected name in the map filled by MountpointsRequester;
					// placeholder text such as Click Get Mountpoints has no record and yields
					// Invalid Mountpoint.
					DataStreamRecord record = datastreams.get(comboNtripMountpoint.getSelectedItem());
					if (record == null)
					{
						ntripStatusIndicator.setState(2, 0, "Invalid\nMountpoint");
						return;
					}

					try
					{
						// The constructor resolves the host by DNS on the event thread; an unknown
						// host throws here, before any state changes, and is reported as Invalid
						// Host.
						GNSSRequester r = new GNSSRequester(record);

						// Inputs are locked before the thread starts; GNSSRequester later calls
						// updateStateConnected after a good reply and updateStateDisconnected when
						// the first connect fails.
						stayConnected = true;
						btnNtripConnect.setText("Disconnect");
						comboNtripMountpoint.setEnabled(false);
						textNtripHost.setEnabled(false);
						textNtripUsername.setEnabled(false);
						textNtripPassword.setEnabled(false);

						// Interrupt only sets the old thread's flag; forwardGNSS checks it between
						// reads, and reconnect returns when interrupted while sleeping.
						if (GNSSRequesterThread != null && GNSSRequesterThread.isAlive())
						{
							GNSSRequesterThread.interrupt();
						}
						GNSSRequesterThread = new Thread(r);

						GNSSRequesterThread.start();
					}
					catch (Exception e1)
					{
						ntripStatusIndicator.setState(14, 0, "Invalid\nHost");
						return;
					}
				}
				else if (stayConnected)
				{
					try
					{
						// stayConnected is cleared before the socket is closed, so that when the
						// blocked read in forwardGNSS fails with an IOException the worker sees
						// the flag down, reports Disconnected and does not reconnect.
						stayConnected = false;

						GNSSRequesterThread.interrupt();

						clientSocket.close();

						btnNtripConnect.setText("Connect");
						comboNtripMountpoint.setEnabled(true);
						textNtripHost.setEnabled(true);
						textNtripUsername.setEnabled(true);
						textNtripPassword.setEnabled(true);

						ntripStatusIndicator.setState(0, 0, "Disconnected");
					}
					catch (IOException e1)
					{
					}
				}
			}
		});

		JButton btnGetMountpoints = new JButton("Get Mountpoints");
		btnGetMountpoints.setFont(new Font("Dialog", Font.BOLD, 16));
		btnGetMountpoints.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Fetching the sourcetable needs only the host; no credentials are sent with this
				// request.
				if (textNtripHost.getText().equals(""))
				{
					ntripStatusIndicator.setState(11, 0, "Host\nRequired");

					return;
				}

				try
				{
					// With autoconnect false the saved mountpoint is selected after the list loads
					// but Connect is not clicked. DNS resolution in the constructor throws for an
					// unknown host, giving Invalid Host.
					MountpointsRequester r = new MountpointsRequester(false);

					if (MountpointsRequesterThread != null && MountpointsRequesterThread.isAlive())
					{
						MountpointsRequesterThread.interrupt();
					}

					MountpointsRequesterThread = new Thread(r);

					MountpointsRequesterThread.start();
				}
				catch (Exception e1)
				{
					ntripStatusIndicator.setState(14, 0, "Invalid\nHost");
				}
			}
		});
		GridBagConstraints gbc_btnGetMountpoints = new GridBagConstraints();
		gbc_btnGetMountpoints.insets = new Insets(5, 5, 5, 5);
		gbc_btnGetMountpoints.gridx = 0;
		gbc_btnGetMountpoints.gridy = 4;
		panel_2.add(btnGetMountpoints, gbc_btnGetMountpoints);

		GridBagConstraints gbc_btnNtripConnect = new GridBagConstraints();
		gbc_btnNtripConnect.fill = GridBagConstraints.BOTH;
		gbc_btnNtripConnect.insets = new Insets(5, 5, 5, 5);
		gbc_btnNtripConnect.gridwidth = 2;
		gbc_btnNtripConnect.gridx = 1;
		gbc_btnNtripConnect.gridy = 4;
		panel_2.add(btnNtripConnect, gbc_btnNtripConnect);

		ntripStatusIndicator.setState(1, 0, "No\nConnection");

		stayConnected = false;
		// Restores the last saved NTRIP settings; setPreferences writes them only after a stream
		// connects successfully.
		textNtripHost.setText(preferences.get(PREFERENCE_NTRIP_HOST, ""));
		textNtripUsername.setText(preferences.get(PREFERENCE_NTRIP_USERNAME, ""));
		textNtripPassword.setText(preferences.get(PREFERENCE_NTRIP_PASSWORD, ""));

		// Auto-start happens only when host, username and password were all saved; the requester
		// gets autoconnect true, so comboboxDefault clicks Connect once the saved mountpoint
		// appears in the new list.
		if (textNtripHost.getText().compareTo("") != 0 && textNtripUsername.getText().compareTo("") != 0 && textNtripPassword.getText().compareTo("") != 0)
		{
			// Settings are stored, request mountpoints and connect automatically
			try
			{
				MountpointsRequester r = new MountpointsRequester(true);

				if (MountpointsRequesterThread != null && MountpointsRequesterThread.isAlive())
					MountpointsRequesterThread.interrupt();

				MountpointsRequesterThread = new Thread(r);

				MountpointsRequesterThread.start();
			}
			catch (Exception e1)
			{
				ntripStatusIndicator.setState(14, 0, "Invalid\nHost");
			}
		}

		JPanel panel_1 = new JPanel();
		panel_1.setBorder(new TitledBorder(null, "Settings", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		gbc_panel_1.insets = new Insets(5, 5, 5, 5);
		gbc_panel_1.fill = GridBagConstraints.BOTH;
		gbc_panel_1.gridx = 1;
		gbc_panel_1.gridy = 1;
		frame.getContentPane().add(panel_1, gbc_panel_1);
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		gbl_panel_1.columnWidths = new int[] {
										0,
										0,
										0
											};
		gbl_panel_1.rowHeights = new int[] {
										0,
										0,
										0,
										0,
										0
											};
		gbl_panel_1.columnWeights = new double[] {
										1.0,
										1.0,
										Double.MIN_VALUE
											};
		gbl_panel_1.rowWeights = new double[] {
										0.0,
										0.0,
										0.0,
										0.0,
										Double.MIN_VALUE
											};
		panel_1.setLayout(gbl_panel_1);

		comboBoxAntennaOrientation = new JComboBox<String>();
		comboBoxAntennaOrientation.setFont(new Font("Dialog", Font.BOLD, 16));
		comboBoxAntennaOrientation.addItemListener(new ItemListener()
		{
			// Runs for each item event of the combo: sends the orientation index to the device,
			// then rewrites the cached alignment with the matching heading offset and asks for it
			// back.
			public void itemStateChanged(ItemEvent e)
			{
				// Antenna orientation changed
				ANPacket packet = new ANPacket(17, 196);
				// 17-byte payload: bytes 0 to 2 are fixed at 0, 1, 0, byte 3 carries the combo
				// index from 0 for fore to 3 for port, and bytes 4 to 16 are cleared by the loop
				// below.
				packet.data[0] = 0;
				packet.data[1] = 1;
				packet.data[2] = 0;
				packet.data[3] = (byte) comboBoxAntennaOrientation.getSelectedIndex();

				for (int i = 4; i < 17; i++)
				{
					packet.data[i] = 0;
				}

				transmitData(ANPacketDecoder.packetEncode(packet));

				// The cached alignment is modified rather than rebuilt: permanent is cleared, its
				// DCM becomes Euler angles, only the heading angle is replaced, e.g. Primary
				// Starboard sets euler[2] to π/2, and the DCM is rebuilt keeping the last
				// read-back roll and pitch. All three offset vectors are then zeroed before
				// sending; before any 0xB9 read-back this starts from the default-constructed
				// object.
				anPacket185.permanent = false;
				double[] euler = anPacket185.dcmToEuler();
				euler[2] = headingOffset[comboBoxAntennaOrientation.getSelectedIndex()];
				anPacket185.eulerToDCM(euler);
				anPacket185.gnssAntennaOffset[0] = 0.0f;
				anPacket185.gnssAntennaOffset[1] = 0.0f;
				anPacket185.gnssAntennaOffset[2] = 0.0f;
				anPacket185.odometerOffset[0] = 0.0f;
				anPacket185.odometerOffset[1] = 0.0f;
				anPacket185.odometerOffset[2] = 0.0f;
				anPacket185.externalDataOffset[0] = 0.0f;
				anPacket185.externalDataOffset[1] = 0.0f;
				anPacket185.externalDataOffset[2] = 0.0f;
				transmitData(ANPacketDecoder.packetEncode(anPacket185.toANPacket()));

				// Request packet 185
				packet = new ANPacket(1, 1);
				// Asks the device to send packet 185 back; the reply goes through processPacket
				// case 0xB9, which refreshes anPacket185 so the next edit starts from device
				// values.
				packet.data[0] = (byte) 0xb9;
				transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});
		// Item order must match headingOffset and the index byte sent by the handler above.
		comboBoxAntennaOrientation.setModel(new DefaultComboBoxModel<String>(new String[] {
										"Primary Fore",
										"Primary Aft",
										"Primary Starboard",
										"Primary Port"
											}));
		GridBagConstraints gbc_comboBoxAntennaOrientation = new GridBagConstraints();
		gbc_comboBoxAntennaOrientation.insets = new Insets(5, 5, 5, 5);
		gbc_comboBoxAntennaOrientation.gridwidth = 2;
		gbc_comboBoxAntennaOrientation.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBoxAntennaOrientation.gridx = 0;
		gbc_comboBoxAntennaOrientation.gridy = 0;
		panel_1.add(comboBoxAntennaOrientation, gbc_comboBoxAntennaOrientation);

		JLabel lblLoa = new JLabel("LOA:");
		lblLoa.setFont(new Font("Dialog", Font.BOLD, 16));
		GridBagConstraints gbc_lblLoa = new GridBagConstraints();
		gbc_lblLoa.insets = new Insets(5, 5, 5, 5);
		gbc_lblLoa.anchor = GridBagConstraints.EAST;
		gbc_lblLoa.gridx = 0;
		gbc_lblLoa.gridy = 1;
		panel_1.add(lblLoa, gbc_lblLoa);

		textLOA = new JTextField();
		textLOA.setFont(new Font("Dialog", Font.PLAIN, 16));
		textLOA.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				try
				{
					// Parsed on every key release; text that does not parse, such as 25a or an
					// empty field, leaves loa unchanged, so the last valid value keeps being used.
					loa = Double.parseDouble(textLOA.getText());
				}
				catch (Exception e1)
				{
				}
			}
		});
		// setText fires no key event, so this initial text and the 250.0 default of loa must be
		// kept equal by hand, or the shown value and the calculation disagree until a key is
		// typed.
		textLOA.setText("250");
		GridBagConstraints gbc_textLOA = new GridBagConstraints();
		gbc_textLOA.insets = new Insets(5, 5, 5, 5);
		gbc_textLOA.fill = GridBagConstraints.HORIZONTAL;
		gbc_textLOA.gridx = 1;
		gbc_textLOA.gridy = 1;
		panel_1.add(textLOA, gbc_textLOA);
		textLOA.setColumns(10);

		JLabel lblBeam = new JLabel("Beam:");
		lblBeam.setFont(new Font("Dialog", Font.BOLD, 16));
		GridBagConstraints gbc_lblBeam = new GridBagConstraints();
		gbc_lblBeam.insets = new Insets(5, 5, 5, 5);
		gbc_lblBeam.anchor = GridBagConstraints.EAST;
		gbc_lblBeam.gridx = 0;
		gbc_lblBeam.gridy = 2;
		panel_1.add(lblBeam, gbc_lblBeam);

		textBeam = new JTextField();
		textBeam.setFont(new Font("Dialog", Font.PLAIN, 16));
		textBeam.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				try
				{
					// Same rule as LOA: only parsable text replaces beam.
					beam = Double.parseDouble(textBeam.getText());
				}
				catch (Exception e1)
				{
				}
			}
		});
		// Must match the 35.0 default of beam, since no key event fires here.
		textBeam.setText("35");
		GridBagConstraints gbc_textBeam = new GridBagConstraints();
		gbc_textBeam.insets = new Insets(5, 5, 5, 5);
		gbc_textBeam.fill = GridBagConstraints.HORIZONTAL;
		gbc_textBeam.gridx = 1;
		gbc_textBeam.gridy = 2;
		panel_1.add(textBeam, gbc_textBeam);
		textBeam.setColumns(10);

		JButton btnZeroRollPitch = new JButton("Zero Roll & Pitch");
		btnZeroRollPitch.setFont(new Font("Dialog", Font.BOLD, 16));
		btnZeroRollPitch.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Zero roll and pitch
				ANPacket packet = new ANPacket(5, 193);
				// 5-byte payload: byte 0 is zero and bytes 1 to 4 hold a fixed 32-bit value
				// written by TypeConversion.int32ToBytes at offset 1.
				packet.data[0] = 0;
				TypeConversion.int32ToBytes(packet.data, 1, 0x9A4E8055);
				transmitData(ANPacketDecoder.packetEncode(packet));

				// Request packet 185
				packet = new ANPacket(1, 1);
				// The alignment is then requested again so anPacket185 reflects the new roll and
				// pitch before the orientation handler next edits it.
				packet.data[0] = (byte) 0xb9;
				transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});
		GridBagConstraints gbc_btnZeroRollPitch = new GridBagConstraints();
		gbc_btnZeroRollPitch.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnZeroRollPitch.gridwidth = 2;
		gbc_btnZeroRollPitch.insets = new Insets(5, 5, 5, 5);
		gbc_btnZeroRollPitch.gridx = 0;
		gbc_btnZeroRollPitch.gridy = 3;
		panel_1.add(btnZeroRollPitch, gbc_btnZeroRollPitch);

		JPanel panelData = new JPanel();
		panelData.setBorder(new TitledBorder(null, "Data", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panelData = new GridBagConstraints();
		gbc_panelData.gridwidth = 2;
		gbc_panelData.insets = new Insets(5, 5, 5, 5);
		gbc_panelData.fill = GridBagConstraints.BOTH;
		gbc_panelData.gridx = 0;
		gbc_panelData.gridy = 2;
		frame.getContentPane().add(panelData, gbc_panelData);
		GridBagLayout gbl_panelData = new GridBagLayout();
		gbl_panelData.columnWidths = new int[] {
										0,
										0,
										0,
										0,
										0
											};
		gbl_panelData.rowHeights = new int[] {
										0,
										0,
										0,
										0,
										0
											};
		gbl_panelData.columnWeights = new double[] {
										1.0,
										1.0,
										1.0,
										1.0,
										Double.MIN_VALUE
											};
		gbl_panelData.rowWeights = new double[] {
										0.0,
										0.0,
										0.0,
										0.0,
										Double.MIN_VALUE
											};
		panelData.setLayout(gbl_panelData);

		JLabel lblHeadingDegrees = new JLabel("Heading:");
		lblHeadingDegrees.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_lblHeadingDegrees = new GridBagConstraints();
		gbc_lblHeadingDegrees.insets = new Insets(5, 5, 5, 5);
		gbc_lblHeadingDegrees.anchor = GridBagConstraints.EAST;
		gbc_lblHeadingDegrees.gridx = 0;
		gbc_lblHeadingDegrees.gridy = 0;
		panelData.add(lblHeadingDegrees, gbc_lblHeadingDegrees);

		// Initial texts show the widths of the formats processPacket later writes, e.g. %05.1f for
		// heading gives 000.0.
		textHeading = new JLabel("000.0 \u00B0");
		textHeading.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_textHeading = new GridBagConstraints();
		gbc_textHeading.insets = new Insets(5, 5, 5, 5);
		gbc_textHeading.anchor = GridBagConstraints.WEST;
		gbc_textHeading.gridx = 1;
		gbc_textHeading.gridy = 0;
		panelData.add(textHeading, gbc_textHeading);

		JLabel lblRoll = new JLabel("Roll:");
		lblRoll.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_lblRoll = new GridBagConstraints();
		gbc_lblRoll.insets = new Insets(5, 5, 5, 5);
		gbc_lblRoll.anchor = GridBagConstraints.EAST;
		gbc_lblRoll.gridx = 2;
		gbc_lblRoll.gridy = 0;
		panelData.add(lblRoll, gbc_lblRoll);

		textRoll = new JLabel("+00.0 \u00B0 0.00 m");
		textRoll.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_textRoll = new GridBagConstraints();
		gbc_textRoll.insets = new Insets(5, 5, 5, 5);
		gbc_textRoll.anchor = GridBagConstraints.WEST;
		gbc_textRoll.gridx = 3;
		gbc_textRoll.gridy = 0;
		panelData.add(textRoll, gbc_textRoll);

		JLabel lblCog = new JLabel("COG:");
		lblCog.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_lblCog = new GridBagConstraints();
		gbc_lblCog.insets = new Insets(5, 5, 5, 5);
		gbc_lblCog.anchor = GridBagConstraints.EAST;
		gbc_lblCog.gridx = 0;
		gbc_lblCog.gridy = 1;
		panelData.add(lblCog, gbc_lblCog);

		textCOG = new JLabel("000.0 \u00B0");
		textCOG.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_textCOG = new GridBagConstraints();
		gbc_textCOG.insets = new Insets(5, 5, 5, 5);
		gbc_textCOG.anchor = GridBagConstraints.WEST;
		gbc_textCOG.gridx = 1;
		gbc_textCOG.gridy = 1;
		panelData.add(textCOG, gbc_textCOG);

		JLabel lblPitch = new JLabel("Pitch:");
		lblPitch.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_lblPitch = new GridBagConstraints();
		gbc_lblPitch.insets = new Insets(5, 5, 5, 5);
		gbc_lblPitch.anchor = GridBagConstraints.EAST;
		gbc_lblPitch.gridx = 2;
		gbc_lblPitch.gridy = 1;
		panelData.add(lblPitch, gbc_lblPitch);

		textPitch = new JLabel("F00.0 \u00B0 0.00 m");
		textPitch.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_textPitch = new GridBagConstraints();
		gbc_textPitch.insets = new Insets(5, 5, 5, 5);
		gbc_textPitch.anchor = GridBagConstraints.WEST;
		gbc_textPitch.gridx = 3;
		gbc_textPitch.gridy = 1;
		panelData.add(textPitch, gbc_textPitch);

		JLabel lblSog = new JLabel("SOG:");
		lblSog.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_lblSog = new GridBagConstraints();
		gbc_lblSog.insets = new Insets(5, 5, 5, 5);
		gbc_lblSog.anchor = GridBagConstraints.EAST;
		gbc_lblSog.gridx = 0;
		gbc_lblSog.gridy = 2;
		panelData.add(lblSog, gbc_lblSog);

		textSOG = new JLabel("00.0 kts");
		textSOG.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_textSOG = new GridBagConstraints();
		gbc_textSOG.insets = new Insets(5, 5, 5, 5);
		gbc_textSOG.anchor = GridBagConstraints.WEST;
		gbc_textSOG.gridx = 1;
		gbc_textSOG.gridy = 2;
		panelData.add(textSOG, gbc_textSOG);

		JLabel lblHeave = new JLabel("Heave:");
		lblHeave.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_lblHeave = new GridBagConstraints();
		gbc_lblHeave.insets = new Insets(5, 5, 5, 5);
		gbc_lblHeave.anchor = GridBagConstraints.EAST;
		gbc_lblHeave.gridx = 2;
		gbc_lblHeave.gridy = 2;
		panelData.add(lblHeave, gbc_lblHeave);

		textHeave = new JLabel("+0.00 m");
		textHeave.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_textHeave = new GridBagConstraints();
		gbc_textHeave.insets = new Insets(5, 5, 5, 5);
		gbc_textHeave.anchor = GridBagConstraints.WEST;
		gbc_textHeave.gridx = 3;
		gbc_textHeave.gridy = 2;
		panelData.add(textHeave, gbc_textHeave);

		JLabel lblRot = new JLabel("ROT:");
		lblRot.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_lblRot = new GridBagConstraints();
		gbc_lblRot.insets = new Insets(5, 5, 5, 5);
		gbc_lblRot.anchor = GridBagConstraints.EAST;
		gbc_lblRot.gridx = 0;
		gbc_lblRot.gridy = 3;
		panelData.add(lblRot, gbc_lblRot);

		textROT = new JLabel("+00.0 \u00B0/m");
		textROT.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_textROT = new GridBagConstraints();
		gbc_textROT.insets = new Insets(5, 5, 5, 5);
		gbc_textROT.anchor = GridBagConstraints.WEST;
		gbc_textROT.gridx = 1;
		gbc_textROT.gridy = 3;
		panelData.add(textROT, gbc_textROT);

		JLabel lblDraftIncrease = new JLabel("Draft Increase:");
		lblDraftIncrease.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_lblDraftIncrease = new GridBagConstraints();
		gbc_lblDraftIncrease.insets = new Insets(5, 5, 5, 5);
		gbc_lblDraftIncrease.anchor = GridBagConstraints.EAST;
		gbc_lblDraftIncrease.gridx = 2;
		gbc_lblDraftIncrease.gridy = 3;
		panelData.add(lblDraftIncrease, gbc_lblDraftIncrease);

		textDraftIncrease = new JLabel("00.00 m");
		textDraftIncrease.setFont(new Font("Dialog", Font.BOLD, 32));
		GridBagConstraints gbc_textDraftIncrease = new GridBagConstraints();
		gbc_textDraftIncrease.insets = new Insets(5, 5, 5, 5);
		gbc_textDraftIncrease.anchor = GridBagConstraints.WEST;
		gbc_textDraftIncrease.gridx = 3;
		gbc_textDraftIncrease.gridy = 3;
		panelData.add(textDraftIncrease, gbc_textDraftIncrease);

		JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);

		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);

		JMenuItem mntmExit = new JMenuItem("Exit");
		mnFile.add(mntmExit);
		mntmExit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Closing the port first also closes the log stream in setConnected, and closing a
				// BufferedOutputStream flushes buffered packets before the exit.
				disconnect();
				System.exit(0);
			}
		});

		JMenu mnHelp = new JMenu("Help");
		menuBar.add(mnHelp);

		JMenuItem mntmAbout = new JMenuItem("About");
		mnHelp.add(mntmAbout);
		mntmAbout.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// A new window is created on every click and disposed when closed.
				aboutDialog = new JFrame();

				// Setting frame options
				String title = "About";

				aboutDialog.setTitle(title);

				aboutDialog.setVisible(true);
				aboutDialog.setBounds(150, 150, 400, 165);
				aboutDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				aboutDialog.getContentPane().setLayout(gridBagLayout);

				JLabel lblVersion = new JLabel("PPSP Manager Version 1.2");
				GridBagConstraints gbc_lblVersion = new GridBagConstraints();
				gbc_lblVersion.anchor = GridBagConstraints.CENTER;
				gbc_lblVersion.insets = new Insets(5, 5, 5, 5);
				gbc_lblVersion.gridx = 0;
				gbc_lblVersion.gridy = 0;
				aboutDialog.getContentPane().add(lblVersion, gbc_lblVersion);

				Date date;
				try
				{
					// The build date is the last-modified time of the loaded Main.class resource;
					// if the lookup throws, a fixed calendar date is shown instead.
					date = new Date(Main.class.getResource("Main.class").openConnection().getLastModified());
				}
				catch (Exception exception)
				{
					date = new GregorianCalendar(2013, Calendar.JANUARY, 0).getTime();
				}
				JLabel lblBuildDate = new JLabel("Build Date: " + date);
				GridBagConstraints gbc_lblBuildDate = new GridBagConstraints();
				gbc_lblBuildDate.anchor = GridBagConstraints.CENTER;
				gbc_lblBuildDate.insets = new Insets(5, 5, 5, 5);
				gbc_lblBuildDate.gridx = 0;
				gbc_lblBuildDate.gridy = 1;
				aboutDialog.getContentPane().add(lblBuildDate, gbc_lblBuildDate);

				JLabel lblCopyright = new JLabel("Copyright \u00A9 2016");
				GridBagConstraints gbc_lblCopyright = new GridBagConstraints();
				gbc_lblCopyright.anchor = GridBagConstraints.CENTER;
				gbc_lblCopyright.insets = new Insets(5, 5, 5, 5);
				gbc_lblCopyright.gridx = 0;
				gbc_lblCopyright.gridy = 2;
				aboutDialog.getContentPane().add(lblCopyright, gbc_lblCopyright);

				JLabel lblAdvanced = new JLabel("Harbour Instruments");
				GridBagConstraints gbc_lblAdvanced = new GridBagConstraints();
				gbc_lblAdvanced.anchor = GridBagConstraints.CENTER;
				gbc_lblAdvanced.insets = new Insets(5, 5, 5, 5);
				gbc_lblAdvanced.gridx = 0;
				gbc_lblAdvanced.gridy = 3;
				aboutDialog.getContentPane().add(lblAdvanced, gbc_lblAdvanced);

				JLabel lblHttpwwwadvancednavigationcomau = new JLabel("http://www.harbour-instruments.example");
				GridBagConstraints gbc_lblHttpwwwadvancednavigationcomau = new GridBagConstraints();
				gbc_lblHttpwwwadvancednavigationcomau.anchor = GridBagConstraints.CENTER;
				gbc_lblHttpwwwadvancednavigationcomau.insets = new Insets(5, 5, 5, 5);
				gbc_lblHttpwwwadvancednavigationcomau.gridx = 0;
				gbc_lblHttpwwwadvancednavigationcomau.gridy = 4;
				aboutDialog.getContentPane().add(lblHttpwwwadvancednavigationcomau, gbc_lblHttpwwwadvancednavigationcomau);
			}
		});

		// One-second timer on the event thread that either declares the device lost or polls it.
		// Because deviceConnectionTimeout starts at zero, a freshly opened port takes the timeout
		// branch each tick until the first packet arrives, so polling only begins once the device
		// has spoken.
		Timer timer = new Timer(1000, new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Check if device connection has timed out
				if (deviceConnectionTimeout < System.currentTimeMillis())
				{
					// Clearing gnssFix in the current state object makes updateGnssFixIndicator
					// show No Fix while the device is silent.
					deviceConnection = false;
					updateConnectionIndicator();
					updateSystemHealthIndicator();
					anPacket20.status.gnssFix = false;
					updateGnssFixIndicator();
				}
				else
				{
					// Auto-polling the device
					ANPacket packet = new ANPacket(2, 1);
					// Two-byte request listing ids 0x1E and 0x3A, the satellites and heave packets
					// processPacket handles, so the device is asked for them about once a second
					// while it is live.
					packet.data[0] = 0x1e;
					packet.data[1] = 0x3a;
					transmitData(ANPacketDecoder.packetEncode(packet));
				}
			}
		});
		timer.start();

		// Port auto scanner
		Thread portScannerThread = new Thread(new PortScanner());
		// The scanner thread loops forever and only queues its list work onto the event thread.
		portScannerThread.start();
	}

	/**
	 * synchronized so encoded packets from the event thread, the serial event thread and the NTRIP
	 * thread are written whole and never interleaved. Nothing is sent while serialConnected is
	 * false, so NTRIP data arriving then is dropped; a false return from writeBytes or an
	 * exception closes the port through disconnect.
	 */
	protected synchronized void transmitData(byte[] data)
	{
		if (serialConnected)
		{
			try
			{
				if (!serialPort.writeBytes(data)) // Write data to port
				{
					disconnect();
				}
			}
			catch (SerialPortException exception)
			{
				System.err.println(exception.toString());
				disconnect();
			}
		}
	}

	/**
	 * Releases the port once, guarded by serialConnected, and ignores errors from closing an
	 * already broken port; setConnected(false) runs every time, so a failed open still resets the
	 * button, the log and the indicators.
	 */
	protected void disconnect()
	{
		if (serialConnected)
		{
			serialConnected = false;

			try
			{
				serialPort.removeEventListener();
				serialPort.closePort();
			}
			catch (Exception e)
			{
			}
		}

		setConnected(false);
	}

	/**
	 * On connect, switches the button to Disconnect, locks the port choice, sends a one-byte
	 * request and opens a new log file; on disconnect, closes the log, unlocks the port choice and
	 * resets all three device indicators.
	 */
	protected void setConnected(Boolean connected)
	{
		if (connected)
		{
			btnConnect.setEnabled(true);
			btnConnect.setText("Disconnect");
			comboPort.setEnabled(false);

			// One-byte request naming id 0x02; it goes through transmitData, so it is only sent
			// because the caller has already set serialConnected.
			ANPacket packet = new ANPacket(1, 1);
			packet.data[0] = 0x02;
			transmitData(ANPacketDecoder.packetEncode(packet));

			// Opening the logging file
			DateFormat df = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
			// The log name is SpatialLog_ followed by the local time as two-digit year, month,
			// day, hour, minute and second, then .anpp.
			logFilename = "SpatialLog_" + df.format(new Date()) + ".anpp";

			// Set to the current directory where the JAR is running
			String jarPath;
			try
			{
				// The code location is URL-decoded so escapes such as %20 become spaces, then cut
				// after its last slash: a JAR at /opt/app/ppsp.jar gives /opt/app/, while a class
				// directory /build/classes/ keeps itself. Any failure is printed and logFileStream
				// stays null, which turns logging off for this connection.
				jarPath = URLDecoder.decode(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath(), "UTF-8");

				jarPath = jarPath.substring(0, jarPath.lastIndexOf("/")) + "/";
				logFilename = jarPath + logFilename;
				logFileStream = new BufferedOutputStream(new FileOutputStream(logFilename));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Close logging file
			if (logFileStream != null)
			{
				try
				{
					logFileStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// With the field null, processPacket's check skips logging from here on.
				logFileStream = null;
			}

			btnConnect.setText("Connect");
			comboPort.setEnabled(true);

			deviceConnection = false;
			updateConnectionIndicator();
			updateSystemHealthIndicator();
			anPacket20.status.gnssFix = false;
			updateGnssFixIndicator();
		}
	}

	/**
	 * Maps deviceConnection and bootloaderMode onto three displays; processPacket also sets
	 * Connected directly when the first packet arrives.
	 */
	protected void updateConnectionIndicator()
	{
		if (deviceConnection)
		{
			if (bootloaderMode)
			{
				connectionIndicator.setState(1, 1, "Bootloader");
			}
			else
			{
				connectionIndicator.setState(2,
							2,
							"Connected");
			}
		}
		else
		{
			connectionIndicator.setState(0, 0, "No\nConnection");
		}
	}

	/**
	 * Shows the first matching condition in priority order: with statusAlert set, system failure
	 * beats sensor failure, then GNSS failure, voltage, temperature, sensor overrange, data
	 * overflow, antenna, and an unknown alert last; with no alert, filter readiness is checked
	 * before heading readiness. For example an alert with both gnssFailure and lowVoltageAlarm
	 * shows GNSS Failure. Without a live, non-bootloader connection it shows Unknown.
	 */
	protected void updateSystemHealthIndicator()
	{
		if (deviceConnection && !bootloaderMode)
		{
			if (anPacket20.status.statusAlert)
			{
				if (anPacket20.status.systemFailure)
				{
					systemStatusIndicator.setState(2, 0, "System\nFailure");
				}
				else if (anPacket20.status.accelerometerSensorFailure ||
							anPacket20.status.gyroscopeSensorFailure ||
							anPacket20.status.magnetometerSensorFailure ||
							anPacket20.status.pressureSensorFailure)
				{
					systemStatusIndicator.setState(3, 0, "Sensor\nFailure");
				}
				else if (anPacket20.status.gnssFailure)
				{
					systemStatusIndicator.setState(4, 0, "GNSS\nFailure");
				}
				else if (anPacket20.status.lowVoltageAlarm || anPacket20.status.highVoltageAlarm)
				{
					systemStatusIndicator.setState(5, 0, "Voltage\nAlarm");
				}
				else if (anPacket20.status.minimumTemperatureAlarm || anPacket20.status.maximumTemperatureAlarm)
				{
					systemStatusIndicator.setState(6,
								0,
								"Temperature\nAlarm");
				}
				else if (anPacket20.status.accelerometerOverRange ||
							anPacket20.status.gyroscopeOverRange ||
							anPacket20.status.magnetometerOverRange ||
							anPacket20.status.pressureOverRange)
				{
					systemStatusIndicator.setState(7, 1, "Sensor\nOverrange");
				}
				else if (anPacket20.status.dataOverflowAlarm)
				{
					systemStatusIndicator.setState(8, 1, "Data\nOverrun");
				}
				else if (anPacket20.status.gnssAntennaAlarm)
				{
					systemStatusIndicator.setState(9, 1, "Antenna\nConnection");
				}
				else // Unknown alert
				{
					systemStatusIndicator.setState(10, 0, "System\nFailure");
				}
			}
			else if (!anPacket20.status.insFilterInitialised || !anPacket20.status.orientationFilterInitialised)
			{
				systemStatusIndicator.setState(11, 1, "Filter\nNot\nReady");
			}
			else if (!anPacket20.status.headingInitialised || !anPacket20.status.magnetometersActive)
			{
				// Reached when headingInitialised or magnetometersActive is false after both
				// filters report initialised.
				systemStatusIndicator.setState(12, 1, "Heading\nNot\nReady");
			}
			else
			{
				systemStatusIndicator.setState(0, 2, "Healthy");
			}
		}
		else
		{
			systemStatusIndicator.setState(1, 0, "Unknown");
		}
	}

	/**
	 * Fix types 1 to 7 each get their own label; with gnssFix set and any other type the indicator
	 * keeps its previous state, and without a fix it shows No Fix.
	 */
	protected void updateGnssFixIndicator()
	{
		if (anPacket20.status.gnssFix)
		{
			if (anPacket20.status.gnssFixType == 1)
			{
				gnssFixStatusIndicator.setState(1, 1, "2D Fix");
			}
			else if (anPacket20.status.gnssFixType == 2)
			{
				gnssFixStatusIndicator.setState(2, 2, "3D Fix");
			}
			else if (anPacket20.status.gnssFixType == 3)
			{
				gnssFixStatusIndicator.setState(3, 2, "SBAS\nFix");
			}
			else if (anPacket20.status.gnssFixType == 4)
			{
				gnssFixStatusIndicator.setState(4, 2, "Differential\nFix");
			}
			else if (anPacket20.status.gnssFixType == 5)
			{
				gnssFixStatusIndicator.setState(5, 2, "Omnistar\nFix");
			}
			else if (anPacket20.status.gnssFixType == 6)
			{
				gnssFixStatusIndicator.setState(6, 2, "RTK Float\nFix");
			}
			else if (anPacket20.status.gnssFixType == 7)
			{
				gnssFixStatusIndicator.setState(7, 2, "RTK Fix");
			}
		}
		else
		{
			gnssFixStatusIndicator.setState(0, 0, "No Fix");
		}
	}

	/**
	 * Polls the serial port list every second while disconnected and mirrors it in comboPort,
	 * rebuilding only when names or count differ so a steady list keeps the user's selection.
	 * After a rebuild it selects the remembered port and clicks Connect, or falls back to the
	 * first port; a failed auto-connect is therefore not retried until the list changes again.
	 */
	public class PortScanner implements Runnable
	{
		@Override
		public void run()
		{
			while (true)
			{
				// Only update port list when not connected
				if (!serialConnected)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// Checked again on the event thread because a connection may have
							// opened between queuing and running this task.
							if (!serialConnected) // Do not change COM ports on a
										// connected device
							{
								String[] portNames = SerialPortList.getPortNames();

								int comboLength = comboPort.getItemCount();

								// The placeholder entry does not count as a port
								if (!serialPortsAvailable)
									comboLength = 0;

								// Changed when the count differs or any name differs at the same
								// index; e.g. live COM3, COM4 against combo COM3, COM5 differs at
								// index 1.
								Boolean portsChanged = !(portNames.length == comboLength);
								if (!portsChanged)
								{
									for (int i = 0; i < portNames.length; i++)
									{
										if (portNames[i].compareTo((String) comboPort.getItemAt(i)) != 0)
										{
											portsChanged = true;
											break;
										}
									}
								}

								if (portsChanged)
								{
									comboPort.removeAllItems();

									for (int i = 0; i < portNames.length; i++)
									{
										comboPort.addItem(portNames[i]);
									}

									// With no ports the placeholder returns and the controls stay
									// disabled until ports appear.
									if (portNames.length == 0)
									{
										comboPort.addItem("No Serial Ports");
										comboPort.setSelectedIndex(0);
										comboPort.setEnabled(false);
										btnConnect.setEnabled(false);
										serialPortsAvailable = false;
									}
									else
									{
										comboPort.setEnabled(true);
										btnConnect.setEnabled(true);
										serialPortsAvailable = true;

										// If serial port from preferences exists
										if (preferencePort.compareTo("") != 0)
										{
											int i;
											for (i = 0; i < comboPort.getItemCount(); i++)
											{
												if (((String) comboPort.getItemAt(i)).compareTo(preferencePort) == 0)
												{
													// Select it and connect
													comboPort.setSelectedIndex(i);
													// doClick runs the Connect handler synchronously
													// inside this event-thread task; once it succeeds
													// serialConnected is true and later scanner passes
													// leave the list alone.
													btnConnect.doClick();

													break;
												}
											}
											// The loop ran to the end without a break, so the
											// remembered port is absent.
											if (i == comboPort.getItemCount())
											{
												// Default to first COM port
												comboPort.setSelectedIndex(0);
											}
										}
										else // Default to first COM port
										{
											comboPort.setSelectedIndex(0);
										}
									}
								}
							}
						}
					});
				}

				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called by the serial library on its own event thread for each port event; received bytes go
	 * into the decoder's buffer and every complete packet is processed on this thread.
	 */
	public class SerialReader implements SerialPortEventListener
	{
		ANPacketDecoder packetDecoder = new ANPacketDecoder();

		public void serialEvent(SerialPortEvent event)
		{
			if (event.isRXCHAR()) // If data is available
			{
				try
				{
					byte buffer[] = serialPort.readBytes();

					// Process bytes
					if (buffer != null)
					{
						// Put data into packet decoder buffer
						for (int i = 0; i < buffer.length; i++)
						{
							// Bytes that do not fit in the decoder buffer are dropped rather than
							// written past its end.
							if (packetDecoder.bufferLength < packetDecoder.buffer.length)
							{
								packetDecoder.buffer[packetDecoder.bufferLength++] = buffer[i];
							}
						}

						// Decode all available packets
						ANPacket packet = null;
						// Loops until packetDecode returns null, so several packets read in one
						// event are all handled in order.
						while ((packet = packetDecoder.packetDecode()) != null)
						{
							processPacket(packet);
						}
					}
				}
				catch (Exception exception)
				{
					// Read or decode errors are only printed; the port stays open.
					System.err.println(exception.toString());
				}
			}
			else if (event.isERR())
			{
				// A port error event closes the connection from this serial thread.
				disconnect();
			}
		}
	}

	/**
	 * Runs on the serial event thread for every decoded packet: logs it, refreshes the liveness
	 * deadline and dispatches by id. Display updates for system state and alignment are queued
	 * onto the event thread, while the satellites and heave labels are set here directly.
	 */
	public void processPacket(ANPacket packet)
	{
		long currentTime = System.currentTimeMillis();

		// Log packet
		if (logFileStream != null)
		{
			try
			{
				// The packet is re-encoded rather than logged as raw serial bytes, and written
				// before any parsing so a later parse error cannot lose it.
				logFileStream.write(ANPacketDecoder.packetEncode(packet));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (packet.id != 0x01) // Any packet other than packet 1 marks the device as connected
		{
			// Only the first packet after a silence sets deviceConnection, requests id 0x03 once
			// and shows Connected; later packets just push the deadline DEVICE_TIMEOUT ahead.
			if (!deviceConnection)
			{
				deviceConnection = true;

				// Request packet 3
				ANPacket requestPacket = new ANPacket(1, 1);
				requestPacket.data[0] = 0x03;
				transmitData(ANPacketDecoder.packetEncode(requestPacket));

				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						connectionIndicator.setState(2, 2,
									"Connected");
					}
				});
			}
			// Example: a packet at 5000 ms sets the deadline to 6000; the first timer tick after
			// 6000 with nothing newer marks the device lost, so silence is noticed one to two
			// seconds after the last packet.
			deviceConnectionTimeout = currentTime + DEVICE_TIMEOUT;
		}

		switch (packet.id)
		{
			case 0x14: // System state packet
				anPacket20 = new ANPacket20(packet);

				// Throttle: a refresh is queued only when the deadline has passed, and the
				// runnable reads anPacket20 when it runs, so it may show a newer packet than the
				// one that triggered it.
				if (systemStatePacketTimeout < System.currentTimeMillis())
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// Update health indicator
							updateSystemHealthIndicator();

							// Update GNSS fix status
							updateGnssFixIndicator();

							// Update GUI
							textHeading.setText(String.format("%05.1f \u00B0", anPacket20.orientation[2] * 180.0f / Math.PI));
							if (anPacket20.status.insFilterInitialised)
							{
								// Course over ground is atan2 of the second and first velocity
								// components moved into 0..2π: velocity (0, −1) gives −π/2,
								// corrected to 3π/2 and shown as 270.0 °. COG and SOG keep their
								// last values while the INS filter is not initialised.
								textCOG.setText(String.format("%05.1f \u00B0", headingCorrect(Math.atan2(anPacket20.velocity[1], anPacket20.velocity[0])) * 180.0 / Math.PI));
								// Speed is the full three-component velocity magnitude converted
								// from m/s to knots by 1.94384: (3, 4, 0) m/s gives 5 m/s, shown
								// as 009.7 kts.
								textSOG.setText(String.format(
								"%05.1f kts",
								Math.sqrt(anPacket20.velocity[0] * anPacket20.velocity[0] + anPacket20.velocity[1] * anPacket20.velocity[1] + anPacket20.velocity[2] * anPacket20.velocity[2]) * 1.94384));
							}

							// Yaw rate in rad/s times 10800/π gives degrees per minute, 180/π
							// times 60; this call adds the sample and returns the 60-sample
							// average, so a steady 0.01 rad/s shows +034.4 °/m.
							textROT.setText(String.format("%+06.1f \u00B0/m", rotAverage.addValueGetAverage(anPacket20.angularVelocity[2]) * 10800.0 / Math.PI));
							// Roll is shown in degrees plus the vertical rise at half the beam,
							// 0.5 × beam × tan(roll): beam 35 m and a 5° roll give 17.5 × 0.0875 =
							// 1.53 m, shown as +05.0 ° 1.53 m.
							textRoll.setText(String.format("%+05.1f \u00B0 %04.2f m", anPacket20.orientation[0] * 180.0f / Math.PI,
							Math.abs(0.5 * beam * Math.tan(anPacket20.orientation[0]))));
							// Positive roll shows in green, zero or negative roll in red.
							if (anPacket20.orientation[0] > 0.0f)
							{
								textRoll.setForeground(new Color(0, 105, 62));
							}
							else
							{
								textRoll.setForeground(Color.RED);
							}

							// Pitch direction letter is F for negative pitch and A for zero or
							// positive; the angle itself is shown unsigned.
							char pitchDirection = 'A';
							if (anPacket20.orientation[1] < 0.0f)
								pitchDirection = 'F';

							// Displacement is 0.5 × loa × tan(pitch): loa 250 m and pitch −1° give
							// F01.0 ° 2.18 m.
							textPitch.setText(String.format("%c%04.1f \u00B0 %04.2f m", pitchDirection, Math.abs(anPacket20.orientation[1]) * 180.0f / Math.PI,
							Math.abs(0.5 * loa * Math.tan(anPacket20.orientation[1]))));
							// Draft increase adds the roll and pitch displacements, e.g. 1.53 +
							// 2.18 shows 03.71 m.
							textDraftIncrease.setText(String.format(
							"%05.2f m",
							Math.abs(0.5 * beam * Math.tan(anPacket20.orientation[0])) + Math.abs(0.5 * loa * Math.tan(anPacket20.orientation[1]))));

							lblExternalHeading.setText(String.format("External Heading:%s", anPacket20.status.externalHeadingActive ? "Active" : "Inactive"));
						}
					});

					// The deadline is set when the refresh is queued, not when it runs.
					systemStatePacketTimeout = System.currentTimeMillis() + GUI_UPDATE_TIMEOUT;
				}
				else
				{
					// Skipped refreshes still feed the ROT average so it covers every packet.
					rotAverage.addValue(anPacket20.angularVelocity[2]);
				}

				break;

			case 0x1E: // GNSS satellites packet
				if (satellitesPacketTimeout < System.currentTimeMillis())
				{
					ANPacket30 anPacket30 = new ANPacket30(packet);

					// The total is the sum of the five constellation counts in the packet.
					lblSatellites.setText(String.format("Satellites: %d", anPacket30.gpsSatellites + anPacket30.glonassSatellites +
					anPacket30.beidouSatellites + anPacket30.galileoSatellites + anPacket30.sbasSatellites));

					satellitesPacketTimeout = System.currentTimeMillis() + GUI_UPDATE_TIMEOUT;
				}

				break;

			case 0x3A: // Heave packet
				if (heavePacketTimeout < System.currentTimeMillis())
				{
					ANPacket58 anPacket58 = new ANPacket58(packet);

					// Shows the first heave value with sign and two decimals, e.g. +0.35 m.
					textHeave.setText(String.format("%+05.2f m", anPacket58.heave[0]));

					heavePacketTimeout = System.currentTimeMillis() + GUI_UPDATE_TIMEOUT;
				}
				break;

			case 0xB9:
				anPacket185 = new ANPacket185(packet);
				// Euler angles derived from the read-back DCM; index 2 is the heading angle
				// compared with headingOffset.
				final double[] euler = anPacket185.dcmToEuler();

				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// If the device reports a zero heading angle while a non-fore orientation
						// is selected, the selected offset is reapplied non-permanently and sent,
						// keeping the device alignment in step with the combo; fore, index 0,
						// needs nothing because its offset is zero.
						if (euler[2] == 0.0 && comboBoxAntennaOrientation.getSelectedIndex() != 0)
						{
							anPacket185.permanent = false;
							euler[2] = headingOffset[comboBoxAntennaOrientation.getSelectedIndex()];
							anPacket185.eulerToDCM(euler);
							transmitData(ANPacketDecoder.packetEncode(anPacket185.toANPacket()));
						}

						// Prints the reported and selected heading angles in degrees to standard
						// output.
						System.out.println("Packet: " + euler[2] * 180.0 / Math.PI + " Program: " + headingOffset[comboBoxAntennaOrientation.getSelectedIndex()] * 180.0 / Math.PI);
					}
				});
				break;
		}
	}

	/**
	 * Moves an out-of-range angle into 0..2π by one full turn, e.g. −π/2 becomes 3π/2; atan2
	 * results lie in −π..π, so one adjustment is enough for them.
	 */
	private double headingCorrect(double heading)
	{
		if (heading < 0.0)
		{
			return heading + 2.0 * Math.PI;
		}
		if (heading > 2.0 * Math.PI)
		{
			return heading - 2.0 * Math.PI;
		}
		return heading;
	}

	/**
	 * Fetches the caster's sourcetable on its own thread and fills the mountpoint list. The host
	 * text and its DNS address are captured when the object is built on the event thread, and
	 * every Swing change goes through invokeAndWait.
	 */
	public class MountpointsRequester implements Runnable
	{
		final String host = textNtripHost.getText();

		final InetAddress ip;

		/**
		 * Both requesters connect to port 2101 whatever is typed in the host field.
		 */
		final int port = 2101;

		final Boolean autoconnect;

		public MountpointsRequester(Boolean autoconnect) throws UnknownHostException, Exception
		{
			ip = InetAddress.getByName(host);
			this.autoconnect = autoconnect;
		}

		public void run()
		{
			String reply = "";
			String line;
			try
			{
				// Separate local socket with 3 s connect and read timeouts; the Connection: close
				// header asks the caster to end the stream after the table so the read loop can
				// reach end of stream.
				Socket clientSocket = new Socket();

				clientSocket.setSoTimeout(3000);

				clientSocket.connect(new InetSocketAddress(ip, port), 3000);

				InputStream inputStream = clientSocket.getInputStream();

				OutputStream outputStream = new BufferedOutputStream(clientSocket.getOutputStream());

				line = "GET / HTTP/1.1\r\n";
				line += "Host: " + host + ":" + port + "\r\n";
				line += "Ntrip-Version: Ntrip/2.0\r\n";
				line += "User-Agent: NTRIP SpatialManager/2.0\r\n";
				line += "Accept: */* \r\n";
				line += "Connection: close\r\n";
				line += "\r\n";

				byte[] request = line.getBytes();

				// Send request
				outputStream.write(request, 0, request.length);
				// Force the data to write to the socket
				outputStream.flush();

				// Catch server response
				byte[] buffer = new byte[4096];
				int bytesReceived;
				// Reads until end of stream; a read timeout after some data has arrived lands in
				// the catch with reply non-empty, and parsing continues with what was received.
				// Only an empty reply aborts, with Server Timeout or Connection Error.
				while ((bytesReceived = inputStream.read(buffer, 0, 4096)) >= 0)
				{
					reply += new String(buffer, 0, bytesReceived);
				}

				clientSocket.close();
			}
			catch (SocketTimeoutException e1)
			{
				if (reply == "") // no answer was received
				{
					setStatus(9, 0, "Server\nTimeout");

					return;
				}
			}
			catch (IOException e)
			{
				if (reply == "")
				{
					setStatus(8, 0, "Connection\nError");

					return;
				}
			}

			ArrayList<DataStreamRecord> records = new ArrayList<DataStreamRecord>();

			line = "";
			String version = "";
			String status = "";
			String contentType = "";

			// Parses the collected reply line by line with an English locale.
			Scanner scanner = new Scanner(reply);
			scanner.useLocale(Locale.ENGLISH);

			// Retrieve caster version
			if (scanner.hasNextLine())
			{
				status = scanner.nextLine();
			}
			else
			{
				setStatus(8, 0, "Connection\nError");
				scanner.close();

				return;
			}
			// For an HTTP status this reads header lines until a blank one: each line gets a
			// newline appended, so an empty header line becomes a lone newline that matches the
			// whitespace-only pattern and stops the loop, while the initial empty string does not
			// match and lets it start. A non-HTTP status such as SOURCETABLE 200 OK skips the
			// headers, leaving version empty.
			while (status.contains("HTTP") && !Pattern.matches("^\\s+$", line))
			{
				if (line.contains("Ntrip-Version:")) // catch version
				{
					version = line;
				}
				else if (line.contains("Content-Type:")) // catch content
				// type
				{
					contentType = line;
				}

				line = scanner.nextLine() + "\n";
			}

			// Without an Ntrip-Version header only SOURCETABLE 200 OK counts as success; with
			// Ntrip/2.0 a 200 status also needs a gnss/sourcetable content type; a 401 in either
			// case gives Unauthorized and any other version gives Unsupported. Every failure
			// closes the scanner and returns before the list is touched.
			if (version == "") // Either NTRIP/1.0 or its an http reply
			{
				if (status.contains("SOURCETABLE 200 OK"))
				{
					setStatus(21, 2, "Retrieving\nSourcetable");
				}
				else if (status.contains("HTTP/1.0 401 Unauthorized") || status.contains("HTTP/1.1 401 Unauthorized"))
				{
					setStatus(3, 0, "Unauthorized");
					scanner.close();

					return;
				}
				else
				{
					setStatus(14, 0, "Invalid\nHost");
					scanner.close();

					return;
				}
			}
			else if (version.contains("Ntrip/2.0"))
			{
				if (status.contains("HTTP/1.0 200 OK") || status.contains("HTTP/1.1 200 OK"))
				{
					if (contentType.contains("gnss/sourcetable")) // Expecting
					// this
					{
						setStatus(21, 2, "Retrieving\nSourcetable");
					}
					else
					{
						setStatus(14, 0, "Invalid\nHost");
						scanner.close();

						return;
					}
				}
				else if (status.contains("HTTP/1.0 401 Unauthorized") || status.contains("HTTP/1.1 401 Unauthorized"))
				{
					setStatus(3, 0, "Unauthorized");
					scanner.close();

					return;
				}
				else
				{
					setStatus(14, 0, "Invalid\nHost");
					scanner.close();

					return;
				}
			}
			else
			{
				setStatus(6, 0, "Unsupported\nNTRIP\nversion");
				scanner.close();

				return;
			}

			// The old list is cleared only after the reply validates, so a failed request keeps
			// the previous mountpoints.
			clearCombobox();

			while (scanner.hasNextLine())
			{
				line = scanner.nextLine();

				// Only STR records describe streams; other lines are skipped, and a malformed STR
				// line is dropped when DataStreamRecord throws.
				if (!line.startsWith("STR;"))
					continue;

				DataStreamRecord record;
				try
				{
					record = new DataStreamRecord(line);

					records.add(record);
				}
				catch (Exception e)
				{
					continue;
				}
			}

			scanner.close();

			// Sorted in case-sensitive String order, so uppercase names come first, e.g. ZED
			// before abc.
			Collections.sort(records, new Comparator<DataStreamRecord>()
			{
				public int compare(DataStreamRecord arg0, DataStreamRecord arg1)
				{
					return arg0.mountpoint.compareTo(arg1.mountpoint);
				}
			});

			// Each record goes into datastreams and the combo; every addComboboxItem waits for the
			// event thread.
			for (DataStreamRecord r : records)
			{
				datastreams.put(r.mountpoint, r);
				addComboboxItem(r.mountpoint);
			}

			// Selection, optional auto-connect, re-enabling the combo and the final status follow,
			// each run on the event thread.
			comboboxDefault();

			updateState();

			setStatus(20, 2, "Mountpoints\nReceived");
		}

		/**
		 * invokeAndWait blocks this worker until the indicator has changed, so statuses appear in
		 * the order they are set.
		 */
		private void setStatus(final int state, final int colour, final String text)
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						ntripStatusIndicator.setState(state, colour, text);
					}
				});
			}
			catch (InvocationTargetException | InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		private void updateState()
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						comboNtripMountpoint.setEnabled(true);
					}
				});
			}
			catch (InvocationTargetException | InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		private void clearCombobox()
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						comboNtripMountpoint.removeAllItems();
					}
				});
			}
			catch (InvocationTargetException | InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		private void addComboboxItem(final String s)
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						comboNtripMountpoint.addItem(s);
					}
				});
			}
			catch (InvocationTargetException | InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * If the saved mountpoint is in datastreams it is selected, and with autoconnect Connect
		 * is clicked inside this event-thread task, which starts a GNSSRequester; otherwise the
		 * first item is selected when the list is not empty.
		 */
		private void comboboxDefault()
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						// Select mountpoint from settings and connect
						String s = preferences.get(PREFERENCE_NTRIP_MOUNTPOINT, "");
						if (s.equals("") || !datastreams.containsKey(s))
						{
							if (comboNtripMountpoint.getItemCount() > 0)
								comboNtripMountpoint.setSelectedIndex(0);
						}
						else
						{
							comboNtripMountpoint.setSelectedItem(s);

							if (autoconnect)
								btnNtripConnect.doClick();
						}
					}
				});
			}
			catch (InvocationTargetException | InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the selected mountpoint and forwards its correction bytes to the device until stopped.
	 * Host, username and password are captured from the fields when the object is built on the
	 * event thread; run connects and validates the reply, forwardGNSS relays data and reconnect
	 * retries after drops, all sharing clientSocket and its streams with the outer class.
	 */
	public class GNSSRequester implements Runnable
	{
		final String host = textNtripHost.getText();

		final InetAddress ip;

		final int port = 2101;

		final String username = textNtripUsername.getText();

		final String password = textNtripPassword.getText();

		final DataStreamRecord record;

		public GNSSRequester(DataStreamRecord record) throws UnknownHostException, Exception
		{
			ip = InetAddress.getByName(host);

			this.record = record;
		}

		public void run()
		{
			try
			{
				// Closes a socket left from an earlier stream before replacing the shared field.
				if (clientSocket != null)
				{
					clientSocket.close();
				}

				clientSocket = new Socket();

				// 5 s read timeout: a caster silent that long makes a read in forwardGNSS throw,
				// which is handled as a lost connection.
				clientSocket.setSoTimeout(5000);

				clientSocket.connect(new InetSocketAddress(ip, port), 5000);

				outputStream = new BufferedOutputStream(clientSocket.getOutputStream());

				inputStream = clientSocket.getInputStream();

				String authorisationHeader = "";
				// Authentication follows the record's flag: N sends no header; B, or a zero char,
				// sends Basic with base64 of username:password, e.g. u and p give u:p, encoded
				// dTpw; D reports Unsupported Authentication and closes the socket; any other
				// value reports a warning, closes and returns.
				if (record.authentication == 'N') // None
				{
					authorisationHeader = "";
				}
				else if (record.authentication == 'B' || record.authentication == 0) // Basic
				{
					String base64String = DatatypeConverter.printBase64Binary((username + ":" + password).getBytes());

					authorisationHeader = "Authorization: Basic " + base64String;
				}
				else if (record.authentication == 'D') // Digest is not supported
				{
					setStatus(11, 1,
								"Unsupported\nAuthentication");
					clientSocket.close();
				}
				else // Unknown
				{
					setStatus(10, 1, "Authentication\nWarning");
					clientSocket.close();
					return;
				}

				// Build NMEA string
				String NMEAGGAString = "";
				// A GGA sentence is built only for records whose nmea field is 1, from the current
				// UTC time and anPacket20's position.
				if (record.nmea == 1)
				{
					Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

					String time = String.format(Locale.ENGLISH, "%02d%02d%02d.%03d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
								calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));

					double latitudeDecimalDegrees = anPacket20.position[0] * 180.0 / Math.PI;
					char latitudeCharacter = latitudeDecimalDegrees < 0.0 ? 'S' : 'N';
					// Degrees and decimal minutes: latitude −37.5° gives S and 37 followed by
					// 30.0000000 minutes, i.e. 3730.0000000; the hemisphere letter carries the
					// sign, so the numbers use absolute values.
					String latitude = String.format(Locale.ENGLISH, "%02d%010.7f", Math.abs((int) latitudeDecimalDegrees),
								Math.abs(latitudeDecimalDegrees - (int) latitudeDecimalDegrees) * 60.0);

					double longitudeDecimalDegrees = anPacket20.position[1] * 180.0 / Math.PI;
					char longitudeCharacter = longitudeDecimalDegrees < 0.0 ? 'W' : 'E';
					// Longitude uses three degree digits: 144.25° gives E and 14415.0000000.
					String longitude = String.format(Locale.ENGLISH, "%03d%010.7f", Math.abs((int) longitudeDecimalDegrees),
								Math.abs(longitudeDecimalDegrees - (int) longitudeDecimalDegrees) * 60.0);

					// Quality 1, 10 satellites and HDOP 2.0 are fixed; the third position element
					// fills both the altitude and the geoid height fields, formatted with at most
					// two decimals.
					int quality = 1;
					int numberSatellites = 10; // hard coded
					double horizontalDilution = 2.0; // 0.7-99.9
					double altitude = anPacket20.position[2];
					double height = altitude;

					DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
					DecimalFormat df = new DecimalFormat("#.##", decimalFormatSymbols);

					String checkSumData = "GPGGA," + time + "," + latitude + "," + latitudeCharacter + "," + longitude + "," + longitudeCharacter + "," + quality
								+ "," + numberSatellites + "," + horizontalDilution + "," + df.format(altitude) + ",M," + df.format(height) + ",M,,";

					// Calculate checksum
					int checksum = 0;
					// The NMEA checksum is the XOR of every character between $ and *, written as
					// two uppercase hex digits.
					for (char c : checkSumData.toCharArray())
						checksum = checksum ^ c;

					NMEAGGAString = "$" + checkSumData + "*" + String.format("%02X", checksum);
				}

				// Request for the mountpoint, with the GGA sentence both as an Ntrip-GGA header
				// and after the blank line; without a GGA only a bare CRLF follows the headers.
				// These exact bytes, GGA time included, are resent by reconnect.
				String line = "GET /" + record.mountpoint + " HTTP/1.1\r\n";
				line += "Host: " + host + ":" + port + "\r\n";
				line += "Ntrip-Version: Ntrip/2.0\r\n";
				line += "User-Agent: NTRIP SpatialManager/2.0\r\n";
				line += "Accept: */*\r\n";
				line += (authorisationHeader.equals("") ? "" : authorisationHeader + "\r\n") + (NMEAGGAString.equals("") ? "" : "Ntrip-GGA: " + NMEAGGAString
							+ "\r\n");
				line += "Connection: close\r\n";
				line += "\r\n";
				line += NMEAGGAString + "\r\n";

				byte[] request = line.getBytes();

				// Send request
				outputStream.write(request, 0, request.length);
				// Force the data to write to the socket
				outputStream.flush();

				line = "";

				// Retrieve caster version
				String version = "";
				String status = "";
				String contentType = "";
				String transferEncoding = "";

				line = "";
				// The status line and headers are read one byte at a time from the raw stream, so
				// no stream data is consumed into a buffer before forwardGNSS starts reading.
				// Lines keep their trailing carriage return; the loop stops at the blank line,
				// whose lone carriage return matches the whitespace pattern, or at an empty line
				// at end of stream, and a non-HTTP status such as ICY 200 OK reads no headers.
				int tmp = inputStream.read();
				while (tmp != -1 && tmp != '\n')
				{
					line += (char) tmp;

					tmp = inputStream.read();
				}

				status = line;
				while (status.contains("HTTP") && !Pattern.matches("^\\s+$", line) && !line.equals(""))
				{
					line = "";

					tmp = inputStream.read();
					while (tmp != -1 && tmp != '\n')
					{
						line += (char) tmp;

						tmp = inputStream.read();
					}

					if (line.contains("Ntrip-Version:")) // catch version
					{
						version = line;
					}
					else if (line.contains("Content-Type:")) // catch
					// content
					// type
					{
						contentType = line;
					}
					else if (line.contains("Transfer-Encoding:")) // catch
					// transfer
					// encoding
					{
						transferEncoding = line;
					}
				}

				// checkStatus reports the outcome and closes the socket on rejection.
				if (!checkStatus(status, version, contentType))
				{
					return;
				}

				updateStateConnected();

				// Settings are saved only after a validated reply, so the next start auto-connects
				// to a stream that worked.
				setPreferences();

				// Chunked decoding is chosen from the first connect's Transfer-Encoding header and
				// kept for later reconnects.
				forwardGNSS(request, transferEncoding.contains("chunked"));
			}
			catch (SocketTimeoutException e1)
			{
				// A connect or read timeout before streaming begins resets the NTRIP controls;
				// other socket errors do the same with Connection Error.
				setStatus(9, 0, "Server\nTimeout");
				updateStateDisconnected();
			}
			catch (IOException e)
			{
				setStatus(8, 0, "Connection\nError");
				updateStateDisconnected();
			}
		}

		/**
		 * Relays the stream to the device in chunks of up to 255 bytes, each wrapped in an
		 * ANPacket and sent through transmitData. End of stream or an IOException while
		 * stayConnected is true triggers reconnect, after which the outer loop resumes on the new
		 * stream; an IOException once the flag is cleared, as after Disconnect closes the socket,
		 * reports Disconnected.
		 */
		@SuppressWarnings("deprecation")
		private void forwardGNSS(byte[] request, boolean usesChunkedEncoding)
		{
			while (stayConnected)
			{
				try
				{
					ANPacket anPacket = new ANPacket(255, 55);

					// The current inputStream, which may be new after reconnect, is wrapped on
					// each pass of the outer loop.
					if (usesChunkedEncoding)
						inputStream = new ChunkedInputStream(inputStream);

					int bytesReceived;
					while (!Thread.currentThread().isInterrupted() && (bytesReceived = inputStream.read(anPacket.data, 0, 255)) > 0)
					{
						// The packet length is set to the bytes actually read, so a 100-byte read
						// sends a 100-byte payload.
						anPacket.length = bytesReceived;
						transmitData(ANPacketDecoder.packetEncode(anPacket));
					}

					if (!Thread.currentThread().isInterrupted() && stayConnected)
					{
						setStatus(7, 0, "Connection\nLost");

						reconnect(request);
					}
				}
				catch (IOException e2)
				{
					if (stayConnected)
					{
						setStatus(7, 0, "Connection\nLost");

						reconnect(request);
					}
					else
					{
						setStatus(0, 0, "Disconnected");
						updateStateDisconnected();
					}
				}
			}
		}

		/**
		 * Retries every 3 seconds with a fresh socket and 3 s timeouts, resending the original
		 * request, until checkStatus accepts a reply, stayConnected is cleared or the sleep is
		 * interrupted. Connection errors are swallowed so the loop continues, and the status shows
		 * the attempt number, e.g. Reconnecting #2 after one failure.
		 */
		private void reconnect(byte[] request)
		{
			int reconnectTimer = 3000;
			boolean reconnected = false;
			int attempt = 1;
			while (!reconnected && stayConnected)
			{
				try
				{
					setStatus(5, 1, "Reconnecting #" + attempt);

					if (clientSocket != null)
						clientSocket.close();

					clientSocket = new Socket();

					clientSocket.setSoTimeout(3000);

					clientSocket.connect(new InetSocketAddress(ip, port), 3000);

					outputStream = new BufferedOutputStream(clientSocket.getOutputStream());

					inputStream = clientSocket.getInputStream();

					// Send request
					outputStream.write(request, 0, request.length);
					// Force the data to write to the socket
					outputStream.flush();

					// Retrieve caster version
					String version = "";
					String status = "";
					String contentType = "";

					String line = "";
					int tmp = inputStream.read();
					while (tmp != -1 && tmp != '\n')
					{
						line += (char) tmp;

						tmp = inputStream.read();
					}

					status = line;
					// Same header reading as in run, without tracking Transfer-Encoding.
					while (status.contains("HTTP") && !Pattern.matches("^\\s+$", line) && !line.equals(""))
					{
						line = "";

						tmp = inputStream.read();
						while (tmp != -1 && tmp != '\n')
						{
							line += (char) tmp;

							tmp = inputStream.read();
						}

						if (line.contains("Ntrip-Version:")) // catch version
						{
							version = line;
						}
						else if (line.contains("Content-Type:")) // catch
						// content
						// type
						{
							contentType = line;
						}
					}

					reconnected = checkStatus(status, version, contentType);

					if (reconnected)
						setStatus(1, 2, "Connected");
				}
				catch (IOException e)
				{
				}

				if (!reconnected)
				{
					attempt++;

					try
					{
						Thread.sleep(reconnectTimer);
					}
					catch (InterruptedException e1)
					{
						return;
					}
				}
			}
		}

		/**
		 * Decides from the status line, Ntrip-Version and Content-Type whether the caster is
		 * sending data. Without a version header ICY 200 OK is success, and SOURCETABLE 200 OK
		 * means the mountpoint was not found and the table came back instead. With Ntrip/2.0 a 200
		 * status needs gnss/data, and gnss/sourcetable again means invalid mountpoint; 401 gives
		 * Unauthorized, other versions Unsupported, and every rejection closes the socket and
		 * returns false.
		 */
		private boolean checkStatus(String status, String version, String contentType)
		{
			try
			{
				if (version == "") // Either NTRIP/1.0 or its an http reply
				{
					if (status.contains("ICY 200 OK")) // NTRIP/1.0
					{
						setStatus(1, 2, "Connected");
					}
					else if (status.contains("SOURCETABLE 200 OK"))
					{
						setStatus(2, 0, "Invalid\nMountpoint");
						clientSocket.close();
						return false;
					}
					else if (status.contains("HTTP/1.0 401 Unauthorized") || status.contains("HTTP/1.1 401 Unauthorized"))
					{
						setStatus(3, 0, "Unauthorized");
						clientSocket.close();
						return false;
					}
					else
					{
						setStatus(4, 0, "Unknown\nError");
						clientSocket.close();
						return false;
					}
				}
				else if (version.contains("Ntrip/2.0")) // NTRIP/2.0
				{
					if (status.contains("HTTP/1.0 200 OK") || status.contains("HTTP/1.1 200 OK"))
					{
						if (contentType.contains("gnss/data")) // Expecting
						{
							// this
							setStatus(1, 2, "Connected");
						}
						else if (contentType.contains("gnss/sourcetable"))
						{
							setStatus(2, 0, "Invalid\nMountpoint");
							clientSocket.close();
							return false;
						}
						else
						{
							setStatus(4, 0, "Unknown\nError");
							clientSocket.close();
							return false;
						}
					}
					else if (status.contains("HTTP/1.0 401 Unauthorized") || status.contains("HTTP/1.1 401 Unauthorized"))
					{
						setStatus(3, 0, "Unauthorized");
						clientSocket.close();
						return false;
					}
					else
					{
						setStatus(4, 0, "Unknown\nError");
						clientSocket.close();
						return false;
					}
				}
				else
				{
					setStatus(6, 0, "Unsupported\nNTRIP\nversion");
					clientSocket.close();
					return false;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return true;
		}

		/**
		 * Sends the request without credentials, reads the Digest challenge from the reply headers
		 * and builds a Digest header with HA1 = MD5(username:realm:password), HA2 =
		 * MD5(GET:/mountpoint) and response = MD5(HA1:nonce:HA2). Each header line fills at most
		 * one field, tested in the order realm, qop, nonce, opaque; an empty string is returned
		 * when the socket fails.
		 */
		public String getDigestAccessAuthorisation()
		{
			String authorisationHeader = "";

			try
			{
				Socket clientSocket = new Socket();

				clientSocket.setSoTimeout(5000);

				clientSocket.connect(new InetSocketAddress(ip, port), 5000);

				BufferedOutputStream outputStream = new BufferedOutputStream(clientSocket.getOutputStream());

				BufferedInputStream inputStream = new BufferedInputStream(clientSocket.getInputStream());

				String line = "GET /" + record.mountpoint + " HTTP/1.1\r\n";
				line += "Host: " + host + ":" + port + "\r\n";
				line += "Ntrip-Version: Ntrip/2.0\r\n";
				line += "User-Agent: NTRIP SpatialManager/2.0\r\n";
				line += "Accept: */*\r\n";
				line += "Connection: close\r\n";
				line += "\r\n";

				byte[] request = line.getBytes();

				// Send request
				outputStream.write(request, 0, request.length);
				// Force the data to write to the socket
				outputStream.flush();

				String status;
				String realm;
				String qop;
				String nonce;
				String opaque;
				status = realm = qop = nonce = opaque = "";

				line = "";
				int tmp = inputStream.read();
				while (tmp != -1 && tmp != '\n')
				{
					line += (char) tmp;

					tmp = inputStream.read();
				}

				status = line;
				while (status.contains("HTTP") && !Pattern.matches("^\\s+$", line))
				{
					line = "";

					tmp = inputStream.read();
					while (tmp != -1 && tmp != '\n')
					{
						line += (char) tmp;

						tmp = inputStream.read();
					}

					if (line.contains("Digest realm=")) // catch realm
					{
						Matcher m = Pattern.compile("realm=\"(.*)\"").matcher(line);
						if (m.find())
						{
							realm = m.group(1);
						}
					}
					else if (line.contains("qop=")) // catch qop
					{
						Matcher m = Pattern.compile("qop=\"(.*)\"").matcher(line);
						if (m.find())
						{
							qop = m.group(1);
						}
					}
					else if (line.contains("nonce=")) // catch nonce
					{
						Matcher m = Pattern.compile("nonce=\"(.*)\"").matcher(line);
						if (m.find())
						{
							nonce = m.group(1);
						}
					}
					else if (line.contains("opaque=")) // catch opaque
					{
						Matcher m = Pattern.compile("opaque=\"(.*)\"").matcher(line);
						if (m.find())
						{
							opaque = m.group(1);
						}
					}
				}

				String ha1 = MD5.getMD5(username + ":" + realm + ":" + password);
				String ha2 = MD5.getMD5("GET:/" + record.mountpoint);
				String response = MD5.getMD5(ha1 + ":" + nonce + ":" + ha2);

				// Fields are separated by a comma and newline; nc and cnonce are fixed values and
				// qop is always sent as auth.
				authorisationHeader = "Digest username=" + username + ",\n";
				authorisationHeader += "realm=\"" + realm + "\",\n";
				authorisationHeader += "nonce=\"" + nonce + "\",\n";
				authorisationHeader += "uri=\"/" + record.mountpoint + "\",\n";
				authorisationHeader += "qop=auth,\n";
				authorisationHeader += "nc=00000001,\n";
				authorisationHeader += "cnonce=\"0a4f113b\",\n";
				authorisationHeader += "response=\"" + response + "\",\n";
				authorisationHeader += "opaque=\"" + opaque + "\"\n";

				clientSocket.close();

				return authorisationHeader;
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return authorisationHeader;
		}

		/**
		 * Blocks until the indicator changes on the event thread, keeping statuses in order.
		 */
		private void setStatus(final int index, final int colour, final String status)
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						ntripStatusIndicator.setState(index, colour, status);
					}
				});
			}
			catch (InvocationTargetException | InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * stayConnected and the controls change together on the event thread, matching the locking
		 * done by the Connect handler.
		 */
		private void updateStateConnected()
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						stayConnected = true;
						btnNtripConnect.setText("Disconnect");
						comboNtripMountpoint.setEnabled(false);
						textNtripHost.setEnabled(false);
						textNtripUsername.setEnabled(false);
						textNtripPassword.setEnabled(false);
					}
				});
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Clears stayConnected and unlocks the NTRIP inputs so another Connect can start.
		 */
		private void updateStateDisconnected()
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						stayConnected = false;
						btnNtripConnect.setText("Connect");
						comboNtripMountpoint.setEnabled(true);
						textNtripHost.setEnabled(true);
						textNtripUsername.setEnabled(true);
						textNtripPassword.setEnabled(true);
					}
				});
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Persists mountpoint, host, username and password and flushes at once; the startup check
		 * needs the last three non-empty to auto-connect.
		 */
		private void setPreferences()
		{
			try
			{
				preferences.put(PREFERENCE_NTRIP_MOUNTPOINT, (String) comboNtripMountpoint.getSelectedItem());
				preferences.put(PREFERENCE_NTRIP_HOST, textNtripHost.getText());
				preferences.put(PREFERENCE_NTRIP_USERNAME, textNtripUsername.getText());
				preferences.put(PREFERENCE_NTRIP_PASSWORD, textNtripPassword.getText());

				preferences.flush();
			}
			catch (BackingStoreException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * One semicolon-separated STR line of a sourcetable, parsed field by field in sourcetable
	 * order.
	 */
	public class DataStreamRecord
	{
		public String type; // Record type, either STR, CAS, or NET
		public String mountpoint; // Mount point - unique identifier of the
															// data stream
		public String identifier; // Source-table category ID
		public String format; // Data stream format
		public String formatDetails; // Format details
		public int carrier; // Carrier phase information data stream format
		public String navSystem; // Navigation system ID
		public String network; // Network ID
		public String country; // Country code
		public double latitude; // Latitude in degrees
		public double longitude; // Longitude in degrees
		public int nmea; // GGA request off 0 , GGA request on 1
		public int solution; // 0 single base, 1 network solution
		public String generator; // Generator system ID
		public String compression; // Compression description
		public char authentication; // Authentication required: N None, B Basic,
														// D Digest
		public char fee; // Fee required: Y Yes, N No
		public int bitrate; // Bitrate of the data stream
		public String misc; // Additional attributes

		public DataStreamRecord(String recordString) throws Exception
		{
			// English locale makes latitude and longitude parse with a dot decimal, e.g. 48.13; a
			// missing field or a non-numeric value where a number is expected throws, and the
			// caller skips the line.
			Scanner scanner = new Scanner(recordString);
			scanner.useDelimiter(";");
			scanner.useLocale(Locale.ENGLISH);

			type = scanner.next();
			mountpoint = scanner.next();
			identifier = scanner.next();
			format = scanner.next();
			formatDetails = scanner.next();
			carrier = scanner.nextInt();
			navSystem = scanner.next();
			network = scanner.next();
			country = scanner.next();
			latitude = scanner.nextDouble();
			longitude = scanner.nextDouble();
			nmea = scanner.nextInt();
			solution = scanner.nextInt();
			generator = scanner.next();
			compression = scanner.next();
			// Only the first character of the authentication and fee fields is kept.
			authentication = scanner.next().charAt(0);
			fee = scanner.next().charAt(0);
			// A non-numeric bitrate is consumed and bitrate stays 0; misc keeps only the next
			// field, so anything after a further semicolon is ignored.
			if (scanner.hasNextInt())
			{
				bitrate = scanner.nextInt();
			}
			else
			{
				scanner.next();
			}
			if (scanner.hasNext())
			{
				misc = scanner.next();
			}

			scanner.close();
		}

		/**
		 * Prints every field on its own line to standard output.
		 */
		public void consoleOutput()
		{
			System.out.println("type = " + type + "\n"
								+ "mountpoint = " + mountpoint + "\n"
								+ "identifier = " + identifier + "\n"
								+ "format = " + format + "\n"
								+ "formatDetails = " + formatDetails + "\n"
								+ "carrier = " + carrier + "\n"
								+ "navSystem = " + navSystem + "\n"
								+ "network = " + network + "\n"
								+ "country = " + country + "\n"
								+ "latitude = " + latitude + "\n"
								+ "longitude = " + longitude + "\n"
								+ "nmea = " + nmea + "\n"
								+ "solution = " + solution + "\n"
								+ "generator = " + generator + "\n"
								+ "compression = " + compression + "\n"
								+ "authentication = " + authentication + "\n"
								+ "fee = " + fee + "\n"
								+ "bitrate = " + bitrate + "\n"
								+ "misc = " + misc + "\n");
		}

		@Override
		public String toString()
		{
			// Returns the mountpoint so a record displays as its name.
			return mountpoint;
		}
	}

	/**
	 * Hex MD5 used by the Digest header builder.
	 */
	public static class MD5
	{
		public static String getMD5(String input)
		{
			String hash = "";

			try
			{
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] messageDigest = md.digest(input.getBytes());
				// The digest is read as a positive number and written in lowercase hex; leading
				// zero bytes vanish, so a digest starting 0x0a gives 31 digits and zeros are
				// prepended to reach 32. The input uses the platform default charset, and if MD5
				// is unavailable the result is empty.
				BigInteger number = new BigInteger(1, messageDigest);
				hash = number.toString(16);

				// Zero pad to the full 32 characters
				while (hash.length() < 32)
					hash = "0" + hash;
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}

			return hash;
		}
	}
}
