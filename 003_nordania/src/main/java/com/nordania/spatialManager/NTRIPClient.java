/*
 * Runs an SWT window that talks to an NTRIP caster over plain sockets. It first fetches the
 * caster's sourcetable to fill a mountpoint list, then connects to the chosen mountpoint and hands
 * each block of received correction bytes, wrapped in an ANPacket, to main.transmitData. Button
 * handlers on the UI thread start MountpointsRequester or GNSSRequester on background threads,
 * which touch widgets only through main.display.syncExec. Both requesters share the outer
 * clientSocket, inputStream and outputStream fields and the stayConnected flag, which the
 * Connect/Disconnect button and the worker threads both read and set. When a mountpoint asks for
 * NMEA, a GGA sentence built from main.anPacket20.position goes out with the request and then
 * every 15 seconds.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.prefs.BackingStoreException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.ChunkedInputStream;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NTRIPClient {

	// windows
	private Shell shlNtripClient;
	/**
	 * Owner window object supplying the parent shell, display, preferences store, current position
	 * packet and the transmitData sink for forwarded bytes.
	 */
	private Main main;

	// text fields
	private Text textFieldHost = null;
	private Text textFieldPort;
	private Text textFieldUsername;
	private Text textFieldPassword;

	// labels
	private Label lblHost;
	private Label lblPort;
	private Label lblUsername;
	private Label lblPassword;
	private Label lblMountpoint;
	private Label lblStatus;

	// combo box
	private Combo comboBoxMountpoint;

	// buttons
	private Button btnGetMountpoints;
	private Button btnConnect;
	private Label lblStatusField;

	// connection
	private Socket clientSocket;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Maps a mountpoint name to its parsed sourcetable record. MountpointsRequester fills it,
	 * editing host or port clears it, and the Connect handler looks up the combo text in it.
	 */
	private HashMap<String, DataStreamRecord> datastreams;
	/**
	 * True while the user wants the stream kept open. The forwardGNSS and reconnect loops test it
	 * on each pass, and Disconnect clears it before closing the socket so those loops end instead
	 * of retrying.
	 */
	private boolean stayConnected;
	/**
	 * Static, so it is shared by every combo given addAutoCompleteFeature. It remembers the last
	 * matched item index, which setClosestMatch falls back to when the typed text matches nothing.
	 */
	private static int currentAutoCompleteIndex = 0;

	private Thread MountpointsRequesterThread;
	private Thread GNSSRequesterThread;

	/**
	 * Debug logs, opened by the Connect handler only when Main.debugging and Main.loggingEnabled
	 * are both set. Each is left null when its file cannot be opened, and the write paths test for
	 * null before use.
	 */
	private BufferedWriter nmeaWriter = null;
	private BufferedOutputStream rtcmWriter = null;

	// reconnect parameters
	private static final int MINIMUM_RECONNECT_INTERVAL = 10000;   // milliseconds
	/**
	 * Reconnect delay is MINIMUM * FACTOR^(attempt-1), capped at MAXIMUM. Attempts 1 to 6
	 * therefore wait 10, 20, 40, 80, 160 and then 300 seconds, since 320 s exceeds the cap.
	 */
	private static final int MAXIMUM_RECONNECT_INTERVAL = 300000;  // milliseconds
	private static final float RECONNECT_BACKOFF_FACTOR = 2;

	// preferences values
	private static final String PREFERENCE_HOST = "HOST";
	/**
	 * Keys under which main.preferences holds the last connection settings. setPreferences writes
	 * them after a successful connect; createContents and comboboxDefault read them back.
	 */
	private static final String PREFERENCE_PORT = "PORT";
	private static final String PREFERENCE_USERNAME = "USERNAME";
	private static final String PREFERENCE_PASSWORD = "PASSWORD";
	private static final String PREFERENCE_MOUNTPOINT = "MOUNTPOINT";

	private Composite composite;

	public NTRIPClient(Main main) {
		this.main = main;
	}

	/**
	 * Open the window.
	 */
	public void open() {
		// The window is built only on first use. Later calls reopen the existing shell, which the
		// close listener merely hides; after disposal the field is null again, so the next call
		// rebuilds it.
		if (shlNtripClient == null) {
			createContents();
			shlNtripClient.pack();
			shlNtripClient.open();
			shlNtripClient.layout();
		} else {
			shlNtripClient.open();
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// Four-column grid, so each row holds two label/field pairs, and the button composite
		// below spans all four columns.
		shlNtripClient = new Shell(main.shell);
		shlNtripClient.setMinimumSize(new Point(700, 175));
		shlNtripClient.setSize(700, 243);
		shlNtripClient.setText("NTRIP Client");
		shlNtripClient.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		shlNtripClient.setLayout(new GridLayout(4, false));
		// Closing is vetoed and the shell only hidden, so the widgets the worker threads update
		// stay alive while a stream is running.
		shlNtripClient.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				event.doit = false;
				shlNtripClient.setVisible(false);
			}
		});

		// Dropping the reference on disposal makes open() recreate the contents next time instead
		// of reopening a disposed shell.
		shlNtripClient.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				shlNtripClient.dispose();
				shlNtripClient = null;
			}
		});

		lblMountpoint = new Label(shlNtripClient, SWT.NONE);
		lblMountpoint.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMountpoint.setText("Mountpoint:");

		// Created before any listener below can reference it, since the modify listeners clear it.
		datastreams = new HashMap<String, DataStreamRecord>();

		comboBoxMountpoint = new Combo(shlNtripClient, SWT.DROP_DOWN);
		comboBoxMountpoint.setEnabled(false);
		comboBoxMountpoint.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		// The combo stays disabled until a sourcetable has been received and parsed.
		addAutoCompleteFeature(comboBoxMountpoint);

		lblStatus = new Label(shlNtripClient, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblStatus.setText("Status:");

		lblStatusField = new Label(shlNtripClient, SWT.NONE);
		lblStatusField.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		lblStatusField.setText(" ");

		lblHost = new Label(shlNtripClient, SWT.NONE);
		lblHost.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHost.setText("NTRIP Caster Host:");

		textFieldHost = new Text(shlNtripClient, SWT.BORDER);
		// Any edit to the host makes the fetched mountpoints stale, so the list and map are
		// emptied and "Get mountpoints" has to be run again.
		textFieldHost.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				comboBoxMountpoint.setEnabled(false);
				datastreams.clear();
				comboBoxMountpoint.removeAll();
			}
		});
		textFieldHost.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));

		lblPort = new Label(shlNtripClient, SWT.NONE);
		lblPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPort.setText("Port:");

		textFieldPort = new Text(shlNtripClient, SWT.BORDER);
		// Same invalidation as for the host field, because mountpoints belong to one host and port
		// pair.
		textFieldPort.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				comboBoxMountpoint.setEnabled(false);
				datastreams.clear();
				comboBoxMountpoint.removeAll();
			}
		});
		textFieldPort.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));

		lblUsername = new Label(shlNtripClient, SWT.NONE);
		lblUsername.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUsername.setText("Username:");

		textFieldUsername = new Text(shlNtripClient, SWT.BORDER);
		textFieldUsername.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));

		lblPassword = new Label(shlNtripClient, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPassword.setText("Password:");

		textFieldPassword = new Text(shlNtripClient, SWT.BORDER | SWT.PASSWORD);
		textFieldPassword.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));

		composite = new Composite(shlNtripClient, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 4, 1));
		composite.setLayout(new GridLayout(2, false));

		btnGetMountpoints = new Button(composite, SWT.NONE);
		btnGetMountpoints.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

		btnGetMountpoints.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only emptiness is checked here. Host resolution and port parsing happen in the
				// MountpointsRequester constructor, and whatever it throws lands in the catch
				// below as "Invalid <host>:<port>".
				if (textFieldHost.getText().equals("") || textFieldPort.getText().equals("")) {
					lblStatusField.setText("<host>:<port> Required");
					return;
				} else {
					try {
						MountpointsRequester r = new MountpointsRequester();

						// An earlier fetch that is still running is interrupted before the new one
						// starts. The new requester also closes the shared clientSocket before
						// opening its own.
						if (MountpointsRequesterThread != null && MountpointsRequesterThread.isAlive())
							MountpointsRequesterThread.interrupt();

						MountpointsRequesterThread = new Thread(r);
						MountpointsRequesterThread.start();
					} catch (Exception e1) {
						lblStatusField.setText("Invalid <host>:<port>");
					}
				}
			}
		});
		btnGetMountpoints.setText("Get mountpoints");

		btnConnect = new Button(composite, SWT.NONE);
		GridData gd_btnConnect = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_btnConnect.widthHint = 120;
		btnConnect.setLayoutData(gd_btnConnect);
		btnConnect.setText("Connect");

		btnConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The same button toggles state: when not connected it validates and starts a
				// stream, otherwise it tears the stream down.
				if (!stayConnected) {
					if (textFieldHost.getText().equals("") || textFieldPort.getText().equals("")) {
						lblStatusField.setText("<host>:<port> Required");
						return;
					} else if (comboBoxMountpoint.getItems().length == 0) {
						lblStatusField.setText("Mountpoint Required");
						return;
					} else if (main.anPacket20.position[0] == 0) {
						lblStatusField.setText("Position Required");
						return;
					}

					stayConnected = true;
					btnConnect.setText("Disconnect");
					comboBoxMountpoint.setEnabled(false);
					textFieldHost.setEnabled(false);
					textFieldPort.setEnabled(false);
					textFieldUsername.setEnabled(false);
					textFieldPassword.setEnabled(false);
					btnGetMountpoints.setEnabled(false);

					// The lookup uses the combo's current text, which the user can type freely, so
					// a name that is not among the fetched mountpoints yields null.
					DataStreamRecord record = datastreams.get(comboBoxMountpoint.getText());

					if (record == null) {
						lblStatusField.setText("Invalid Mountpoint");
						return;
					}

					try {
						// The constructor resolves the host and parses the port here on the UI
						// thread, so an unknown host or a non-numeric port is caught below rather
						// than inside the worker.
						GNSSRequester r = new GNSSRequester(record);

						if (GNSSRequesterThread != null && GNSSRequesterThread.isAlive())
							GNSSRequesterThread.interrupt();

						GNSSRequesterThread = new Thread(r);
						GNSSRequesterThread.start();
					} catch (Exception e1) {
						lblStatusField.setText("Invalid <host>:<port>");
						return;
					}

					// The log files are opened after the worker thread starts; the worker writes
					// to them only through the null checks on nmeaWriter and rtcmWriter.
					if (Main.debugging && Main.loggingEnabled) {
						if (Main.logFilePath.isEmpty()) {
							// An empty log path falls back to the current working directory.
							Main.logFilePath = ".";
						}

						DateFormat df = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");

						String nmeaFilename = "NTRIP-NMEA_" + df.format(new Date()) + ".txt";
						nmeaFilename = Paths.get(Main.logFilePath, nmeaFilename).toAbsolutePath().normalize().toString();

						try {
							// The NMEA log starts with a header block of connection parameters,
							// followed by the GGA sentences that write_nmea appends. If opening
							// fails, only NMEA logging is disabled.
							nmeaWriter = new BufferedWriter(new FileWriter(nmeaFilename));
							nmeaWriter.append("host: " + textFieldHost.getText() + "\n");
							nmeaWriter.append("port: " + textFieldPort.getText() + "\n");
							nmeaWriter.append("mountpoint: " + comboBoxMountpoint.getText() + "\n");
							nmeaWriter.append("NMEA required: " + record.nmea + "\n");
							nmeaWriter.append("\n");
							nmeaWriter.flush();
						} catch (IOException e1) {
							nmeaWriter = null;
						}

						String rtcmFilename = "NTRIP-RTCM_" + df.format(new Date()) + ".rtcm";
						rtcmFilename = Paths.get(Main.logFilePath, rtcmFilename).toAbsolutePath().normalize().toString();

						try {
							// The RTCM log receives the raw bytes exactly as read from the caster,
							// before they are wrapped into packets.
							rtcmWriter = new BufferedOutputStream(new FileOutputStream(rtcmFilename));
						} catch (IOException e1) {
							rtcmWriter = null;
						}
					}
				} else if (stayConnected) {
					try {
						// The flag is cleared first so the worker's loops stop. The interrupt and
						// the socket close then unblock a pending read or sleep; the resulting
						// IOException reaches forwardGNSS's catch with stayConnected false, which
						// reports "Disconnected".
						stayConnected = false;
						GNSSRequesterThread.interrupt();
						clientSocket.close();
						btnConnect.setText("Connect");
						comboBoxMountpoint.setEnabled(true);
						textFieldHost.setEnabled(true);
						textFieldPort.setEnabled(true);
						textFieldUsername.setEnabled(true);
						textFieldPassword.setEnabled(true);
						btnGetMountpoints.setEnabled(true);
						lblStatusField.setText("Disconnected");
					} catch (IOException e1) {
						return;
					}
				}
			}
		});

		// Fields start from the stored preferences, and the port defaults to 2101 when none is
		// stored. Setting the text fires the modify listeners, which only clear the still-empty
		// map and combo.
		stayConnected = false;
		textFieldHost.setText(main.preferences.get(PREFERENCE_HOST, ""));
		String port = main.preferences.get(PREFERENCE_PORT, "");
		if (port.equals("")) {
			textFieldPort.setText("2101");
		} else {
			textFieldPort.setText(port);
		}
		textFieldUsername.setText(main.preferences.get(PREFERENCE_USERNAME, ""));
		textFieldPassword.setText(main.preferences.get(PREFERENCE_PASSWORD, ""));
	}

	/**
	 * Captures the connection fields on the UI thread at construction, because SWT widgets may
	 * only be read from that thread. run() then fetches the sourcetable, parses its STR records
	 * and refills the combo through syncExec helpers.
	 */
	public class MountpointsRequester implements Runnable {
		final String host;
		final InetAddress ip;
		final int port;
		final String username;
		final String password;

		public MountpointsRequester() throws UnknownHostException, Exception {
			host = textFieldHost.getText();
			// Name resolution happens here, so a lookup failure surfaces in the button handler
			// rather than in the worker thread.
			ip = InetAddress.getByName(host);
			port = Integer.parseInt(textFieldPort.getText());
			username = textFieldUsername.getText();
			password = textFieldPassword.getText();
		}

		/**
		 * Replaces the shared clientSocket with a new connection using 3 s connect and read
		 * timeouts. It sends GET / with NTRIP 2.0 headers, optionally adds Basic credentials, and
		 * reads until the caster closes. A timeout throws out of the method, so run() keeps its
		 * earlier reply value.
		 */
		private String writeRequest(String reply, boolean useBasicAuthentication) throws SocketTimeoutException, IOException {
			if (clientSocket != null)
				clientSocket.close();
			clientSocket = new Socket();
			clientSocket.setSoTimeout(3000);
			clientSocket.connect(new InetSocketAddress(ip, port), 3000);

			inputStream = clientSocket.getInputStream();
			outputStream = new BufferedOutputStream(clientSocket.getOutputStream());

			byte[] request;
			if (!useBasicAuthentication) {
				request = ("GET / HTTP/1.1\r\n" + 
						"Host: " + host + ":" + port + "\r\n" + 
						"Ntrip-Version: Ntrip/2.0\r\n" + 
						"User-Agent: NTRIP SpatialManager/2.0\r\n" + 
						"Accept: */* \r\n" + 
						"Connection: close\r\n\r\n").getBytes();
			} else {
				// The credential is base64 of "username:password"; for example "user:pass" encodes
				// to "dXNlcjpwYXNz".
				String base64String = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
				String authorisationHeader = "Authorization: Basic " + base64String;

				request = ("GET / HTTP/1.1\r\n" + 
						"Host: " + host + ":" + port + "\r\n" + 
						authorisationHeader + "\r\n" + 
						"Ntrip-Version: Ntrip/2.0\r\n" + 
						"User-Agent: NTRIP SpatialManager/2.0\r\n" + 
						"Accept: */* \r\n" + 
						"Connection: close\r\n\r\n").getBytes();
			}

			outputStream.write(request, 0, request.length);
			outputStream.flush();

			byte[] buffer = new byte[4096];
			int bytesReceived;			
			// Reads until end of stream, relying on "Connection: close" so the caster ends the
			// connection after the table. Bytes are appended as received, including any transfer
			// framing; the later STR; filter skips lines that are not records.
			while ((bytesReceived = inputStream.read(buffer, 0, 4096)) >= 0) {
				reply += new String(buffer, 0, bytesReceived);
			}
			clientSocket.close();
			return reply;
		}

		@Override
		public void run() {

			String reply = "";

			try {
				boolean useBasicAuthentication = false;

				// try without supplying the basic username/password authentication
				reply = writeRequest(reply, useBasicAuthentication);

				// is Basic Access authentication required?
				if (reply.contains("WWW-Authenticate: Basic") && reply.contains("401 Unauthorized")) {
					// write the request again, but this time using basic authentication
					reply = "";
					useBasicAuthentication = true;
					reply = writeRequest(reply, useBasicAuthentication);
				}

			} catch (SocketTimeoutException e1) {
				// The failure is reported, and the run ends, only when reply still holds the
				// initial empty literal. Otherwise parsing continues with whatever text was
				// received.
				if (reply == "") {
					setStatus("Server timeout");
					return;
				}
			} catch (IOException e) {
				if (reply == "") {
					setStatus("Connection Failed");
					return;
				}
			}

			ArrayList<DataStreamRecord> records = new ArrayList<DataStreamRecord>();

			String line = "";
			String version = "";
			String status = "";
			String contentType = "";

			// The Scanner is used line by line over the whole reply, the status line and headers
			// first, then the body.
			Scanner scanner = new Scanner(reply);
			scanner.useLocale(Locale.ENGLISH);

			// get reply info
			if (scanner.hasNextLine()) {
				// The first line is the status line, for example "HTTP/1.1 200 OK", or
				// "SOURCETABLE 200 OK" from an NTRIP 1.0 caster.
				status = scanner.nextLine();

				// Headers are scanned only when the status line mentions HTTP. Each line gets "\n"
				// appended, so the blank line that ends the headers matches ^\s+$ and stops the
				// loop. A "SOURCETABLE 200 OK" reply skips the loop, leaving version empty so the
				// 1.0 branch applies.
				while (status.contains("HTTP") && !Pattern.matches("^\\s+$", line)) {
					line = scanner.nextLine() + "\n";
					if (line.contains("Ntrip-Version:"))
						version = line;
					else if (line.contains("Content-Type:"))
						contentType = line;
				}

				// no version header or NTRIP 1.0
				if (version == "" || version.contains("Ntrip/1.0")) {
					// Without a version header, or with NTRIP 1.0, a SOURCETABLE or HTTP 200
					// status is accepted. A 401 is split into an unsupported scheme or plain
					// rejection by whether a Basic challenge is present.
					if (status.contains("SOURCETABLE 200 OK") || status.contains("HTTP/1.0 200 OK") || status.contains("HTTP/1.1 200 OK")) {
						setStatus("Retrieving sourcetable");
					} else if (status.contains("HTTP/1.0 401 Unauthorized") || status.contains("HTTP/1.1 401 Unauthorized")) {

						if (!reply.contains("WWW-Authenticate: Basic"))
							setStatus("Unsupported authentication");
						else
							setStatus("Unauthorized");

						scanner.close();
						return;
					} else {
						setStatus("NTRIP Caster not found");
						scanner.close();
						return;
					}
				} else if (version.contains("Ntrip/2.0")) {
					// NTRIP 2.0 additionally requires the gnss/sourcetable content type on a 200
					// reply; any other content type ends the run.
					if (status.contains("HTTP/1.0 200 OK") || status.contains("HTTP/1.1 200 OK")) {
						if (contentType.contains("gnss/sourcetable")) {
							setStatus("Retrieving sourcetable");
						} else {
							setStatus("Unknown content");
							scanner.close();
							return;
						}
					} else if (status.contains("HTTP/1.0 401 Unauthorized") || status.contains("HTTP/1.1 401 Unauthorized")) {
						if (!reply.contains("WWW-Authenticate: Basic"))
							setStatus("Unsupported authentication");
						else
							setStatus("Unauthorized");

						scanner.close();
						return;
					} else {
						setStatus("NTRIP Caster not found");
						scanner.close();
						return;
					}
				} else {
					// Any version header other than Ntrip/1.0 or Ntrip/2.0 is rejected.
					setStatus("Unsupported NTRIP version");
					scanner.close();
					return;
				}
			} else {
				setStatus("Connection Failed");
				scanner.close();
				return;
			}

			// only get STR; lines
			clearCombobox();

			// Only lines beginning "STR;" become records. A line that fails to parse is dropped
			// silently by the empty catch, so one malformed entry does not abort the table.
			while (scanner.hasNextLine()) {
				line = scanner.nextLine();
				if (line.startsWith("STR;"))
					try {
						DataStreamRecord record = new DataStreamRecord(line);
						records.add(record);
					} catch (Exception e) {
					}
			}

			scanner.close();

			// Sorting case-insensitively keeps the combo alphabetical. If two records share a
			// mountpoint name, both appear in the combo but the map keeps only the later one.
			Collections.sort(records, new Comparator<DataStreamRecord>() {
				public int compare(DataStreamRecord arg0, DataStreamRecord arg1) {
					return arg0.mountpoint.compareToIgnoreCase(arg1.mountpoint);
				}
			});

			for (DataStreamRecord r : records) {
				datastreams.put(r.mountpoint, r);
				addComboboxItem(r.mountpoint);
			}

			// Preselects the mountpoint remembered from the last successful connect if it is still
			// offered, otherwise the first entry.
			comboboxDefault();

			updateState();

			setStatus("Mountpoints Received");      
		}

		/**
		 * syncExec blocks this worker until the UI thread has applied the text, so status updates
		 * appear in call order.
		 */
		private void setStatus(final String status) {
			main.display.syncExec(new Runnable() {
				public void run() {
					lblStatusField.setText(status);
				}
			});
		}

		private void updateState() {
			main.display.syncExec(new Runnable() {
				public void run() {
					comboBoxMountpoint.setEnabled(true);
				}
			});
		}

		/**
		 * The map is cleared on the UI thread, the same thread on which the host and port modify
		 * listeners clear it.
		 */
		private void clearCombobox() {
			main.display.syncExec(new Runnable() {
				public void run() {
					datastreams.clear();
					comboBoxMountpoint.removeAll();
				}
			});
		}

		private void addComboboxItem(final String s) {
			main.display.syncExec(new Runnable() {
				public void run() {
					comboBoxMountpoint.add(s);
				}
			});
		}

		/**
		 * The preference is read inside the UI runnable, alongside the combo it selects in.
		 */
		private void comboboxDefault() {
			main.display.syncExec(new Runnable() {
				public void run() {
					String s = main.preferences.get(PREFERENCE_MOUNTPOINT, "");
					if (!s.equals("") && datastreams.containsKey(s))
						comboBoxMountpoint.select(comboBoxMountpoint.indexOf(s));
					else if (comboBoxMountpoint.getItemCount() > 0)
						comboBoxMountpoint.select(0);
				}
			});
		}
	}

	/**
	 * Opens the chosen mountpoint's stream. It sends the request with any authorisation header and
	 * optional GGA sentence, parses the response headers byte by byte, then hands control to
	 * forwardGNSS, which loops and reconnects until the user disconnects.
	 */
	public class GNSSRequester implements Runnable {
		final String host;
		final InetAddress ip;
		final int port;
		final String username;
		final String password;

		final DataStreamRecord record;

		/**
		 * Starts at zero, so the first comparison in run() always passes. It is then moved 30 s
		 * ahead once forwardGNSS returns.
		 */
		private long nmeaTimeout = 0;

		public GNSSRequester(DataStreamRecord record) throws UnknownHostException, Exception {
			host = textFieldHost.getText();
			ip = InetAddress.getByName(host);
			port = Integer.parseInt(textFieldPort.getText());
			username = textFieldUsername.getText();
			password = textFieldPassword.getText();

			this.record = record;
		}

		public void run() {
			try {
				if (clientSocket != null)
					clientSocket.close();
				clientSocket = new Socket();
				// The 5 s read timeout also applies while streaming. A caster silent for 5 s
				// raises SocketTimeoutException inside forwardGNSS, which its IOException catch
				// treats as a lost connection.
				clientSocket.setSoTimeout(5000);
				clientSocket.connect(new InetSocketAddress(ip, port), 5000);

				outputStream = new BufferedOutputStream(clientSocket.getOutputStream());
				inputStream = clientSocket.getInputStream();

				// build authorisation header for "Basic Access authentication"
				String authorisationHeader = "";
				// The authentication character comes from the sourcetable record: 'N' adds no
				// header, 'B' or an unset char value of 0 adds Basic, 'D' is reported as
				// unsupported, and any other value sets a status and ends the run.
				if (record.authentication == 'N') {
					// no authorisation needed, don't add any authorisation headers
				} else {
					if (record.authentication == 'B' || record.authentication == 0) {
						// "Basic Access Authentication"
						String base64String = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
						authorisationHeader = "Authorization: Basic " + base64String;
					} else if (record.authentication == 'D') {
						// "Digest Access Authentication" is not supported
						setStatus("Unsupported authentication");
						clientSocket.close();
					} else {
						// unknown authorisation requirements
						setStatus("Unsupported authentication. Attempting connection anyway");
						clientSocket.close();
						return;
					}
				}

				String NMEAGGAString = "";
				// The GGA sentence is built only when the record's nmea field is 1.
				if (record.nmea == 1) {
					Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					String time = String.format(Locale.ENGLISH, "%02d%02d%02d.%03d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));
					
					// position[0] and position[1] are converted from radians to degrees;
					// position[2] is used directly as altitude.
					double latitudeDecimalDegrees = main.anPacket20.position[0] * 180 / Math.PI;
					char latitudeCharacter = latitudeDecimalDegrees < 0 ? 'S' : 'N';
					// Latitude is written as ddmm.mmmmmmm. For example, -33.8675° gives 'S', 33
					// degrees and 0.8675*60 = 52.05 minutes, which yields "3352.0500000", the
					// minutes being zero-padded to width 10 with 7 decimals.
					String latitude = String.format(Locale.ENGLISH, "%02d%010.7f", (int) Math.abs(latitudeDecimalDegrees), Math.abs(latitudeDecimalDegrees - (int) latitudeDecimalDegrees) * 60);
					
					double longitudeDecimalDegrees = main.anPacket20.position[1] * 180 / Math.PI;
					char longitudeCharacter = longitudeDecimalDegrees < 0 ? 'W' : 'E';
					// Longitude uses three degree digits. For example, 151.2° gives 'E', 151
					// degrees and 0.2*60 = 12 minutes, which yields "15112.0000000".
					String longitude = String.format(Locale.ENGLISH, "%03d%010.7f", (int) Math.abs(longitudeDecimalDegrees), Math.abs(longitudeDecimalDegrees - (int) longitudeDecimalDegrees) * 60);
					
					// Fix quality, satellite count and HDOP are constants, and the height field
					// repeats the altitude value.
					int quality = 1;  // fix quality reported as a valid GPS fix
					int numberSatellites = 10;
					double horizontalDilution = 2.0;
					double altitude = main.anPacket20.position[2];
					double height = altitude;

					DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
					DecimalFormat df = new DecimalFormat("#.##", decimalFormatSymbols);
					String checkSumData = "GPGGA," + time + "," + latitude + "," + latitudeCharacter + "," + longitude + "," + longitudeCharacter + "," + quality + "," + numberSatellites + "," + horizontalDilution + "," + df.format(altitude) + ",M," + df.format(height) +  ",M,,";
					// The checksum XORs every character between '$' and '*', then prints as two
					// uppercase hex digits. For example, "AB" gives 0x41^0x42 = 0x03, so "*03".
					int checksum = 0;
					for (char c: checkSumData.toCharArray()) {
						checksum ^= c;
					}
					NMEAGGAString = "$" + checkSumData + "*" + String.format("%02X", checksum);
					
					// Logged only while debug logging is active and the NMEA file opened.
					write_nmea(NMEAGGAString);
				}
				
				// The authorisation and Ntrip-GGA headers are included only when non-empty. The
				// same byte array is resent by reconnect, so reconnects carry the GGA sentence
				// built here.
				byte[] request = ("GET /" + record.mountpoint + " HTTP/1.1\r\n" +
						"Host: " + host + ":" + port + "\r\n" +
						"Ntrip-Version: Ntrip/2.0\r\n" +
						"User-Agent: NTRIP SpatialManager/2.0\r\n" +
						"Accept: */*\r\n" +
						(authorisationHeader.equals("") ? "" : (authorisationHeader + "\r\n")) +
						(NMEAGGAString.equals("")? "" : "Ntrip-GGA: " + NMEAGGAString + "\r\n") +
						"Connection: close\r\n\r\n").getBytes();

				outputStream.write(request, 0, request.length);
				outputStream.flush();

				String line = "";
				String version = "";
				String status = "";
				String contentType = "";
				String transferEncoding = "";

				int tmp;

				// read reply status line
				line = "";
				// Bytes are read one at a time so no stream payload after the headers is consumed
				// into a buffer. Lines keep their trailing '\r', so the header terminator reads as
				// "\r", which matches ^\s+$.
				tmp = inputStream.read();
				while (tmp != -1 && tmp != '\n') {
					line += (char) tmp;
					tmp = inputStream.read();
				}

				status = line;

				// read header lines
				while (status.contains("HTTP") && !Pattern.matches("^\\s+$", line) && !line.equals("")) {
					line = "";
					tmp = inputStream.read();
					while (tmp != -1 && tmp != '\n') {
						line += (char) tmp;
						tmp = inputStream.read();
					}
					if (line.contains("Ntrip-Version:"))
						version = line;
					else if (line.contains("Content-Type:"))
						contentType = line;
					else if (line.contains("Transfer-Encoding:"))
						transferEncoding = line;  //check for chunked encoding.

				}

				// checkStatus sets the status text itself and closes the socket on every rejecting
				// branch.
				if (!checkStatus(status, version, contentType)) {
					updateStateDisconnected();
					return;
				}

				updateStateConnected();
				// Settings are saved only once the caster has accepted the mountpoint request.
				setPreferences();

					// The choice of periodic GGA sending is made once here and then holds for
					// every reconnect inside forwardGNSS, which returns only after stayConnected
					// is cleared.
					if (record.nmea == 1 && nmeaTimeout < System.currentTimeMillis()) {
						forwardGNSS(request, transferEncoding.contains("chunked"), true);
						nmeaTimeout = System.currentTimeMillis() + 30000;
					} else {
						forwardGNSS(request, transferEncoding.contains("chunked"), false);
					}
				
			} catch (SocketTimeoutException e1) {
				// Reached on a timeout while connecting or reading headers; shutting down input
				// stops any further reads on this socket.
				setStatus("Server timeout");
				try {
					clientSocket.shutdownInput();
				} catch (IOException e) {
					e.printStackTrace();
				}
				updateStateDisconnected();
			} catch (IOException e) {
				setStatus("Connection error");
				updateStateDisconnected();
			}
		}

		/**
		 * Each pass of the outer loop serves one connection. It wraps the stream if chunked,
		 * starts the GGA thread if needed, and copies reads into packets until end of stream or an
		 * error. It then stops the GGA thread and reconnects, and the next pass uses the streams
		 * reconnect installed.
		 */
		private void forwardGNSS(byte[] request, boolean usesChunkedEncoding, boolean sendNMEA) {
				
			while (stayConnected) {
				
				Thread gga_thread = null;
				
				try {
					// A fresh packet is created per pass and reused for every read in that pass.
					ANPacket anPacket = new ANPacket(255, 55);
					int bytesReceived;

					// After a reconnect, inputStream is the new raw socket stream, so the chunked
					// wrapper is reapplied on each pass. ChunkedInputStream strips the chunk-size
					// lines and returns only payload bytes.
					if (usesChunkedEncoding) {
						// decode connection as chunked encoding
						inputStream = new ChunkedInputStream(inputStream);
					}
					
	
					if (sendNMEA) {

						// Every 15 s, rebuilds the GGA sentence from the current position and
						// writes it to whichever outputStream the field holds. The thread ends on
						// interrupt or on the first write failure.
						Runnable nmeaRunnable = () -> {

							while (!Thread.currentThread().isInterrupted()) {
								
								try {
									Thread.sleep(15000);
								} catch (InterruptedException e) {
									break;
								}
									String NMEAGGAString = "";
									Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
									String time = String.format(Locale.ENGLISH, "%02d%02d%02d.%03d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));
									
									double latitudeDecimalDegrees = main.anPacket20.position[0] * 180 / Math.PI;
									char latitudeCharacter = latitudeDecimalDegrees < 0 ? 'S' : 'N';
									String latitude = String.format(Locale.ENGLISH, "%02d%010.7f", (int) Math.abs(latitudeDecimalDegrees), Math.abs(latitudeDecimalDegrees - (int) latitudeDecimalDegrees) * 60);
									
									double longitudeDecimalDegrees = main.anPacket20.position[1] * 180 / Math.PI;
									char longitudeCharacter = longitudeDecimalDegrees < 0 ? 'W' : 'E';
									String longitude = String.format(Locale.ENGLISH, "%03d%010.7f", (int) Math.abs(longitudeDecimalDegrees), Math.abs(longitudeDecimalDegrees - (int) longitudeDecimalDegrees) * 60);
									
									int quality = 1;  // fix quality reported as a valid GPS fix
									int numberSatellites = 10;
									double horizontalDilution = 2.0;
									double altitude = main.anPacket20.position[2];
									double height = altitude;
									
									DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
									DecimalFormat df = new DecimalFormat("#.##", decimalFormatSymbols);
									String checkSumData = "GPGGA," + time + "," + latitude + "," + latitudeCharacter + "," + longitude + "," + longitudeCharacter + "," + quality + "," + numberSatellites + "," + horizontalDilution + "," + df.format(altitude) + ",M," + df.format(height) +  ",M,,";
									int checksum = 0;
									for (char c: checkSumData.toCharArray()) {
										checksum ^= c;
									}
									NMEAGGAString = "$" + checkSumData + "*" + String.format("%02X", checksum);
									write_nmea(NMEAGGAString);

								
									try {
										outputStream.write((NMEAGGAString + "\r\n").getBytes());
										outputStream.flush();
									} catch (IOException e) {
										break;
									}
								}
							};

						gga_thread = new Thread(nmeaRunnable);
						gga_thread.start();
					}
					
					// The copy loop ends on interrupt, on the GGA thread dying after a failed
					// write, or on a read returning -1 or 0. A read error, including a timeout,
					// jumps to the catch instead.
					while (!Thread.currentThread().isInterrupted() && (!sendNMEA || gga_thread.isAlive()) && 
							(bytesReceived = inputStream.read(anPacket.data, 0, 255)) > 0) {
						// The buffer is reused across reads, so the length records how many bytes
						// this read delivered.
						anPacket.length = bytesReceived;


						// Raw bytes are logged before encoding, which keeps the RTCM file a
						// byte-exact copy of the caster stream.
						if (Main.debugging && Main.loggingEnabled && rtcmWriter != null) {
							rtcmWriter.write(anPacket.data, 0, bytesReceived);
							rtcmWriter.flush();
						}

						// Blocks are forwarded in the order received, one encoded packet per read.
						main.transmitData(ANPacketDecoder.packetEncode(anPacket));
					}

					// The GGA thread is stopped and joined before reconnecting, so it cannot write
					// to the outputStream that reconnect replaces.
					if (gga_thread != null) {
						if (gga_thread.isAlive())
							gga_thread.interrupt();
						
						try {
							gga_thread.join();
						} catch (InterruptedException e) {}
					}
					
					// A stream that ends while the user still wants it triggers a reconnect; the
					// outer while then starts a new pass on the new streams.
					if (!Thread.currentThread().isInterrupted() && stayConnected) {
						setStatus("Server connection lost");
						reconnect(request);
					}
				} catch (IOException e) {

					if (gga_thread != null) {
						if (gga_thread.isAlive())
							gga_thread.interrupt();
						
						try {
							gga_thread.join();
						} catch (InterruptedException e1) {}
					}
					
					// A read error with the flag still set means the link dropped, so reconnect
					// runs. With the flag cleared, the error came from the user's Disconnect
					// closing the socket, so the UI is reset and the outer loop ends.
					if (stayConnected) { //continue
						setStatus("Server connection lost");
						reconnect(request);
					} else { //close
						setStatus("Disconnected");
						updateStateDisconnected();
					}
				}
			}

		}

		/**
		 * Retries until a caster reply passes checkStatus or stayConnected is cleared. Each
		 * attempt opens a fresh socket, resends the original request bytes and parses the headers
		 * again, sleeping the backoff delay between failures. An interrupted sleep, as from
		 * Disconnect, returns at once.
		 */
		private void reconnect(byte[] request) {

			boolean reconnected = false;
			int attempt = 1;
			int reconnectDelay = MINIMUM_RECONNECT_INTERVAL;

			while (!reconnected && stayConnected) {

				try {

					setStatus("Reconnecting... #" + attempt);

					// For example, attempt 3 waits 10000*2^2 = 40000 ms, and attempt 6 computes
					// 320000 ms, which is capped to 300000.
					reconnectDelay = (int) (MINIMUM_RECONNECT_INTERVAL * Math.pow(RECONNECT_BACKOFF_FACTOR, attempt - 1));
					if (reconnectDelay > MAXIMUM_RECONNECT_INTERVAL)
						reconnectDelay = MAXIMUM_RECONNECT_INTERVAL;

					if (clientSocket != null) {
						clientSocket.close();
					}
					clientSocket = new Socket();
					// The restored streaming socket keeps this 3 s read timeout rather than the 5
					// s used for the first connection.
					clientSocket.setSoTimeout(3000);
					clientSocket.connect(new InetSocketAddress(ip, port), 3000);

					outputStream = new BufferedOutputStream(clientSocket.getOutputStream());
					inputStream = clientSocket.getInputStream();

					// request the same mountpoint again
					outputStream.write(request, 0, request.length);
					outputStream.flush();

					String line = "";
					String version = "";
					String status = "";
					String contentType = "";

					int tmp;

					// read reply status line
					line = "";
					tmp = inputStream.read();
					while (tmp != -1 && tmp != '\n') {
						line += (char) tmp;
						tmp = inputStream.read();
					}

					status = line;

					// read header fields
					while (status.contains("HTTP") && !Pattern.matches("^\\s+$", line) && !line.equals("")) {
						line = "";
						tmp = inputStream.read();
						while (tmp != -1 && tmp != '\n') {
							line += (char) tmp;
							tmp = inputStream.read();
						}
						if (line.contains("Ntrip-Version:"))
							version = line;
						else if (line.contains("Content-Type:"))
							contentType = line;
					}

					// On rejection, checkStatus has already closed the socket, so the next attempt
					// starts from a new one.
					if (checkStatus(status, version, contentType)) {
						reconnected = true;
						setStatus("Connected");
					}
				} catch (IOException e) {
					// connection error, retry after the delay
				}

				if (!reconnected) {
					attempt++;
					try {
						Thread.sleep(reconnectDelay);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}

		/**
		 * Maps the status line, version header and content type to a status message. It returns
		 * true only for the accepted cases and closes the socket on every rejecting branch.
		 */
		private boolean checkStatus(String status, String version, String contentType) {
			try {
				// An NTRIP 1.0 caster answers a valid stream with "ICY 200 OK". "SOURCETABLE 200
				// OK" means it did not know the mountpoint and sent its table instead.
				if (version == "" || version.contains("Ntrip/1.0")) {
					if (status.contains("ICY 200 OK") || status.contains("HTTP/1.0 200 OK") || status.contains("HTTP/1.1 200 OK")) {
						setStatus("Connected");
						return true;
					} else {
						if (status.contains("SOURCETABLE 200 OK")) {
							setStatus("Invalid Mountpoint");
							clientSocket.close();
							return false;
						} else if (status.contains("HTTP/1.0 401 Unauthorized") || status.contains("HTTP/1.1 401 Unauthorized")) {
							setStatus("Unauthorized");
							clientSocket.close();
							return false;
						} else {
							setStatus("Unknown Error");
							clientSocket.close();
							return false;
						}
					}
				} else if (version.contains("Ntrip/2.0")) {
					// Under NTRIP 2.0 a 200 must carry gnss/data. gnss/sourcetable again signals
					// an unknown mountpoint.
					if (status.contains("HTTP/1.0 200 OK") || status.contains("HTTP/1.1 200 OK")) {
						if (contentType.contains("gnss/data")) {
							setStatus("Connected");
							return true;
						} else if (contentType.contains("gnss/sourcetable")) {
							setStatus("Invalid Mountpoint");
							clientSocket.close();
							return false;
						} else {
							setStatus("Unknown Error");
							clientSocket.close();
							return false;
						}
					} else if (status.contains("HTTP/1.0 401 Unauthorized") || status.contains("HTTP/1.1 401 Unauthorized")) {
						setStatus("Unauthorized");
						clientSocket.close();
						return false;
					} else {
						setStatus("Unknown Error");
						clientSocket.close();
						return false;
					}
				} else {
					setStatus("Unsupported NTRIP version");
					clientSocket.close();
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return true;
		}

		/**
		 * Sends an unauthenticated request on its own socket, a try-with-resources local that
		 * hides the shared field. It collects realm, qop, nonce and opaque from the challenge
		 * headers and builds a Digest header where response = MD5(HA1:nonce:HA2). Any I/O failure
		 * returns an empty string.
		 */
		public String getDigestAccessAuthorisation() {
			String authorisationHeader = "";

			try (Socket clientSocket = new Socket()) {
				clientSocket.setSoTimeout(5000);
				clientSocket.connect(new InetSocketAddress(ip, port), 5000);

				BufferedOutputStream outputStream = new BufferedOutputStream(clientSocket.getOutputStream());
				BufferedInputStream inputStream = new BufferedInputStream(clientSocket.getInputStream());

				byte[] request = new StringBuilder()
						.append("GET /")
						.append(record.mountpoint)
						.append(" HTTP/1.1\r\n")
						.append("Host: ")
						.append(host)
						.append(":")
						.append(port)
						.append("\r\n")
						.append("Ntrip-Version: Ntrip/2.0\r\n")
						.append("User-Agent: NTRIP ")
						.append(Main.programTitle())
						.append("/")
						.append("6.20")
						.append("\r\n")
						.append("Accept: */*\r\n")
						.append("Connection: close\r\n\r\n")
						.toString().getBytes();

				outputStream.write(request, 0, request.length);
				outputStream.flush();

				String status = "";
				String realm = "";
				String qop = "";
				String nonce = "";
				String opaque = "";

				int tmp;

				Matcher m;

				// read reply status line
				String line = "";
				tmp = inputStream.read();
				while (tmp != -1 && tmp != '\n') {
					line += (char) tmp;
					tmp = inputStream.read();
				}

				status = line;

				// read header lines
				while (status.contains("HTTP") && !Pattern.matches("^\\s+$", line)) {
					line = "";
					tmp = inputStream.read();
					while (tmp != -1 && tmp != '\n') {
						line += (char) tmp;
						tmp = inputStream.read();
					}

					// Each header line is tested against the keywords in order and feeds only the
					// first one it contains. The greedy (.*) captures from the quote after the key
					// to the last quote on the line.
					if (line.contains("Digest realm=")) {
						m = Pattern.compile("realm=\"(.*)\"").matcher(line);
						if (m.find())
							realm = m.group(1);
					} else if (line.contains("qop=")) {
						m = Pattern.compile("qop=\"(.*)\"").matcher(line);
						if (m.find())
							qop = m.group(1);
					} else if (line.contains("nonce=")) {
						m = Pattern.compile("nonce=\"(.*)\"").matcher(line);
						if (m.find())
							nonce = m.group(1);
					} else if (line.contains("opaque=")) {
						m = Pattern.compile("opaque=\"(.*)\"").matcher(line);
						if (m.find())
							opaque = m.group(1);
					}
				}

				// HA1 = MD5(username:realm:password) and HA2 = MD5("GET:/" + mountpoint), each as
				// 32 lowercase hex characters from MD5.getMD5.
				String ha1 = MD5.getMD5(username + ":" + realm + ":" + password);
				String ha2 = MD5.getMD5("GET:/" + record.mountpoint);
				String response = MD5.getMD5(ha1 + ":" + nonce + ":" + ha2);

				authorisationHeader = "Digest "
						+ "username=" + username + ",\n"
						+ "realm=\"" + realm + "\",\n"
						+ "nonce=\"" + nonce + "\",\n"
						+ "uri=\"/" + record.mountpoint + "\",\n"
						+ "qop=auth,\n"
						+ "nc=00000001,\n"
						+ "cnonce=\"" + "0a4f113b" + "\",\n"
						+ "response=\"" + response + "\",\n"
						+ "opaque=\"" + opaque + "\"\n";

				clientSocket.close();
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return authorisationHeader;
		}

		private void setStatus(final String status) {
			main.display.syncExec(new Runnable() {
				public void run() {
					lblStatusField.setText(status);
				}
			});
		}

		/**
		 * Reapplies the connected UI lock on the UI thread once the caster has accepted the
		 * request.
		 */
		private void updateStateConnected() {
			main.display.syncExec(new Runnable() {
				public void run() {
					stayConnected = true;
					btnConnect.setText("Disconnect");
					comboBoxMountpoint.setEnabled(false);
					textFieldHost.setEnabled(false);
					textFieldPort.setEnabled(false);
					textFieldUsername.setEnabled(false);
					textFieldPassword.setEnabled(false);
					btnGetMountpoints.setEnabled(false);
				}
			});
		}

		/**
		 * Log files are closed on the calling worker thread before the UI is restored and
		 * stayConnected is cleared on the UI thread.
		 */
		private void updateStateDisconnected() {
			close_log_files();
			
			main.display.syncExec(new Runnable() {
				public void run() {
					stayConnected = false;
					btnConnect.setText("Connect");
					comboBoxMountpoint.setEnabled(true);
					textFieldHost.setEnabled(true);
					textFieldPort.setEnabled(true);
					textFieldUsername.setEnabled(true);
					textFieldPassword.setEnabled(true);
					btnGetMountpoints.setEnabled(true);
				}
			});
		}

		/**
		 * Runs on the UI thread because it reads the widgets. All fields, the password included,
		 * are written as entered, and flush persists them to the backing store.
		 */
		private void setPreferences() {
			main.display.syncExec(new Runnable() {
				public void run() {
					try {
						main.preferences.put(PREFERENCE_MOUNTPOINT, comboBoxMountpoint.getText());
						main.preferences.put(PREFERENCE_HOST, textFieldHost.getText());
						main.preferences.put(PREFERENCE_PORT, textFieldPort.getText());
						main.preferences.put(PREFERENCE_USERNAME, textFieldUsername.getText());
						main.preferences.put(PREFERENCE_PASSWORD, textFieldPassword.getText());
						main.preferences.put(PREFERENCE_MOUNTPOINT, comboBoxMountpoint.getText());
						main.preferences.flush();
					} catch (BackingStoreException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * One STR line of a sourcetable, split on ';' into fields in their fixed sourcetable order.
	 * Public fields are read by GNSSRequester (mountpoint, authentication, nmea) and by the
	 * Connect handler.
	 */
	public class DataStreamRecord {
		public String type;
		public String mountpoint;
		public String identifier;
		public String format;
		public String formatDetails;
		public int carrier;
		public String navSystem;
		public String network;
		public String country;
		public double latitude;
		public double longitude;
		public int nmea;
		public int solution;
		public String generator;
		public String compression;
		public char authentication;
		public char fee;
		public int bitrate;
		public String misc;

		/**
		 * For example, "STR;MP1;Id;RTCM
		 * 3.2;1004(1);2;GPS;Net;XYZ;-33.87;151.21;1;0;gen;none;B;N;9600;x" gives mountpoint "MP1",
		 * nmea 1, authentication 'B' and bitrate 9600. A non-numeric latitude, longitude, nmea or
		 * solution field throws, and MountpointsRequester drops the line.
		 */
		public DataStreamRecord(String recordString) throws Exception {
			Scanner scanner = new Scanner(recordString);
			scanner.useDelimiter(";");
			scanner.useLocale(Locale.ENGLISH);

			type = scanner.next();
			mountpoint = scanner.next();
			identifier = scanner.next();
			format = scanner.next();
			formatDetails = scanner.next();
			// A non-numeric carrier token is consumed and recorded as 0, so the fields after it
			// stay aligned.
			if (scanner.hasNextInt())
				carrier = scanner.nextInt();
			else {
				// carrier is not a number
				scanner.next();
				carrier = 0; // unknown carrier
			}
			navSystem = scanner.next();
			network = scanner.next();
			country = scanner.next();

			latitude = scanner.nextDouble();
			longitude = scanner.nextDouble();

			nmea = scanner.nextInt();
			solution = scanner.nextInt();
			generator = scanner.next();
			compression = scanner.next();
			// Only the first character of the authentication and fee fields is kept, for example
			// "B" becomes 'B'.
			authentication = scanner.next().charAt(0);
			fee = scanner.next().charAt(0);

			// A non-numeric bitrate is skipped and leaves the field at 0; a missing one is
			// tolerated.
			if (scanner.hasNextInt()) {
				bitrate = scanner.nextInt();
			} else {
				if (scanner.hasNext())
					scanner.next(); // bitrate is not a number
			}

			if (scanner.hasNext())
				misc = scanner.next();

			scanner.close();
		}

		/**
		 * Prints every parsed field to standard output, one per line, for inspection.
		 */
		public void consoleOutput() {
			System.out.println(
					"type = " + type + "\n" +
							"mountpoint = " + mountpoint + "\n" +
							"identifier = " + identifier + "\n" +
							"format = " + format + "\n" +
							"formatDetails = " + formatDetails + "\n" +
							"carrier = " + carrier + "\n" +
							"navSystem = " + navSystem + "\n" +
							"network = " + network + "\n" +
							"country = " + country + "\n" +
							"latitude = " + latitude + "\n" +
							"longitude = " + longitude + "\n" +
							"nmea = " + nmea + "\n" +
							"solution = " + solution + "\n" +
							"generator = " + generator + "\n" +
							"compression = " + compression + "\n" +
							"authentication = " + authentication + "\n" +
							"fee = " + fee + "\n" +
							"bitrate = " + bitrate + "\n" +
							"misc = " + misc + "\n");
		}

		@Override
		public String toString() {
			return mountpoint;
		}
	}

	public static class MD5 {
		/**
		 * Hex is produced through a positive BigInteger, which drops leading zero nibbles. For
		 * example, a digest starting 0x0a prints as "a…" with 31 characters, so it is padded back
		 * to 32. Returns "" if MD5 is unavailable.
		 */
		public static String getMD5(String input) {
			String hash = "";
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] messageDigest = md.digest(input.getBytes());
				BigInteger number = new BigInteger(1, messageDigest);
				hash = number.toString(16);

				// Zero pad until 32 chars
				while (hash.length() < 32)
					hash = "0" + hash;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return hash;
		}
	}

	/**
	 * Appends CRLF to each sentence and flushes at once, so the log stays current. The first write
	 * failure turns NMEA logging off for the rest of the session.
	 */
	private void write_nmea(String NMEAGGAString) {
		if (Main.debugging && Main.loggingEnabled && nmeaWriter != null) {
			try {
				nmeaWriter.write(NMEAGGAString + "\r\n");
				nmeaWriter.flush();
			} catch (IOException e1) {
				nmeaWriter = null;
			}
		}
	}
	
	/**
	 * Called from updateStateDisconnected on the worker thread. Close failures are ignored because
	 * there is nothing further to do with the file.
	 */
	private void close_log_files() {
		if(nmeaWriter != null) {
			try {
				nmeaWriter.close();
				
			} catch (IOException e) {
				//Nothing to do...
			}
		}
		
		if (rtcmWriter != null) {
			try {
				rtcmWriter.close();	
			} catch (IOException e) {
				//Nothing to do...
			}
		}
	}
	
	/**
	 * On key release, selects the first item whose lowercase form starts with the typed text,
	 * fills in the full name and highlights the completed tail so further typing replaces it. For
	 * example, with items ABC1 and ABD2, typing "ab" shows "ABC1" with "C1" highlighted.
	 */
	public static void addAutoCompleteFeature(final Combo combo) {
		combo.addKeyListener(new KeyAdapter() {
			public void keyReleased(final KeyEvent keyEvent) {
				Combo cmb = (Combo) keyEvent.getSource();
				setClosestMatch(cmb);
			}

			public void keyPressed(final KeyEvent keyEvent) {
				// Backspace is handled on key press by extending the selection one character left,
				// so the key deletes a typed character as well as the highlighted completion.
				if (keyEvent.keyCode == SWT.BS) {
					Combo cmb = (Combo) keyEvent.getSource();
					Point pt = cmb.getSelection();
					cmb.setSelection(new Point(Math.max(0, pt.x - 1), pt.y));
				}
			}

			private void setClosestMatch(Combo cmb) {
				final String str = cmb.getText();
				final String[] cItems = cmb.getItems();
				int index = -1;

				for (int i = 0; i < cItems.length; i++) {
					if (cItems[i].toLowerCase().startsWith(str.toLowerCase())) {
						index = i;
						currentAutoCompleteIndex = i;
						break;
					}
				}
				int moveBack = 0;
				Point pt = cmb.getSelection();
				// With no match, the last matched index is reused and the caret moved back one.
				// For example, typing "abx" after the example above returns to "ABC1" with "C1"
				// selected.
				if (index == -1) {
					moveBack = 1;
					index = currentAutoCompleteIndex;
				}

				// Guards against the remembered index pointing past a list that has since shrunk
				// or emptied.
				if (index < cItems.length) {
					cmb.select(index);
					cmb.setText(cItems[index]);
					cmb.setSelection(new Point(Math.max(0, pt.x - moveBack), cItems[index].length()));
				}
			}
		});
	}
}
