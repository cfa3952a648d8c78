/*
 * Runs a Swing window with three jobs: connecting to a device over the network and logging
 * everything it sends, showing live readings from remote track packets, and converting a saved log
 * into text and CSV files. The Connect button opens a log file first and then a NetworkConnection
 * whose thread calls back into processPacket, updateStatusMessage and connectionClosed.
 * processPacket appends each packet to the log, marks the device as connected and pushes a
 * deadline forward. A one-second Swing timer clears the connected state once that deadline passes.
 * disconnect closes the log and puts its path into the converter's path field, and the Convert
 * button decodes that file on a worker thread.
 */
package com.nordania.subsonusTools;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket11;
import com.nordania.anPackets.ANPacket12;
import com.nordania.anPackets.ANPacket181;
import com.nordania.anPackets.ANPacket184;
import com.nordania.anPackets.ANPacket185;
import com.nordania.anPackets.ANPacket186;
import com.nordania.anPackets.ANPacket187;
import com.nordania.anPackets.ANPacket192;
import com.nordania.anPackets.ANPacket193;
import com.nordania.anPackets.ANPacket195;
import com.nordania.anPackets.ANPacket196;
import com.nordania.anPackets.ANPacket197;
import com.nordania.anPackets.ANPacket198;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket200;
import com.nordania.anPackets.ANPacket23;
import com.nordania.anPackets.ANPacket24;
import com.nordania.anPackets.ANPacket25;
import com.nordania.anPackets.ANPacket28;
import com.nordania.anPackets.ANPacket29;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacket76;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;
import com.nordania.ppspManager.StatusIndicator;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class Main implements NetworkConnection.NetworkEvents{
	
	/**
	 * processPacket moves deviceConnectionTimeout to the packet's arrival time plus this value.
	 * The timer only checks it once a second, so "No Connection" appears between one and two
	 * seconds after the last packet.
	 */
	protected static final int DEVICE_TIMEOUT = 1000; // Milliseconds
	/**
	 * When false, packets with id 76 are still parsed during conversion, but no Subsonus.csv is
	 * written.
	 */
	protected static final Boolean DECODE_SUBSONUS_PACKET = false;
	private JFrame frame;
	private JTextField textFilePath;
	private JComboBox comboAddress;
	private JButton btnConnect;
	private StatusIndicator connectionIndicator;
	private JLabel lblTimeValue;
	private JLabel lblRangeValue;
	private JLabel lblAzimuthValue;
	private JLabel lblElevationValue;
	/**
	 * The raw value from the previous remote track packet. It starts at 0, so the first packet
	 * displays its own timestamp as the difference.
	 */
	private long lastTimestamp = 0;
	
	/**
	 * Non-null exactly while connected. The Connect button uses this to choose between connecting
	 * and disconnecting, and transmitData drops data while it is null.
	 */
	private NetworkConnection networkConnection = null;
	/**
	 * Opened by the Connect handler and closed by disconnect. It stays null when the log could not
	 * be opened, and processPacket then skips logging.
	 */
	protected BufferedOutputStream logFileStream = null;
	/**
	 * Shared by the Connect handler, which sets the new log's path, the Browse handler, which sets
	 * the chosen file, and disconnect, which copies it into the converter's path field.
	 */
	protected String logFilename = null;
	
	/**
	 * Set by processPacket on the first packet whose id is not 1, and cleared by the timer and by
	 * disconnect. While it is false, the next such packet sends the request packet again and turns
	 * the indicator back to connected.
	 */
	protected Boolean deviceConnection = false;
	/**
	 * An absolute time in milliseconds since the epoch; 0 makes the first timer tick report no
	 * connection.
	 */
	private long deviceConnectionTimeout = 0;

	private JFrame browse_frame = null;
	
	private JFrame aboutDialog = null;

	/**
	 * Created after initialize returns. The Discovery menu item only reads it when clicked, so the
	 * field is set before any use.
	 */
	protected DiscoveryDisplay discoveryDisplay;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built on the Swing event thread, as Swing components require.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Main window = new Main();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public Main() {
		initialize();
		// Gets this window so it can refer back to it.
		discoveryDisplay = new DiscoveryDisplay(this);
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// The look and feel is set before any component is created, so every component built below
		// picks it up.
		try{
			// Make us look like a native application
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e){
			// Keep the default look and feel
		}
		
		frame = new JFrame();
		frame.setBounds(100, 100, 595, 491);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
		// The single column takes all extra width.
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		// The connection row keeps its preferred height, while the data and converter rows share
		// any extra height equally.
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, 1.0, Double.MIN_VALUE};
		frame.setTitle("Subsonus Tools");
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
		gbl_panelConnection.columnWidths = new int[]{0, 0, 0, 0, 0};
		gbl_panelConnection.rowHeights = new int[]{0, 0, 0};
		gbl_panelConnection.columnWeights = new double[]{1.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		gbl_panelConnection.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		panelConnection.setLayout(gbl_panelConnection);
		
		connectionIndicator = new StatusIndicator();		// Status light
		GridBagConstraints gbc_panel_3 = new GridBagConstraints();
		gbc_panel_3.gridheight = 2;
		gbc_panel_3.insets = new Insets(5, 5, 5, 5);
		gbc_panel_3.fill = GridBagConstraints.BOTH;
		gbc_panel_3.gridx = 1;
		gbc_panel_3.gridy = 0;
		panelConnection.add(connectionIndicator, gbc_panel_3);
		// This is the same state the timer sets on timeout, so the window starts out showing no
		// connection.
		connectionIndicator.setState(1, 0, "No\nConnection");
		
		comboAddress = new JComboBox();
		comboAddress.setEditable(true);
		// The list is editable, so any host name or IP address can be typed in as well as picked.
		comboAddress.setModel(new DefaultComboBoxModel(new String[] {"an-subsonus-1.local", "an-subsonus-2.local", "an-subsonus-3.local", "an-subsonus-4.local"}));
		GridBagConstraints gbc_comboAddress = new GridBagConstraints();
		gbc_comboAddress.insets = new Insets(5, 5, 5, 5);
		gbc_comboAddress.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboAddress.gridx = 2;
		gbc_comboAddress.gridy = 0;
		panelConnection.add(comboAddress, gbc_comboAddress);
		
		btnConnect = new JButton("Connect");		// Connect button
		
		btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button toggles: with no connection it connects, and otherwise it calls
				// disconnect.
				if(networkConnection == null){
					try {
						// Name resolution happens before the log is opened. An unknown host
						// therefore leaves no log file and no connection, and the button keeps its
						// "Connect" text.
						InetAddress address = InetAddress.getByName((String) comboAddress.getSelectedItem());
						
						// Generate log filename
						DateFormat df = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
						logFilename = "SubsonusLog_" + df.format(new Date()) + ".anpp";
						
						try{
							// Open the log file next to the jar
							String jarPath = URLDecoder.decode(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath(), "UTF-8");
							// Cuts the path at its last slash to keep the directory. For example,
							// "/opt/tools/app.jar" becomes "/opt/tools", and the log becomes
							// "/opt/tools/SubsonusLog_yy-MM-dd_HH-mm-ss.anpp".
							jarPath = jarPath.substring(0,jarPath.lastIndexOf("/"));
							logFilename = jarPath + "/" + logFilename;
							// If any step here fails, logFilename keeps the bare name,
							// logFileStream stays null, and the connection still goes ahead
							// without logging.
							logFileStream = new BufferedOutputStream(new FileOutputStream(logFilename));
						}
						catch(Exception exception) {
							exception.printStackTrace();
						}
						
						// Start the network connection once the log is open, so the first packets are logged
						networkConnection = new NetworkConnection(address, 16718, false, Main.this);
						
						// Send request packet
						ANPacket packet = new ANPacket(1, 1);
						// processPacket sends the same request again when the first packet with an
						// id other than 1 arrives.
						packet.data[0] = 3;
						transmitData(ANPacketDecoder.packetEncode(packet));

						// The button text and the disabled address list are set back by
						// disconnect.
						btnConnect.setText("Disconnect");
						comboAddress.setEnabled(false);
						
					} catch (UnknownHostException e1) {
					} catch (IOException e1) {
					}
				}
				else{
					// This runs on the Swing thread, so connectionClosed stops the connection
					// directly instead of deferring.
					disconnect();
				}
			}
		});
		GridBagConstraints gbc_btnConnect = new GridBagConstraints();
		gbc_btnConnect.insets = new Insets(5, 5, 5, 5);
		gbc_btnConnect.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnConnect.gridx = 2;
		gbc_btnConnect.gridy = 1;
		panelConnection.add(btnConnect, gbc_btnConnect);
		
		JPanel panelData = new JPanel();
		panelData.setBorder(new TitledBorder(null, "Data", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panelData = new GridBagConstraints();
		gbc_panelData.insets = new Insets(5, 5, 5, 5);
		gbc_panelData.fill = GridBagConstraints.BOTH;
		gbc_panelData.gridx = 0;
		gbc_panelData.gridy = 1;
		frame.getContentPane().add(panelData, gbc_panelData);
		GridBagLayout gbl_panelData = new GridBagLayout();
		gbl_panelData.columnWidths = new int[]{0, 0, 0, 0};
		gbl_panelData.rowHeights = new int[]{0, 0, 0, 0, 0};
		gbl_panelData.columnWeights = new double[]{1.0, 1.0, 1.0, Double.MIN_VALUE};
		gbl_panelData.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		panelData.setLayout(gbl_panelData);
		
		JLabel lblLastUpdate = new JLabel("Last Update:");
		GridBagConstraints gbc_lblLastUpdate = new GridBagConstraints();
		gbc_lblLastUpdate.anchor = GridBagConstraints.EAST;
		gbc_lblLastUpdate.insets = new Insets(5, 5, 5, 5);
		gbc_lblLastUpdate.gridx = 0;
		gbc_lblLastUpdate.gridy = 0;
		panelData.add(lblLastUpdate, gbc_lblLastUpdate);
		
		lblTimeValue = new JLabel("0");
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.insets = new Insets(5, 5, 5, 5);
		gbc_label.gridx = 1;
		gbc_label.gridy = 0;
		panelData.add(lblTimeValue, gbc_label);
		
		JLabel lblSeconds = new JLabel("seconds");
		GridBagConstraints gbc_lblSeconds = new GridBagConstraints();
		gbc_lblSeconds.anchor = GridBagConstraints.WEST;
		gbc_lblSeconds.insets = new Insets(5, 5, 5, 5);
		gbc_lblSeconds.gridx = 2;
		gbc_lblSeconds.gridy = 0;
		panelData.add(lblSeconds, gbc_lblSeconds);
		
		JLabel lblRange = new JLabel("Range:");
		GridBagConstraints gbc_lblRange = new GridBagConstraints();
		gbc_lblRange.anchor = GridBagConstraints.EAST;
		gbc_lblRange.insets = new Insets(5, 5, 5, 5);
		gbc_lblRange.gridx = 0;
		gbc_lblRange.gridy = 1;
		panelData.add(lblRange, gbc_lblRange);
		
		lblRangeValue = new JLabel("0");
		GridBagConstraints gbc_label_1 = new GridBagConstraints();
		gbc_label_1.insets = new Insets(5, 5, 5, 5);
		gbc_label_1.gridx = 1;
		gbc_label_1.gridy = 1;
		panelData.add(lblRangeValue, gbc_label_1);
		
		JLabel lblMetres = new JLabel("metres");
		GridBagConstraints gbc_lblMetres = new GridBagConstraints();
		gbc_lblMetres.anchor = GridBagConstraints.WEST;
		gbc_lblMetres.insets = new Insets(5, 5, 5, 5);
		gbc_lblMetres.gridx = 2;
		gbc_lblMetres.gridy = 1;
		panelData.add(lblMetres, gbc_lblMetres);
		
		JLabel lblElevation = new JLabel("Elevation:");
		GridBagConstraints gbc_lblElevation = new GridBagConstraints();
		gbc_lblElevation.anchor = GridBagConstraints.EAST;
		gbc_lblElevation.insets = new Insets(5, 5, 5, 5);
		gbc_lblElevation.gridx = 0;
		gbc_lblElevation.gridy = 2;
		panelData.add(lblElevation, gbc_lblElevation);
		
		lblElevationValue = new JLabel("0");
		GridBagConstraints gbc_label_2 = new GridBagConstraints();
		gbc_label_2.insets = new Insets(5, 5, 5, 5);
		gbc_label_2.gridx = 1;
		gbc_label_2.gridy = 2;
		panelData.add(lblElevationValue, gbc_label_2);
		
		JLabel lblDegrees = new JLabel("degrees");
		GridBagConstraints gbc_lblDegrees = new GridBagConstraints();
		gbc_lblDegrees.anchor = GridBagConstraints.WEST;
		gbc_lblDegrees.insets = new Insets(5, 5, 5, 5);
		gbc_lblDegrees.gridx = 2;
		gbc_lblDegrees.gridy = 2;
		panelData.add(lblDegrees, gbc_lblDegrees);
		
		JLabel lblAzimuth = new JLabel("Azimuth:");
		GridBagConstraints gbc_lblAzimuth = new GridBagConstraints();
		gbc_lblAzimuth.anchor = GridBagConstraints.EAST;
		gbc_lblAzimuth.insets = new Insets(5, 5, 5, 5);
		gbc_lblAzimuth.gridx = 0;
		gbc_lblAzimuth.gridy = 3;
		panelData.add(lblAzimuth, gbc_lblAzimuth);
		
		lblAzimuthValue = new JLabel("0");
		GridBagConstraints gbc_label_3 = new GridBagConstraints();
		gbc_label_3.insets = new Insets(5, 5, 5, 5);
		gbc_label_3.gridx = 1;
		gbc_label_3.gridy = 3;
		panelData.add(lblAzimuthValue, gbc_label_3);
		
		JLabel lblDegrees_1 = new JLabel("degrees");
		GridBagConstraints gbc_lblDegrees_1 = new GridBagConstraints();
		gbc_lblDegrees_1.anchor = GridBagConstraints.WEST;
		gbc_lblDegrees_1.gridx = 2;
		gbc_lblDegrees_1.gridy = 3;
		panelData.add(lblDegrees_1, gbc_lblDegrees_1);
		
		JPanel panelLogConverter = new JPanel();
		panelLogConverter.setBorder(new TitledBorder(null, "Log Converter", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panelLogConverter = new GridBagConstraints();
		gbc_panelLogConverter.insets = new Insets(5, 5, 5, 5);
		gbc_panelLogConverter.fill = GridBagConstraints.BOTH;
		gbc_panelLogConverter.gridx = 0;
		gbc_panelLogConverter.gridy = 2;
		frame.getContentPane().add(panelLogConverter, gbc_panelLogConverter);
		GridBagLayout gbl_panelLogConverter = new GridBagLayout();
		gbl_panelLogConverter.columnWidths = new int[]{0, 0, 0};
		gbl_panelLogConverter.rowHeights = new int[]{0, 0, 0};
		gbl_panelLogConverter.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		gbl_panelLogConverter.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		panelLogConverter.setLayout(gbl_panelLogConverter);
		
		textFilePath = new JTextField();
		GridBagConstraints gbc_textFilePath = new GridBagConstraints();
		gbc_textFilePath.insets = new Insets(5, 5, 5, 5);
		gbc_textFilePath.fill = GridBagConstraints.BOTH;
		gbc_textFilePath.gridx = 0;
		gbc_textFilePath.gridy = 0;
		panelLogConverter.add(textFilePath, gbc_textFilePath);
		textFilePath.setColumns(10);
		
		JButton btnBrowse = new JButton("Browse");
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// open file dialog
				String title = "Select a Subsonus Log File";
				// FileDialog.getFile returns null when the dialog is cancelled, and the check
				// below then leaves the path field and logFilename unchanged.
				FileDialog dialog = new FileDialog(browse_frame, title);
				dialog.setFile(".anpp");
				dialog.setVisible(true);
				String path = dialog.getFile();
				String dir = dialog.getDirectory();
				
				// The directory and file name are joined as they are, because getDirectory returns
				// the directory including its trailing separator.
				if(path != null){
					logFilename = dir + path;
					textFilePath.setText(logFilename);
				}
			}
		});
		GridBagConstraints gbc_btnBrowse = new GridBagConstraints();
		gbc_btnBrowse.insets = new Insets(5, 5, 5, 5);
		gbc_btnBrowse.gridx = 1;
		gbc_btnBrowse.gridy = 0;
		panelLogConverter.add(btnBrowse, gbc_btnBrowse);
		
		JProgressBar progressBar = new JProgressBar();
		GridBagConstraints gbc_progressBar = new GridBagConstraints();
		gbc_progressBar.fill = GridBagConstraints.BOTH;
		gbc_progressBar.insets = new Insets(5, 5, 5, 5);
		gbc_progressBar.gridx = 0;
		gbc_progressBar.gridy = 1;
		panelLogConverter.add(progressBar, gbc_progressBar);
		
		JButton btnConvert = new JButton("Convert");
		btnConvert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button stays disabled until the worker thread finishes, with or without an
				// error, so only one conversion runs from this window at a time.
				btnConvert.setEnabled(false);
				final String filePath = textFilePath.getText();
				
				// Decoding runs off the Swing thread so the window keeps responding; progress
				// comes back to Swing through invokeLater.
				Thread portScannerThread = new Thread(new Runnable(){@Override public void run(){
					System.out.println("Converting " + filePath);
					
					try {
						String inputFileName = filePath;
						// The output folder is the input path without its extension. For example,
						// "/logs/SubsonusLog_a.anpp" writes into "/logs/SubsonusLog_a". A path
						// with no dot makes substring throw, and the catch below prints that
						// exception.
						int fileExtPosition = inputFileName.lastIndexOf('.');
						String outputFolder = inputFileName.substring(0, fileExtPosition);
						File dir = new File(outputFolder);
						// mkdir creates only the last level and returns false if the folder
						// already exists; existing output files inside it are overwritten.
						dir.mkdir();
						FileInputStream fileInputStream = new FileInputStream(inputFileName);
						BufferedInputStream inputStream = new BufferedInputStream(fileInputStream);
						// Used only for the percentage. An empty file never enters the read loop,
						// so the division below never sees a zero total.
						long totalBytes = fileInputStream.getChannel().size();
						long bytesRead = 0;
						int percentageComplete = 0;
						
						BufferedWriter configWriter = null;
						BufferedWriter systemStateWriter = null;
						BufferedWriter statusWriter = null;
						// Each remote device gets its own writer. A writer's index in this vector
						// equals its address's index in the matching address vector, because the
						// two are always appended together.
						Vector<BufferedWriter> RemoteTrackWriter = new Vector<BufferedWriter>();
						Vector<Integer> RemoteTrackWriterAddress = new Vector<Integer>();
						Vector<BufferedWriter> RemoteStateWriter = new Vector<BufferedWriter>();
						Vector<Integer> RemoteStateWriterAddress = new Vector<Integer>();
						BufferedWriter RawSensorsWriter = null;
						Vector<BufferedWriter> RemoteRawSensorsWriter = new Vector<BufferedWriter>();
						Vector<Integer> RemoteRawSensorsWriterAddress = new Vector<Integer>();
						BufferedWriter SubsonusPVHWriter = null;
						
						ANPacket packet = null;
						// These objects survive from one packet to the next. Raw sensor and
						// subsonus rows take their time columns from the most recent packet 20;
						// before any packet 20 arrives, they come from this default-constructed
						// object.
						ANPacket20 anPacket20 = new ANPacket20();
						ANPacket23 anPacket23 = new ANPacket23();
						ANPacket24 anPacket24 = new ANPacket24();
						ANPacket25 anPacket25 = new ANPacket25();
						ANPacket28 anPacket28 = new ANPacket28();
						ANPacket29 anPacket29 = new ANPacket29();
						ANPacket76 anPacket76 = new ANPacket76();
						
						ANPacketDecoder anPacketDecoder = new ANPacketDecoder();
						
						// Each read appends after the bytes the decoder already holds, so a packet
						// split across two reads is completed by the next one. The loop ends when
						// read returns -1 at the end of the file.
						for(int readLen = 0; (readLen = inputStream.read(anPacketDecoder.buffer, anPacketDecoder.bufferLength, anPacketDecoder.bufferSpace()))>0; ){
							// The decoder is told how many new bytes arrived before it is asked
							// for packets.
							anPacketDecoder.bufferLength += readLen;
							
							// The decoder is drained of every complete packet before the next
							// read.
							while((packet = anPacketDecoder.packetDecode()) != null){
								// Most branches need both the id and an exact length. A known id
								// with any other length falls through to the "Unknown" line. Ids
								// 181, 184, 195, 196 and 200 are matched on id alone.
								if(packet.id == 3 && packet.length == 24){
									// Configuration
									System.out.println("Packet 3");
									ANPacket3 anPacket3 = new ANPacket3(packet);
									// Configuration.txt is created only when the first
									// configuration packet arrives and is shared by all of those
									// packet types, so its records keep their order in the log.
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket3.getTextOutput());
									configWriter.newLine();
								}
								else if(packet.id == 11 && (packet.length == 18 || packet.length == 30)){
									System.out.println("Packet 11");
									ANPacket11 anPacket11 = new ANPacket11(packet);
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket11.getTextOutput());
									configWriter.newLine();
								}
								else if(packet.id == 12 && packet.length == 16){
									System.out.println("Packet 12");
									ANPacket12 anPacket12 = new ANPacket12(packet);
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket12.getTextOutput());
									configWriter.newLine();
								}
								else if(packet.id == 20 && packet.length == 116){
									// System State
									anPacket20 = new ANPacket20(packet);
									// The header goes out once, when the writer is created, so
									// State.csv has exactly one header row followed by one row per
									// packet.
									if(systemStateWriter == null){
										systemStateWriter = new BufferedWriter(new FileWriter(outputFolder+"/State.csv"));
										systemStateWriter.write(anPacket20.getCSV_Header());
										systemStateWriter.newLine();
									}
									systemStateWriter.write(anPacket20.getCSV_Data());
									systemStateWriter.newLine();
								}
								else if(packet.id == 23 && packet.length == 8){
									// Status
									anPacket23 = new ANPacket23(packet.data, 0);
									
									if(statusWriter == null){
										statusWriter = new BufferedWriter(new FileWriter(outputFolder+"/Status.csv"));
										statusWriter.write(anPacket23.getCSV_Header());
										statusWriter.newLine();
									}
									statusWriter.write(anPacket23.getCSV_Data());
									statusWriter.newLine();
								}
								else if(packet.id == 24 && packet.length == 211){
									// Remote Track, one file per remote address
									anPacket24 = new ANPacket24(packet);
									// For example, addresses 5, 7, 5 in that order create
									// RemoteTrack_5.csv and RemoteTrack_7.csv, and the third
									// packet appends to index 0.
									Integer deviceAddress = anPacket24.RemoteAddress;
									
									// Vector.indexOf compares with equals, so a boxed address
									// matches an earlier one with the same value.
									int idx = RemoteTrackWriterAddress.indexOf(deviceAddress);
									if (idx < 0) {
										BufferedWriter newWriter = new BufferedWriter(new FileWriter(outputFolder+"/RemoteTrack_"+deviceAddress+".csv"));
										newWriter.write(anPacket24.getCSV_Header());
										newWriter.newLine();
										newWriter.write(anPacket24.getCSV_Data());
										newWriter.newLine();
										// The address and its writer are added in the same step,
										// which keeps the two vectors aligned index for index.
										RemoteTrackWriterAddress.add(deviceAddress);
										RemoteTrackWriter.add(newWriter);
									}
									else {
										RemoteTrackWriter.get(idx).write(anPacket24.getCSV_Data());
										RemoteTrackWriter.get(idx).newLine();
									}
								}
								else if(packet.id == 25 && packet.length == 130){
									// Remote State
									anPacket25 = new ANPacket25(packet);
									Integer deviceAddress = anPacket25.deviceAddress;
									
									int idx = RemoteStateWriterAddress.indexOf(deviceAddress);
									if (idx < 0) {
										BufferedWriter newWriter = new BufferedWriter(new FileWriter(outputFolder+"/RemoteState_"+deviceAddress+".csv"));
										newWriter.write(anPacket25.getCSV_Header());
										newWriter.newLine();
										newWriter.write(anPacket25.getCSV_Data());
										newWriter.newLine();
										RemoteStateWriterAddress.add(deviceAddress);
										RemoteStateWriter.add(newWriter);
									}
									else {
										RemoteStateWriter.get(idx).write(anPacket25.getCSV_Data());
										RemoteStateWriter.get(idx).newLine();
									}
								}
								else if(packet.id == 28 && packet.length == 52){
									// Raw Sensors
									anPacket28 = new ANPacket28(packet);
									
									if(RawSensorsWriter == null){
										RawSensorsWriter = new BufferedWriter(new FileWriter(outputFolder+"/RawSensors.csv"));
										// Each header and row is a concatenation: the time columns
										// from the latest packet 20, then the packet 28 columns.
										RawSensorsWriter.write(anPacket20.getCSV_TimeHeader());
										RawSensorsWriter.write(anPacket28.getCSV_Header());
										RawSensorsWriter.newLine();
									}
									RawSensorsWriter.write(anPacket20.getCSV_TimeData());
									RawSensorsWriter.write(anPacket28.getCSV_Data());
									RawSensorsWriter.newLine();
								}
								else if(packet.id == 29 && packet.length == 20){
									// Remote Raw Sensors
									anPacket29 = new ANPacket29(packet);
									Integer deviceAddress = anPacket29.deviceAddress;
									
									int idx = RemoteRawSensorsWriterAddress.indexOf(deviceAddress);
									if (idx < 0) {
										BufferedWriter newWriter = new BufferedWriter(new FileWriter(outputFolder+"/RemoteRawSensors_"+deviceAddress+".csv"));
										newWriter.write(anPacket29.getCSV_Header());
										newWriter.newLine();
										newWriter.write(anPacket29.getCSV_Data());
										newWriter.newLine();
										RemoteRawSensorsWriterAddress.add(deviceAddress);
										RemoteRawSensorsWriter.add(newWriter);
									}
									else {
										RemoteRawSensorsWriter.get(idx).write(anPacket29.getCSV_Data());
										RemoteRawSensorsWriter.get(idx).newLine();
									}
								}
								else if(packet.id == 76 && packet.length == 80){
									// Subsonus packet, only written when enabled
									anPacket76 = new ANPacket76(packet);
									
									// The packet 76 object is rebuilt whether or not the flag is
									// set; only the file output depends on it.
									if(DECODE_SUBSONUS_PACKET){
										if(SubsonusPVHWriter == null){
											SubsonusPVHWriter = new BufferedWriter(new FileWriter(outputFolder+"/Subsonus.csv"));
											SubsonusPVHWriter.write(anPacket20.getCSV_TimeHeader());
											SubsonusPVHWriter.write(anPacket76.getCSV_Header());
											SubsonusPVHWriter.newLine();
										}
										SubsonusPVHWriter.write(anPacket20.getCSV_TimeData());
										SubsonusPVHWriter.write(anPacket76.getCSV_Data());
										SubsonusPVHWriter.newLine();
									}
								}
								else if(packet.id == 181){
									System.out.println("Packet 181");
									ANPacket181 anPacket181 = new ANPacket181(packet);
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket181.getTextOutput());
								}
								else if(packet.id == 184){
									System.out.println("Packet 184");
									ANPacket184 anPacket184 = new ANPacket184(packet);
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket184.getTextOutput());
								}
								else if(packet.id == 185 && packet.length == 73){
									System.out.println("Packet 185");
									ANPacket185 anPacket185 = new ANPacket185(packet);
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket185.getTextOutput());
								}
								else if(packet.id == 186 && packet.length == 12){
									System.out.println("Packet 186");
									ANPacket186 anPacket186 = new ANPacket186(packet);
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket186.getTextOutput());
								}
								else if(packet.id == 187 && packet.length == 38){
									System.out.println("Packet 187");
									ANPacket187 anPacket187 = new ANPacket187(packet);
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket187.getTextOutput());
								}
								else if(packet.id == 192 && packet.length == 2){
									System.out.println("Packet 192");
									ANPacket192 anPacket192 = new ANPacket192(packet);
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket192.getTextOutput());
								}
								else if(packet.id == 193 && packet.length == 194){
									System.out.println("Packet 193");
									ANPacket193 anPacket193 = new ANPacket193(packet);
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket193.getTextOutput());
								}
								else if(packet.id == 195){
									System.out.println("Packet 195");
									ANPacket195 anPacket195 = new ANPacket195(packet);
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket195.getTextOutput());
								}
								else if(packet.id == 196){
									System.out.println("Packet 196");
									ANPacket196 anPacket196 = new ANPacket196(packet);
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket196.getTextOutput());
								}
								else if(packet.id == 197 && packet.length == 41){
									System.out.println("Packet 197");
									ANPacket197 anPacket197 = new ANPacket197(packet);
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket197.getTextOutput());
								}
								else if(packet.id == 198 && packet.length == 40){
									System.out.println("Packet 198");
									ANPacket198 anPacket198 = new ANPacket198(packet);
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket198.getTextOutput());
								}
								else if(packet.id == 200){
									System.out.println("Packet 200");
									ANPacket200 anPacket200 = new ANPacket200(packet);
									if(configWriter == null){
										configWriter = new BufferedWriter(new FileWriter(outputFolder+"/Configuration.txt"));
									}
									configWriter.write(anPacket200.getTextOutput());
								}
								else{
									// Unmatched packets are only printed and are not written to
									// any output file.
									System.out.println("Unknown: PID: " + packet.id + ", Length: " + packet.length);
								}
							}
							
							// Update bytes read
							bytesRead += readLen;
							
							// Signal how far we are through the selected file
							if((bytesRead*100/totalBytes) > percentageComplete){
								// The progress is an integer percentage; for example, 512 of 2000
								// bytes gives 25. An update is posted only when the percentage
								// rises, so there are at most 100 posts per file.
								final int progressBarPercentage = (int) ((bytesRead*100/totalBytes));
								percentageComplete = progressBarPercentage;
								
								// The progress bar belongs to Swing, so the worker thread hands
								// each change to the event thread.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										progressBar.setValue(progressBarPercentage);
									}
								});
							}
						}
						// The writers are closed only after the whole input has been read.
						// BufferedWriter holds its rows in memory until then, so the output files
						// are complete only once they are closed.
						inputStream.close();
						
						// Close open files
						if(systemStateWriter != null){
							// Each writer is null-checked because it exists only if at least one
							// matching packet was seen.
							systemStateWriter.close();
							System.out.println("System State File Closed");
						}
						if(statusWriter != null){
							statusWriter.close();
							System.out.println("Status File Closed");
						}
						for(BufferedWriter rtw : RemoteTrackWriter){
							if(rtw != null){
								rtw.close();
								System.out.println("Remote Track File Closed");
							}
						}
						if(RawSensorsWriter != null){
							RawSensorsWriter.close();
							System.out.println("Raw Sensors File Closed");
						}
						for(BufferedWriter rsw : RemoteStateWriter){
							if(rsw != null){
								rsw.close();
								System.out.println("Remote State Writer Closed");
							}
						}
						for(BufferedWriter rrsw : RemoteRawSensorsWriter){
							if(rrsw != null){
								rrsw.close();
								System.out.println("Remote Raw Sensors Writer Closed");
							}
						}
						if(configWriter != null){
							configWriter.close();
							System.out.println("Configuration.txt File Closed");
						}
						if(SubsonusPVHWriter != null){
							SubsonusPVHWriter.close();
							System.out.println("Subsonus PVH Writer Closed");
						}
					} catch (Exception exception) {
						System.err.println(exception.toString());
					}
					

					// This sits after the try/catch, so the button is re-enabled on success and on
					// failure alike.
					btnConvert.setEnabled(true);
				}});
				
				// The thread is started after its Runnable is fully set up, and the listener
				// returns at once.
				portScannerThread.start();
			}
		});
		GridBagConstraints gbc_btnConvert = new GridBagConstraints();
		gbc_btnConvert.gridx = 1;
		gbc_btnConvert.gridy = 1;
		panelLogConverter.add(btnConvert, gbc_btnConvert);
		
		JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
		
		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);
		
		JMenuItem mnDiscovery = new JMenuItem("Discovery");
		mnFile.add(mnDiscovery);
		mnDiscovery.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				discoveryDisplay.open();
			}
		});
		
		JMenuItem mntmExit = new JMenuItem("Exit");
		mnFile.add(mntmExit);
		mntmExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				System.exit(0);
			}
		});
		
		JMenu mnHelp = new JMenu("Help");
		menuBar.add(mnHelp);
		
		JMenuItem mntmAbout = new JMenuItem("About");
		mnHelp.add(mntmAbout);
		mntmAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				System.out.println("About Menu selected");

				// Each click creates a new frame, so several About windows can be open at once.
				aboutDialog = new JFrame();
				String title = "About";
				aboutDialog.setTitle(title);
				aboutDialog.setVisible(true);
				aboutDialog.setBounds(150, 150, 400, 165);
				aboutDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				aboutDialog.getContentPane().setLayout(gridBagLayout);
				
				//show software version
				JLabel lblVersion = new JLabel("Subsonus Tools Version: 2.4");
				GridBagConstraints gbc_lblVersion = new GridBagConstraints();
				gbc_lblVersion.anchor = GridBagConstraints.CENTER;
				gbc_lblVersion.insets = new Insets(5, 5, 5, 5);
				gbc_lblVersion.gridx = 0;
				gbc_lblVersion.gridy = 0;
				aboutDialog.add(lblVersion, gbc_lblVersion);

				// show the build date			
				Date date;
				try{
					// Shows the last-modified time of this class file. URLConnection reports 0
					// when that time is unknown, and the label then shows the epoch.
					date = new Date(Main.class.getResource("Main.class").openConnection().getLastModified());
				}
				catch(Exception exception){
					// Fall back to a fixed date
					date = new GregorianCalendar(2017,5,31).getTime();
				}
				JLabel lblBuildDate = new JLabel("Build Date: " + date);
				GridBagConstraints gbc_lblBuildDate = new GridBagConstraints();
				gbc_lblBuildDate.anchor = GridBagConstraints.CENTER;
				gbc_lblBuildDate.insets = new Insets(5, 5, 5, 5);
				gbc_lblBuildDate.gridx = 0;
				gbc_lblBuildDate.gridy = 1;
				aboutDialog.add(lblBuildDate, gbc_lblBuildDate);

				// show copyright			
				JLabel lblCopyright = new JLabel("Copyright \u00a9 2020");
				GridBagConstraints gbc_lblCopyright = new GridBagConstraints();
				gbc_lblCopyright.anchor = GridBagConstraints.CENTER;
				gbc_lblCopyright.insets = new Insets(5, 5, 5, 5);
				gbc_lblCopyright.gridx = 0;
				gbc_lblCopyright.gridy = 2;
				aboutDialog.add(lblCopyright, gbc_lblCopyright);

				// show company name			
				JLabel lblAdvanced = new JLabel("Example Instruments");
				GridBagConstraints gbc_lblAdvanced = new GridBagConstraints();
				gbc_lblAdvanced.anchor = GridBagConstraints.CENTER;
				gbc_lblAdvanced.insets = new Insets(5, 5, 5, 5);
				gbc_lblAdvanced.gridx = 0;
				gbc_lblAdvanced.gridy = 3;
				aboutDialog.add(lblAdvanced, gbc_lblAdvanced);
				
				// show website			
				JLabel lblHttpwwwadvancednavigationcomau = new JLabel("http://www.instruments.example");
				GridBagConstraints gbc_lblHttpwwwadvancednavigationcomau = new GridBagConstraints();
				gbc_lblHttpwwwadvancednavigationcomau.anchor = GridBagConstraints.CENTER;
				gbc_lblHttpwwwadvancednavigationcomau.insets = new Insets(5, 5, 5, 5);
				gbc_lblHttpwwwadvancednavigationcomau.gridx = 0;
				gbc_lblHttpwwwadvancednavigationcomau.gridy = 4;
				aboutDialog.add(lblHttpwwwadvancednavigationcomau, gbc_lblHttpwwwadvancednavigationcomau);
			}
		});
		
		// Swing's Timer fires on the event thread, so the indicator can be updated directly here.
		Timer timer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Check for device connection
				if(deviceConnectionTimeout < System.currentTimeMillis()){
					// Only the state is cleared. The connection itself stays open, and a later
					// packet restores the connected state.
					deviceConnection = false;
					connectionIndicator.setState(1, 0, "No\nConnection");
				}
			}
		});
		timer.start();
	}
	
	// NetworkConnection callback
	public void updateStatusMessage(String statusMessage) {
		// Don't Care
	}

	// Disconnect from device: close the log and return the window to its disconnected state
	private void disconnect() {
		// The log is closed before the connection is stopped, so packets that arrive afterwards
		// find logFileStream null and are not written.
		if(logFileStream != null){
			try{
				logFileStream.close();
			}
			catch(IOException e1){
				e1.printStackTrace();
			}
			logFileStream = null;
			// The finished log's path goes into the converter's path field, ready for Convert.
			// This is skipped when no log was open.
			textFilePath.setText(logFilename);
		}
		// Called on the Swing thread, connectionClosed clears the field and stops the connection;
		// assigning null here again covers the case where it was already cleared.
		if(networkConnection != null){
			connectionClosed();
			networkConnection = null;
		}
		// So the next connection's first packet asks again for the device information
		deviceConnection = false;
		// The button and address list return to the state the Connect handler changed, so the next
		// click connects again.
		btnConnect.setText("Connect");
		comboAddress.setEnabled(true);
	}

	// NetworkConnection callback
	public void connectionClosed() {
		// A failed or dropped connection, reported by its thread: the window disconnects on the
		// Swing thread as the button does, after the handler that connected has finished
		if(!SwingUtilities.isEventDispatchThread()){
			// A call from the connection's thread is handed to the Swing thread, so fields and
			// widgets are changed only there, after any Connect handler already running on that
			// thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Disconnect has stopped and cleared the connection already when its thread calls this again
					if(networkConnection != null){
						disconnect();
					}
				}
			});
			return;
		}
		// The field is cleared before stop() is called. A callback that stop() triggers from the
		// connection's thread then finds it null, and its deferred disconnect does nothing.
		NetworkConnection connection = networkConnection;
		networkConnection = null;
		if(connection != null){
			connection.stop();
		}
	}
	
	/**
	 * Synchronized because the Connect handler calls it on the Swing thread and processPacket
	 * calls it on the connection's thread.
	 */
	protected synchronized void transmitData(byte[] data){
		// While not connected, data is dropped rather than queued.
		if(networkConnection != null) {
		 	networkConnection.transmitData(data);
		}
	}
	
	// NetworkConnection callback
	public void processPacket(ANPacket packet) {
		// One timestamp per packet is used for the connection deadline below.
		long currentTime = System.currentTimeMillis();		// Milliseconds
		
		// Write to log file
		if(logFileStream != null){
			try {
				// The packet is encoded again into the same framing that
				// ANPacketDecoder.packetDecode reads, so the Convert button can decode these log
				// files.
				logFileStream.write(ANPacketDecoder.packetEncode(packet));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Any packet other than ID 1 indicates that the device is connected
		if(packet.id != 1) {
			// Only the change from disconnected to connected sends the request and updates the
			// indicator; later packets just move the deadline.
			if(!deviceConnection){
				deviceConnection = true;
				
				// Send request packet
				ANPacket requestPacket = new ANPacket(1, 1);
				// Sent from the connection's thread; transmitData is synchronized against the
				// Swing thread's sends.
				requestPacket.data[0] = 3;
				transmitData(ANPacketDecoder.packetEncode(requestPacket));
				
				// Update status light
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						connectionIndicator.setState(2, 2, "Connected");
					}
				});
			}
			// For example, a packet at 5000 ms sets the deadline to 6000 ms, and the first timer
			// tick after 6000 ms reports no connection.
			deviceConnectionTimeout = currentTime + DEVICE_TIMEOUT;
		}
		
		// Only remote track packets update the data panel; every other id is just logged and
		// counts toward the connection state.
		switch(packet.id){
			case 24:
				// Remote Track packet
				long timestamp = TypeConversion.bytesToUInt32(packet.data, 15);
				// Range, azimuth and elevation are read as floats at fixed offsets in the packet
				// data, after the timestamp that is read as an unsigned 32-bit value into a long.
				float Range = TypeConversion.bytesToFloat(packet.data, 103);
				float Azimuth = TypeConversion.bytesToFloat(packet.data, 107);
				float Elevation = TypeConversion.bytesToFloat(packet.data, 111);
				
				// Calculate time difference
				long timeDiff = timestamp - lastTimestamp;
				// Because the unsigned value is held in a long, the difference cannot overflow. If
				// the timestamp goes backwards, the difference shown is negative.
				lastTimestamp = timestamp;

				// A radix of 0 is outside Character.MIN_RADIX..MAX_RADIX, so Long.toString falls
				// back to base 10. For example, timestamps 1000 then 1003 show "3".
				lblTimeValue.setText(Long.toString(timeDiff, 0));
				// The factor equals 180/π, so a value of 1.0 is shown as about 57.29578 next to
				// the "degrees" label; elevation is scaled the same way, while range is shown
				// unscaled.
				lblAzimuthValue.setText(Float.toString((float)(Azimuth * 57.29577951308232)));
				lblElevationValue.setText(Float.toString((float)(Elevation * 57.29577951308232)));
				lblRangeValue.setText(Float.toString(Range));
				break;
				
		}
	}
}
