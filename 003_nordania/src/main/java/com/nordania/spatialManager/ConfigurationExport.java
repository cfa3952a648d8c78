/*
 * Lets the user save a connected device's configuration packets to an .anpp file, and send such a
 * file's packets back to the device, from a small SWT dialog. Export sends one request that lists
 * the wanted packet IDs. update() collects the matching replies until it holds one per ID and then
 * writes them to the file. A timer re-requests the configuration up to
 * CONFIGURATION_EXPORT_RETRIES times, then saves whatever arrived. Import decodes the file,
 * reorders the packets that change the link, and sends them one at a time, moving on at each
 * acknowledge or when retries run out, and reconnecting when a packet changes baud, IP or ports.
 * The flags, packetIndex, retries and the packet list are shared by the button handlers, update()
 * and the timer task, and all of them touch these on the UI thread.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket0;
import com.nordania.anPackets.ANPacket11;
import com.nordania.anPackets.ANPacket13;
import com.nordania.anPackets.ANPacket182;
import com.nordania.anPackets.ANPacket202;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ConfigurationExport {

	/**
	 * Import sends a packet and then waits this long for its acknowledge before the timer task
	 * resends it.
	 */
	protected final static long CONFIGURATION_IMPORT_TIMEOUT_MS = 500;
	protected final static long COMPASS_CONFIGURATION_IMPORT_TIMEOUT_MS = 2000;
	protected final static int CONFIGURATION_IMPORT_RETRIES = 5;
	/**
	 * Export waits this long for the whole set of replies before it re-requests or gives up.
	 */
	protected final static long CONFIGURATION_EXPORT_TIMEOUT_MS = 10000;
	protected final static int CONFIGURATION_EXPORT_RETRIES = 1;
	/**
	 * The deadlines below bound how long import keeps reconnecting after a 202 or 11 packet
	 * becomes current, counted from the moment it is sent.
	 */
	protected final static long DATAPORTS_IMPORT_TIMEOUT_MS = 15000;
	protected final static long NETWORK_IMPORT_TIMEOUT_MS = 5000;

	private Shell shell = null;
	private Main main;
	private String configurationFilename = "";
	private Label lblImportStatus;

	private Timer configTimer;

	private long configurationImportTimeout = CONFIGURATION_IMPORT_TIMEOUT_MS;
	private boolean exporting, importing;
	/**
	 * packetIndex points into configurationPackets during import. retries counts resends of the
	 * current request or packet and is shared by export and import.
	 */
	private int packetIndex, retries = 0;
	/**
	 * Absolute deadline in System.currentTimeMillis() terms, set in attemptNextPacketImport for
	 * packets 202 and 11.
	 */
	private long networkTimeout = 0;
	private int importFailures = 0;
	/**
	 * On export this holds the replies in arrival order, plus null placeholders. On import it
	 * holds the file's packets in send order.
	 */
	private ArrayList<ANPacket> configurationPackets = new ArrayList<>(); 
	/**
	 * Active ID list. Its order is the order of the request bytes, and each index also indexes
	 * packetCompleted.
	 */
	private int configurationPacketIDs[] = {182, 180, 181, 184, 185, 186, 188, 189, 192, 194, 195, 196, 3, 198, 199};
	/**
	 * Device-specific alternatives that the constructor's switch can put in place of the default
	 * list.
	 */
	private int spatialDualConfigurationPacketIDs[] = {182, 180, 181, 184, 185, 186, 188, 189, 192, 194, 195, 196, 3, 198, 69, 199};
	private int spatialFOGConfigurationPacketIDs[] = {182, 180, 181, 185, 186, 188, 189, 192, 194, 195, 196, 3, 197, 198, 69, 199};
	private int certusConfigurationPacketIDs[] = {11, 13, 69, 180, 181, 182, 184, 185, 186, 188, 189, 192, 194, 195, 196, 197, 198, 199, 202, 203, 14};
	private int boreasConfigurationPacketIDs[] = {11, 13, 69, 180, 181, 182, 185, 186, 188, 192, 194, 195, 196, 197, 198, 199, 202, 203, 14};
	private int gnssCompassConfigurationPacketIDs[] = {3, 69, 181, 182, 184, 185, 186, 188, 194, 195, 11, 202};
	private int motusConfigurationPacketIDs[] = {182, 180, 181, 185, 186, 188, 189, 192, 194, 195, 196, 3, 198, 199};
	/**
	 * Parallel to configurationPacketIDs. Its Boolean elements start null, so both buttons fill it
	 * with false before they set exporting or importing, which update() and the timer test.
	 */
	private Boolean packetCompleted[];

	public ConfigurationExport(Main main_) {
		shell = null;
		main = main_;
		
		switch(1) {
		case 19:
			configurationPacketIDs = gnssCompassConfigurationPacketIDs;
			configurationImportTimeout = COMPASS_CONFIGURATION_IMPORT_TIMEOUT_MS;
			break;
		case 17:
			configurationPacketIDs = motusConfigurationPacketIDs;
			break;
		case 5:
			configurationPacketIDs = spatialDualConfigurationPacketIDs;
			break;
		case 4:
		case 6:
		case 16:
			configurationPacketIDs = spatialFOGConfigurationPacketIDs;
			break;
		case 26:
			configurationPacketIDs = certusConfigurationPacketIDs;
			break;
		case 28:
			configurationPacketIDs = boreasConfigurationPacketIDs;
			break;
		default: break;
		}

		// The flag array is sized after the switch, so it always matches whichever ID list was
		// chosen.
		packetCompleted = new Boolean[configurationPacketIDs.length];
		exporting = false;
		importing = false;
	}

	/**
	 * The first call builds the window. Later calls reopen the existing shell until disposal sets
	 * shell back to null.
	 */
	public void open() {
		if (shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}
		else {
			shell.open();
		}
	}

	/**
	 * Packets arrive off the UI thread, so the work is queued with asyncExec. The shell is checked
	 * again inside the Runnable because the dialog may close before it runs.
	 */
	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						if (exporting) {
							for (int i = 0; i < configurationPacketIDs.length; i++) {
								// An ID whose flag is already true is ignored, so a repeated reply
								// is stored only once.
								if (packet.id == configurationPacketIDs[i] && !packetCompleted[i]) {
									configurationPackets.add(packet);
									packetCompleted[i] = true;
									
									// For this device and subtype the 184 slot is marked done and
									// a null is added, so the size check below can still reach the
									// ID count. saveConfiguration skips the null.
									if(packet.id == 13) {
										ANPacket13 info = new ANPacket13(packet);
										if(info.deviceID == 0x1A && info.deviceSubType == 1) {
											// Assume No LLN: Skip packet
											for(int j = 0; j < configurationPacketIDs.length; j++) {
												if(configurationPacketIDs[j] == 184) {
													packetCompleted[j] = true;
													configurationPackets.add(null);
													break;
												}
											}
										}
									}
									
									// Completion is judged by list size. With 15 IDs, the 15th
									// stored packet or placeholder triggers the save.
									if (configurationPackets.size() == configurationPacketIDs.length) {
										boolean success = saveConfiguration();
										if (success) {
											lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("export_successful"));
										}
										else {
											lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("unable_to_export_file"));
										}
										exporting = false;
									}
								}
							}
						}
						else if (importing) {
							// Only 4-byte acknowledge packets for the ID now being sent count.
							// Acks for other IDs are dropped and left to the timer.
							if (packet.id == 0 && packet.length == 4) {
								ANPacket0 ack = new ANPacket0(packet);
								if (ack.packetIdBeingAcknowledged == configurationPackets.get(packetIndex).id) {
									// Result 0 moves on to the next packet. Any other result stops
									// the whole import at once rather than skipping the packet.
									if (ack.acknowledgeResult == 0) {
										if (Main.debugging) {
											System.out.println("Acknowledge Received for Packet ID:" + ack.packetIdBeingAcknowledged);
										}

										attemptNextPacketImport();
									}
									else {
										importing = false;
										cancelTimer();
										lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("configuration_failed"));
										if (Main.debugging) {
											System.out.println("Acknowledge Failure ID:" + ack.packetIdBeingAcknowledged + " Result:" + ack.acknowledgeResult);
										}
									}
								}
							}
						}
					}
				}
			});			
		}
	}

	public void requestConfiguration() {
		// One data byte per requested ID. The cast keeps the low 8 bits, so 203 becomes the signed
		// byte -53 but goes on the wire unchanged.
		ANPacket packet = new ANPacket(configurationPacketIDs.length, 1);
		for (int i = 0; i < configurationPacketIDs.length; i++) {
			packet.data[i] = (byte) configurationPacketIDs[i];
		}
		main.transmitData(ANPacketDecoder.packetEncode(packet));
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("configuration_export"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		shell.setMinimumSize(250, 100);
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);

		lblImportStatus = new Label(shell, SWT.NONE);
		GridData gd_lblImportStatus = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_lblImportStatus.widthHint = 300;
		lblImportStatus.setLayoutData(gd_lblImportStatus);
		lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("ready"));

		Button btnExport = new Button(shell, SWT.NONE);
		btnExport.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnExport.setText(main.messages.getString("export"));
		btnExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("ready"));

				DateFormat df = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
				ANPacket3 targetDevice = new ANPacket3();
				targetDevice.deviceID = 1;
				// The name is the device ID string with spaces and '&' removed, then
				// "Configuration_", a yy-MM-dd_HH-mm-ss timestamp and ".anpp".
				configurationFilename = targetDevice.deviceIdString().replace(" ", "").replace("&", "") + "Configuration_" + df.format(new Date()) + ".anpp";

				if (main.deviceConnection) {
					try {
						// An empty log path becomes ".", so the file goes in the working
						// directory, turned into an absolute normalized path below.
						if(Main.logFilePath.isEmpty()) {
							Main.logFilePath = ".";
						}
						configurationFilename = Paths.get(Main.logFilePath, configurationFilename).toAbsolutePath().normalize().toString();
						lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("exporting_file"));

						// Flags and list are reset before exporting is set and the request is
						// sent, so replies to an earlier run cannot mix in. The timer is started
						// before the request for the same reason.
						Arrays.fill(packetCompleted, false);
						exporting = true;
						configurationPackets.clear();
						startTimer(CONFIGURATION_EXPORT_TIMEOUT_MS);
						requestConfiguration();

					} catch (InvalidPathException e) {
						lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("unable_to_export_file"));
					}
				}
				else {
					lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("no_device_connected"));
				}
			}
		});

		Button btnImport = new Button(shell, SWT.NONE);
		btnImport.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnImport.setText(main.messages.getString("import"));
		btnImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("ready"));

				if (main.deviceConnection) {
					FileDialog openDlg = new FileDialog(shell, SWT.OPEN);
					openDlg.setText(main.messages.getString("select_configuration_file"));
					openDlg.setFilterPath(Paths.get(Main.logFilePath).toAbsolutePath().normalize().toString());
					openDlg.setFilterExtensions(new String[] { "*.anpp" });
					openDlg.setFileName(configurationFilename);
					// open() returns null when the user cancels, and that is reported below as no
					// file selected.
					configurationFilename = openDlg.open();

					if (configurationFilename != null) {
						lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("importing_file"));

						Arrays.fill(packetCompleted, false);
						importing = true;
						configurationPackets.clear();

						FileInputStream fileInStream = null;
						BufferedInputStream bufferInStream = null;
						packetIndex = 0;
						importFailures = 0;
						try {
							fileInStream = new FileInputStream(configurationFilename);
							bufferInStream = new BufferedInputStream(fileInStream);
							ANPacketDecoder anPacketDecoder = new ANPacketDecoder();
							int bytesRead = 0;
							// The decoder's buffer is filled from its current length into its free
							// space. The loop ends when read returns -1 at end of file.
							while((bytesRead = bufferInStream.read(anPacketDecoder.buffer, anPacketDecoder.bufferLength, anPacketDecoder.bufferSpace())) > 0) {
								// These holders are reset on each buffered read, so their
								// reordering applies to the packets decoded from that chunk.
								ANPacket baudPacket = null, packetsPeriodPacket = null, ipConfigurationPacket = null, ipDataportsConfigurationPacket = null;
								anPacketDecoder.bufferLength += bytesRead;

								ANPacket packet = null;
								while ((packet = anPacketDecoder.packetDecode()) != null) {
									if (packet.id == 182) {
										baudPacket = packet;
									}
									else if (packet.id == 181) {
										packetsPeriodPacket = packet;
									}
									else if (packet.id == 11) {
										ipConfigurationPacket = packet;
									}
									else if (packet.id == 202) {
										ipDataportsConfigurationPacket = packet;
									}
									else if (packet.id >= 180 && packet.id <= 203) {
										configurationPackets.add(packet);
									}

									for (int idIndex = 0; idIndex < configurationPacketIDs.length; idIndex++) {
										if (packet.id == configurationPacketIDs[idIndex]) {
											packetCompleted[idIndex] = true;
										}
									}									
								}

								// Link-changing packets go after the rest of the chunk. Without a
								// network connection the order is 202, 11, then 182. With one it
								// is 182, 202, then 11, so the link in use is changed last.
								if (packetsPeriodPacket != null) {
									configurationPackets.add(packetsPeriodPacket);
								}
								if (main.networkConnection == null) {
									if (ipDataportsConfigurationPacket != null) {
										configurationPackets.add(ipDataportsConfigurationPacket);
									}
									if (ipConfigurationPacket != null) {
										configurationPackets.add(ipConfigurationPacket);
									}
									if (baudPacket != null) {
										configurationPackets.add(baudPacket);
									}
								}
								else {
									if (baudPacket != null) {
										configurationPackets.add(baudPacket);
									}
									if (ipDataportsConfigurationPacket != null) {
										configurationPackets.add(ipDataportsConfigurationPacket);
									}
									if (ipConfigurationPacket != null) {
										configurationPackets.add(ipConfigurationPacket);
									}
								}
							}
						} catch (IOException exception) {
							lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("cant_read_file"));
						} finally {
							if (fileInStream != null) {
								try {
									fileInStream.close();
								} catch (IOException e) {
								}
							}
						}

						// The log lists only completed IDs in the sent range, and the first packet
						// goes out with its ack timer.
						if (configurationPackets.size() > 0) {
							String importMessage = "Importing Configuration Packets:";
							
							for (int idIndex = 0; idIndex < packetCompleted.length; idIndex++) {
								if (!packetCompleted[idIndex]) {
									// Skip missing packets
									if(Main.debugging) {
										System.out.println("Missing Packet While Importing: " + configurationPacketIDs[idIndex]);
									}
								}
								else if ((configurationPacketIDs[idIndex] >= 180 && configurationPacketIDs[idIndex] <= 203) || configurationPacketIDs[idIndex] == 11) {
									importMessage += " " + configurationPacketIDs[idIndex];
								}
							}
							
							main.addStringToLog(importMessage);
							if(Main.debugging) {
								System.out.println(importMessage);
							}

							main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));
							startTimer(configurationImportTimeout);
						}
						else {
							importing = false;
							lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("unable_to_import_file"));
						}
					}
					else {
						lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("no_file_selected"));
					}
				}
				else {
					lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("no_device_connected"));
				}
			}
		});

		shell.addDisposeListener(new DisposeListener() {
			// Clearing the list and nulling shell makes later update() calls do nothing and lets
			// open() rebuild the window.
			public void widgetDisposed(DisposeEvent disposeEvent) {
				cancelTimer();
				configurationPackets.clear();
				shell.dispose();
				shell = null;
			}
		});
	}

	/**
	 * Each start discards the pending timer and makes a new Timer, because a cancelled
	 * java.util.Timer cannot be scheduled again.
	 */
	private void startTimer(long delay) {
		cancelTimer();
		configTimer = new Timer();
		configTimer.schedule(new configTimeout(), delay); 
	}

	private void cancelTimer() {
		if (configTimer != null) {
			try {
				configTimer.cancel();
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Writes each non-null packet, encoded back to back. The finally block clears the list whether
	 * or not writing succeeded, and the timer is cancelled only on success.
	 */
	private boolean saveConfiguration() {
		boolean success = false;
		FileOutputStream fileOutStream = null;
		try {
			fileOutStream = new FileOutputStream(configurationFilename);
			for (int j = 0; j < configurationPackets.size(); j++) {
				ANPacket packet = configurationPackets.get(j);
				if(packet != null) {
					byte data[] = ANPacketDecoder.packetEncode(packet);
					fileOutStream.write(data);
				}
			}
			cancelTimer();
			success = true;
		} catch (IOException exception) {
			if (Main.debugging) {
				System.out.println(exception);
			}
		} finally {
			configurationPackets.clear();
			if (fileOutStream != null) {
				try {
					fileOutStream.close();
				} catch (IOException e) {
				}
			}
		}
		return success;
	}

	/**
	 * Fires on the Timer thread and hands its work to the UI thread, where every branch reads the
	 * shared state.
	 */
	class configTimeout extends TimerTask {
		public void run() { 
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (exporting && retries < CONFIGURATION_EXPORT_RETRIES) {
						if (Main.debugging) {
							System.out.println("Configuration Export Retry");
						}
						requestConfiguration();
						startTimer(CONFIGURATION_EXPORT_TIMEOUT_MS);
						retries++;
					}
					else if (exporting && retries >= CONFIGURATION_EXPORT_RETRIES) {
						if (Main.debugging) {
							System.out.println("Configuration Export Timeout");
						}
						
						// If any flag is true, the partial set is saved and each missing ID is
						// logged. If none is true, only a timeout is shown.
						boolean packetsWereReceived = Arrays.asList(packetCompleted).contains(true);
						if (packetsWereReceived) {
							for(int i = 0; i < configurationPacketIDs.length; i++) {
								if(!packetCompleted[i]) {
									String missingPacketMessage = "Missing Packet While Exporting: " + configurationPacketIDs[i];
									main.addStringToLog(missingPacketMessage);
									if(Main.debugging) {
										System.out.println(missingPacketMessage);
									}
								}
							}
							saveConfiguration();
							lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("export_missing_packets"));
							if (Main.debugging) {
								System.out.println("Configuration Exported But Packets Are Missing");
							}
						}
						else {
							lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("request_timed_out"));
						}

						exporting = false;
					}

					else if (importing && retries < CONFIGURATION_IMPORT_RETRIES) {
						// Changing device baud rate if needed
						if (configurationPackets.get(packetIndex).id == 182 && main.serialConnected) {
							final ANPacket182 baudratesPacket = new ANPacket182(configurationPackets.get(packetIndex), 0);
							if (shell != null) {
								main.display.asyncExec(new Runnable() {
									public void run() {
										// The new baud is looked up by its text in the baud combo,
										// and a reconnect happens only if that index differs from
										// the current selection.
										int newBaudIndex = main.comboBaudRate.indexOf(baudratesPacket.primaryBaudRate.toString());
										if (main.comboBaudRate.getSelectionIndex() != newBaudIndex) {
											reconnect(newBaudIndex, null, null);
										}
									}
								});
							}
						}
						else if (configurationPackets.get(packetIndex).id == 202 && !main.serialConnected) {
							if (shell != null) {
								lblImportStatus.setText(main.messages.getString("status") + " : Setting up data ports...");
								main.display.asyncExec(new Runnable() {
									public void run() {
										// Waiting for Main window to process 202 packet to connect on new port
										if(main.networkConnection == null) {
											ANPacket202 dataportsPacket = new ANPacket202(configurationPackets.get(packetIndex), 1);
											reconnect(null, null, dataportsPacket.dataPorts[0].tcpUdpPort);
											if(System.currentTimeMillis() > networkTimeout) {
												packetImportFailure();
											}
											else {
												startTimer(1000);
											}
										}
									}
								});
							}
						}
						else if (configurationPackets.get(packetIndex).id == 11 && !main.serialConnected) {
							if (shell != null) {
								lblImportStatus.setText(main.messages.getString("status") + " : Setting up network...");
								main.display.asyncExec(new Runnable() {
									public void run() {
										// Waiting for Main window to process 11 packet to connect on network
										if(main.networkConnection == null) {
											ANPacket11 networkPacket = new ANPacket11(configurationPackets.get(packetIndex), Integer.valueOf(1));
											reconnect(null, networkPacket.ipAddress.getHostAddress(), null);
											if(System.currentTimeMillis() > networkTimeout) {
												packetImportFailure();
											}
											else {
												startTimer(1000);
											}
										}
									}
								});
							}
						}

						if (Main.debugging) {
							System.out.println("Configuration Import Retry on Packet ID " + configurationPackets.get(packetIndex).id);
						}

						// The resend needs a live serial or network link. If neither is up,
						// retries is not incremented, so waiting for a reconnect does not use up
						// resend attempts.
						if(main.serialConnected || main.networkConnection != null) {
							main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));
							startTimer(configurationImportTimeout);
							retries++;
						}
					}
					else if (importing && retries >= CONFIGURATION_IMPORT_RETRIES) {
						packetImportFailure();
					}
				}
			});
		}
	}

	/**
	 * A failure does not stop the import. It is counted for the final summary and the next packet
	 * is sent.
	 */
	private void packetImportFailure() {
		importFailures++;
		String importFailedMessage = "Configuration Import Failed on Packet ID " + configurationPackets.get(packetIndex).id;
		if (Main.debugging) {
			System.out.println(importFailedMessage);
		}
		main.addStringToLog(importFailedMessage);
		attemptNextPacketImport();
	}
	
	/**
	 * Advances only while a later packet exists. It sends that packet, zeroes retries, and sets
	 * the reconnect deadline when the new packet is 202 or 11.
	 */
	private void attemptNextPacketImport() {
		if (packetIndex < configurationPackets.size() - 1) {
			cancelTimer();
			packetIndex++;
			main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));
			retries = 0;
			if(configurationPackets.get(packetIndex).id == 202) {
				networkTimeout = System.currentTimeMillis() + DATAPORTS_IMPORT_TIMEOUT_MS;
			}
			else if(configurationPackets.get(packetIndex).id == 11) {
				networkTimeout = System.currentTimeMillis() + NETWORK_IMPORT_TIMEOUT_MS;
			}
			startTimer(configurationImportTimeout);
		}
		else {
			importing = false;
			cancelTimer();
			String importMessage = "";
			// Summary of the finished import, for example with 10 packets: 0 failures means
			// success, 10 means timed out, and 3 means some packets were skipped.
			if(importFailures == 0) {
				lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("import_successful"));
				importMessage = "Import Completed";
			}
			else if(importFailures >= configurationPackets.size()) {
				lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("request_timed_out"));
				importMessage = "Import Failure";
			}
			else {
				lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("import_missing_packets"));
				importMessage = "Import Completed But Packets Were Skipped";
			}
			main.addStringToLog(importMessage);
			if(Main.debugging) {
				System.out.println(importMessage);
			}
		}
	}
	
	/**
	 * Runs on the UI thread. It disconnects, puts the new value in the connection combos (a port
	 * goes into comboBaudRate's text and an IP into comboPort), waits 200 ms, then connects again.
	 */
	private void reconnect(Integer newBaudIndex, String newIPAddress, Integer port) {
		main.disconnect();
		if (newBaudIndex != null) {
			main.comboBaudRate.select(newBaudIndex);
		}
		else if(port != null) {
			main.comboBaudRate.setText(Integer.toString(port));
		}
		if(newIPAddress != null) {
			main.comboPort.setText(newIPAddress);
		}

		try {
			Thread.sleep(200);
			main.connect();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
