/*
 * Runs a firmware upload dialog for a device reached over a serial or network link. The Upload
 * handler reads the chosen file and splits it into one metadata packet and a series of data
 * packets. It then asks the device to change boot mode. setBootloaderMode sends the first packet
 * once the device leaves application mode. Each file-transfer acknowledge passed to receivePacket
 * chooses the next packet from the byte index the device reports, and a one-second timer resends
 * the current packet or boot-mode request when firmwareTimeout passes. The fields
 * bootloadingActive, firmwarePackets and firmwarePacketCount are shared by all of these paths, and
 * widget updates from the device callbacks are posted to the display thread with asyncExec.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket0;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Random;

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
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FirmwareUpdate {
	public final static int FILE_TRANSFER_ENCODING_AES256 = 1;
	public final static int FILE_TRANSFER_METADATA_AN_FIRMWARE = 3;
	/**
	 * The metadata packet carries this 16-byte header plus one 224-byte payload, so its data is
	 * 240 bytes long.
	 */
	public final static int FILE_TRANSFER_FIRST_HEADER_SIZE = 16;
	/**
	 * Data packets carry an 8-byte header (transfer ID, then byte offset) ahead of up to 224 file
	 * bytes.
	 */
	public final static int FILE_TRANSFER_ONGOING_HEADER_SIZE = 8;
	/**
	 * An acknowledge holds a 4-byte transfer ID, a 4-byte unsigned byte index and one result byte,
	 * for 9 bytes in all.
	 */
	public final static int FILE_TRANSFER_ACKNOWLEDGE_SIZE = 9;
	public final static int AN_FIRMWARE_METADATA_SIZE = 48;
	public final static int AN_FIRMWARE_PAYLOAD_SIZE = 224;
	/**
	 * Both timeouts are in milliseconds and are added to the current time to form firmwareTimeout.
	 */
	public final static int ONGOING_PACKETS_FIRMWARE_TIMEOUT = 1000;
	public final static int MAXIMUM_RETRIES_FOR_ENHANCED_BOOTLOADER = 2;
	public final static int FIRST_PACKET_FIRMWARE_TIMEOUT = 10000;

	public final static String[] errorMessages = {
		"Bad Metadata",
		"Timeout",
	};

	/**
	 * These are result codes read from byte 8 of an acknowledge. READY and INDEX_MISMATCH continue
	 * from the reported index, COMPLETED_SUCCESSFULLY ends the transfer, and any other value ends
	 * it with an error.
	 */
	public final static int FILE_TRANSFER_COMPLETED_SUCCESSFULLY = 0;
	public final static int FILE_TRANSFER_READY = 1;
	public final static int FILE_TRANSFER_INDEX_MISMATCH = 2;
	public final static int FILE_TRANSFER_REFUSED = 64;
	public final static int FILE_TRANSFER_BAD_METADATA = 65;
	public final static int FILE_TRANSFER_TIMEOUT = 66;
	public final static int FILE_TRANSFER_RETRY_ERROR = 67;
	public final static int FILE_TRANSFER_STORAGE_ERROR = 68;
	public final static int FILE_TRANSFER_DATA_INVALID = 69;
	public final static int FILE_TRANSFER_PACKET_LENGTH_INVALID = 70;
	public final static int FILE_TRANSFER_TOTAL_SIZE_INVALID = 71;
	public final static int FILE_TRANSFER_OVERFLOW_ERROR = 72;
	public final static int FILE_TRANSFER_BUSY = 73;
	public final static int FILE_TRANSFER_CANCELLED = 74;
	public final static int FILE_TRANSFER_INCORRECT_DEVICE = 75;

	public final static int FILE_TRANSFER_FILE_NOT_FOUND = 128;
	public final static int FILE_TRANSFER_ACCESS_DENIED = 129;

	private Shell shell = null;
	private Main main;
	private ProgressBar progressBar;
	private Button btnUpload;
	private Button btnSelectFile;
	private Text textFilePath;
	private Label lblFirmwareStatus;
	private Label lblVersion;
	private Label lblDate;
	/**
	 * This self-rescheduling watchdog is cancelled in the dispose listener with timerExec(-1,
	 * timer).
	 */
	private Runnable timer;

	/**
	 * Kept on this object rather than the shell, so a rebuilt window shows the last chosen path
	 * again.
	 */
	private String firmwareFilename = "";

	private Boolean connected = false;

	/**
	 * Index 0 is the metadata packet. Packet i carries the file bytes starting at offset i*224, so
	 * a reported index divided by 224 gives the packet to send.
	 */
	private ANPacket[] firmwarePackets = null;
	/**
	 * A random ID is drawn per upload; acknowledges carrying a different ID change nothing except
	 * the deadline.
	 */
	private int firmwareID;
	/**
	 * The packet number currently being sent, always taken from the device's reported index rather
	 * than counted up locally.
	 */
	private int firmwarePacketCount;
	/**
	 * An absolute deadline in epoch milliseconds; the timer resends once the current time passes
	 * it.
	 */
	private long firmwareTimeout;
	private Boolean bootloadingActive = false;
	private int enhanced_bootloader_retries = 0;
	//boot modes: 1 = application, 0 = bootloader, 3 = enhanced bootloader
	private int currentBootloaderMode = 1;
	/**
	 * The mode being requested from the device. It becomes 0 when an upload starts from
	 * application mode and goes back to 1 when a transfer ends.
	 */
	private int desiredBootloaderMode = 1;
	/**
	 * A combo-box index, not a baud rate. It defaults to the 115200 entry and is overwritten with
	 * the current selection before the port is switched for bootloading.
	 */
	private int restoreBaudRate;
	/**
	 * Used only to print elapsed times in the debug output.
	 */
	private long firmwareUpdateStartTime;

	public FirmwareUpdate(Main main) {
		this.main = main;
	}

	/**
	 * The dispose listener sets shell to null, so after the window is closed the next call builds
	 * the widgets again instead of reopening a disposed shell.
	 */
	public void open() {

		if(shell == null) {

			createContents();

			shell.pack();
			shell.open();
			shell.layout();

		} else {

			shell.open();
		}
	}

	/**
	 * The button update runs later on the display thread and reads connected at that moment. A
	 * disconnect during a transfer abandons it here without waiting for the device.
	 */
	public void setConnected(Boolean enabled) {

		connected = enabled;

		if(shell != null) {

			main.display.asyncExec(new Runnable() {

				public void run() {

					if(shell != null) {

						btnUpload.setEnabled(connected);
					}
				}
			});
		}

		if((!connected) && bootloadingActive) {

			firmwarePackets = null;
			bootloadingActive = false;

			if(shell != null) {

				main.display.asyncExec(new Runnable() {

					public void run() {

						if(shell != null) {

							btnUpload.setText(main.messages.getString("upload"));
							lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_cancelled"));
						}
					}
				});
			}
		}
	}

	/**
	 * Handles acknowledges of packet 2, the boot-mode request. Result 5 locks the dialog and sets
	 * the "not ready" status, which setBootloaderMode later clears when the device reports
	 * application mode. Any other nonzero result while mode 3 is wanted falls back to mode 0 and
	 * asks again.
	 */
	public void bootModeAcknowledge(ANPacket0 ack) {

		//acknowledge of a boot mode packet
		if(ack.packetIdBeingAcknowledged == 2) {

			// The widgets exist only after createContents, so acknowledges that arrive before the
			// dialog is opened are ignored.
			if(lblFirmwareStatus != null && btnUpload != null) {

				if(ack.acknowledgeResult == 5) {

					main.display.asyncExec(new Runnable() {

						public void run() {

							if(shell != null) {

								textFilePath.setEnabled(false);
								lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_not_ready"));
								btnSelectFile.setEnabled(false);
								btnUpload.setEnabled(false);
							}
						}
					});

				} else {

					if((ack.acknowledgeResult != 0) && (desiredBootloaderMode == 3)) {

						desiredBootloaderMode = 0;
						requestBootMode();
					}
				}
			}
		}
	}

	/**
	 * Sends a one-byte request holding desiredBootloaderMode. Mode 0 is sent twice, and on a
	 * serial link it then waits 100 ms and moves both the port and the baud combo to 115200. Any
	 * exception from the sleep or the port change is swallowed.
	 */
	public void requestBootMode() {

		System.out.println(System.currentTimeMillis() + " ms: Sending boot mode = " + desiredBootloaderMode);

		ANPacket packet = new ANPacket(1, 2);
		packet.data[0] = (byte)desiredBootloaderMode;

		main.transmitData(ANPacketDecoder.packetEncode(packet));

		//when entering bootloader mode, send the request again and switch the serial port to 115200
		if(desiredBootloaderMode == 0) {

			main.transmitData(ANPacketDecoder.packetEncode(packet));
			try {
				Thread.sleep(100); //short delay
				if(main.networkConnection == null) {
					main.comboBaudRate.select(main.comboBaudRate.indexOf("115200"));
					main.serialPort.setComPortParameters(115200, 8, 1, 0);
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Checks three cases in order. During an upload, any mode other than application mode lets
	 * packet 0 go out, but only while firmwarePacketCount is 0, because acks drive the later
	 * packets. Any other mismatch, except a report of 2, repeats the boot-mode request without the
	 * baud switch. A report of application mode that matches the wanted mode re-enables a dialog
	 * locked by result 5.
	 */
	public void setBootloaderMode(int reportedBootloaderMode) {

		if(bootloadingActive && (reportedBootloaderMode != 1)) {

			//Send a file transfer packet
			if(firmwarePacketCount == 0) {

				// Each report while still on packet 0 resends it and pushes both this deadline and
				// the main connection deadline 10 s ahead.
				long currentTime = System.currentTimeMillis();
				firmwareTimeout = currentTime + FIRST_PACKET_FIRMWARE_TIMEOUT;
				main.deviceConnectionTimeout = currentTime + FIRST_PACKET_FIRMWARE_TIMEOUT;
				main.transmitData(ANPacketDecoder.packetEncode(firmwarePackets[firmwarePacketCount]));
				if(Main.debugging) System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Entered Bootloader Mode, transmitting packet number " + firmwarePacketCount);
			}

		} else if((reportedBootloaderMode != desiredBootloaderMode) && (reportedBootloaderMode != 2)) {

			if(Main.debugging) System.out.println(System.currentTimeMillis() + " ms: Sending boot mode packet, mode=" + desiredBootloaderMode);
			ANPacket packet = new ANPacket(1, 2);
			packet.data[0] = (byte)desiredBootloaderMode;
			main.transmitData(ANPacketDecoder.packetEncode(packet));
		}
		else if(reportedBootloaderMode == 1) {

			main.display.asyncExec(new Runnable() {

				public void run() {

					if(shell != null) {

						// The status text is compared against the exact "not ready" string, so
						// only the state set by a result-5 acknowledge is undone here.
						if(lblFirmwareStatus.getText().equals(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_not_ready"))) {
							textFilePath.setEnabled(true);
							lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_ready"));
							btnSelectFile.setEnabled(true);
							btnUpload.setEnabled(true);
						}
					}
				}
			});
		}
		// Stored after the branches so that the timer and the Upload handler see the latest
		// reported mode.
		currentBootloaderMode = reportedBootloaderMode;
	}

	public void receivePacket(ANPacket packet) {

		//file transfer acknowledge packet
		if(packet.id == 8 && packet.length == FILE_TRANSFER_ACKNOWLEDGE_SIZE) {

			if(bootloadingActive) {

				// Byte 8 is the result; bytes 0-3 are the signed transfer ID and bytes 4-7 the
				// unsigned byte index.
				int responseCode = (int)(packet.data[8]&0xff);
				int packetFirmwareID = TypeConversion.bytesToInt32(packet.data, 0);
				long packetFirmwareDataIndex = TypeConversion.bytesToUInt32(packet.data, 4);
				// Any acknowledge during an upload moves the deadline 1 s ahead, even one whose ID
				// does not match.
				firmwareTimeout = System.currentTimeMillis() + ONGOING_PACKETS_FIRMWARE_TIMEOUT;

				if(Main.debugging) System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Received file transfer acknowledge packet ID " + packetFirmwareID + " Index " + packetFirmwareDataIndex + " Response " + responseCode);

				if(packetFirmwareID == firmwareID) {

					if((responseCode == FILE_TRANSFER_READY) || (responseCode == FILE_TRANSFER_INDEX_MISMATCH)) {

						// For example, index 448 gives 448/224 = 2, so packet 2 is sent next.
						// INDEX_MISMATCH takes the same path, which lets the device's index
						// resynchronise the sender.
						firmwarePacketCount = (int)(packetFirmwareDataIndex / AN_FIRMWARE_PAYLOAD_SIZE);

						// An index beyond the last packet ends the transfer and shows overflow
						// error 72.
						if(firmwarePacketCount < firmwarePackets.length) {

							main.transmitData(ANPacketDecoder.packetEncode(firmwarePackets[firmwarePacketCount]));
							if(Main.debugging) System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Transmitting firmware file transfer packet A " + (firmwarePacketCount * AN_FIRMWARE_PAYLOAD_SIZE));

							//first packet we are allowed to wait longer
							if(firmwarePacketCount == 0)
								firmwareTimeout = System.currentTimeMillis() + FIRST_PACKET_FIRMWARE_TIMEOUT;

							//update progress bar
							final int completion = (int)(100 * (double)firmwarePacketCount / (double)firmwarePackets.length);
							// For example, packet 2 of a 4-entry array gives (int)(100*2/4) = 50
							// percent.
							main.display.asyncExec(new Runnable() {

								public void run() {

									if(shell != null) {

										progressBar.setSelection(completion);
									}
								}
							});

						} else {

							bootloadingActive = false;
							firmwarePackets = null;

							//restore terminal baud rate setting
							main.display.asyncExec(new Runnable() {
								// Only a serial link is restored: the saved combo index is
								// selected again and its text is parsed as the baud rate, and any
								// failure is ignored.
								public void run() {
										//restore terminal baud rate setting
									try {
										if(main.networkConnection == null) {
											main.comboBaudRate.select(restoreBaudRate);
											main.serialPort.setComPortParameters(Integer.parseInt(main.comboBaudRate.getText()), 8, 1, 0);
										}
									}
									catch (Exception e) {
									}

									if(shell != null) {

										btnSelectFile.setEnabled(true);
										btnUpload.setText(main.messages.getString("upload"));
										lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_error") + " " + FILE_TRANSFER_OVERFLOW_ERROR);
									}
								}
							});
						}

					} else if(responseCode == FILE_TRANSFER_COMPLETED_SUCCESSFULLY) {

						// desiredBootloaderMode is reset to 1, so the device's next boot-mode
						// report differs from it and setBootloaderMode asks for application mode.
						bootloadingActive = false;
						desiredBootloaderMode = 1;
						firmwarePackets = null;

						//restore terminal baud rate setting
						main.display.asyncExec(new Runnable() {

							public void run() {

								try {
									if(main.networkConnection == null) {
										main.comboBaudRate.select(restoreBaudRate);
										main.serialPort.setComPortParameters(Integer.parseInt(main.comboBaudRate.getText()), 8, 1, 0);
									}
								}
								catch (Exception e) {
								}

								if(shell != null) {

									progressBar.setSelection(100);
									btnSelectFile.setEnabled(true);
									btnUpload.setText(main.messages.getString("upload"));
									lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_complete"));
								}
							}
						});

					} else {


						// Every other result code ends the transfer the same way as success, but
						// the status shows the code.
						bootloadingActive = false;
						desiredBootloaderMode = 1;
						firmwarePackets = null;

						//restore terminal baud rate setting
						main.display.asyncExec(new Runnable() {

							public void run() {
									//restore terminal baud rate setting
								try {
									if(main.networkConnection == null) {
										main.comboBaudRate.select(restoreBaudRate);
										main.serialPort.setComPortParameters(Integer.parseInt(main.comboBaudRate.getText()), 8, 1, 0);
									}
								}
								catch (Exception e) {
								}

								if(shell != null) {

									btnSelectFile.setEnabled(true);
									btnUpload.setText(main.messages.getString("upload"));

									// Code 75 gets a fixed English message instead of a lookup in
									// main.messages.
									if(responseCode == FILE_TRANSFER_INCORRECT_DEVICE)
										lblFirmwareStatus.setText(main.messages.getString("status") + ": " + "Error, incorrect firmware file for this device");
									else
										lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_error") + " " + responseCode);
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Reads the first 16 bytes: bytes 0-3 are an ASCII type tag, bytes 8-11 the version in
	 * thousandths (1234 shows as 1.234) and bytes 12-15 Unix seconds, scaled to milliseconds for
	 * Date. Any exception, such as a missing file, shows the invalid-file text.
	 */
	protected void checkFirmwareFile()
	{
		FileInputStream firmwareFileStream = null;

		try {

			firmwareFileStream = new FileInputStream(new File(textFilePath.getText()));
			byte[] buffer = new byte[16]; //first 16 bytes of file

			firmwareFileStream.read(buffer);
			String fileType = new String(buffer, 0, 4, StandardCharsets.US_ASCII);
			float version = (float)TypeConversion.bytesToUInt32(buffer, 8) / 1000.0f;
			long unixTime = TypeConversion.bytesToUInt32(buffer, 12);
			Date date = new Date(unixTime * 1000);

			// Version and date are shown only when the tag matches; the values are still parsed
			// either way.
			if(fileType.equals("ANFW")) {

				lblVersion.setText(main.messages.getString("version") + ": " + Float.toString(version));
				lblDate.setText(main.messages.getString("date") + ": " + date.toString());

			} else {

				lblVersion.setText(main.messages.getString("version") + ": " + main.messages.getString("invalid_firmware_file"));
				lblDate.setText(main.messages.getString("date") + ": " + main.messages.getString("invalid_firmware_file"));
			}

			firmwareFileStream.close();

		} catch (Exception e) {

			lblVersion.setText(main.messages.getString("version") + ": " + main.messages.getString("invalid_firmware_file"));
			lblDate.setText(main.messages.getString("date") + ": " + main.messages.getString("invalid_firmware_file"));
		}
	}

	protected void createContents() {

		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("firmware_update"));
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		// Closing the window abandons any transfer, puts desiredBootloaderMode back to 1 and
		// cancels the timer. Setting shell to null makes the device callbacks skip widget updates.
		shell.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent disposeEvent) {

				bootloadingActive = false;
				firmwarePackets = null;
				desiredBootloaderMode = 1;
				main.display.timerExec(-1, timer);

				shell.dispose();
				shell = null;
			}
		});

		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.horizontalSpacing = 10;
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		shell.setLayout(gl_shell);

		// A default, so a transfer that starts while the device is already out of application mode
		// restores the port to 115200.
		restoreBaudRate = main.comboBaudRate.indexOf("115200");

		lblFirmwareStatus = new Label(shell, SWT.NONE);
		lblFirmwareStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The status reads ready when a path survives from an earlier window.
		lblFirmwareStatus.setText(main.messages.getString("status") + ": " + (firmwareFilename.isEmpty() ? main.messages.getString("no_file_selected") : main.messages.getString("firmware_update_ready")));

		textFilePath = new Text(shell, SWT.BORDER);
		GridData gd_textFilePath = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textFilePath.widthHint = 300;
		textFilePath.setLayoutData(gd_textFilePath);
		textFilePath.setText(firmwareFilename);

		btnSelectFile = new Button(shell, SWT.NONE);
		btnSelectFile.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		// Cancelling the file dialog keeps firmwareFilename and the text field unchanged but
		// resets the version and date labels. Both outcomes reset the progress bar and the status.
		btnSelectFile.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterExtensions (new String [] {"*.anfw"});
				dialog.setFileName(firmwareFilename);
				String path = dialog.open ();

				if(path != null) {

					firmwareFilename = path;
					textFilePath.setText(path);
					checkFirmwareFile();

				} else {

					lblVersion.setText(main.messages.getString("version") + ": " + main.messages.getString("no_file_selected"));
					lblDate.setText(main.messages.getString("date") + ": " + main.messages.getString("no_file_selected"));
				}

				progressBar.setSelection(0);
				lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_ready"));
			}
		});
		btnSelectFile.setText(main.messages.getString("select_file"));

		lblVersion = new Label(shell, SWT.NONE);
		lblVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblVersion.setText(main.messages.getString("version") + ": " + main.messages.getString("no_file_selected"));

		lblDate = new Label(shell, SWT.NONE);
		lblDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblDate.setText(main.messages.getString("date") + ": " + main.messages.getString("no_file_selected"));

		// This empty label fills the second grid column beside lblDate, so the progress bar and
		// the Upload button share the next row.
		new Label(shell, SWT.NONE);

		progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		btnUpload = new Button(shell, SWT.NONE);
		btnUpload.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnUpload.setEnabled(connected);
		// The same button starts an upload when none is active and cancels it otherwise.
		btnUpload.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				if(!bootloadingActive) {

					checkFirmwareFile();

					BufferedInputStream firmwareFileStream = null;

					try {

						File firmwareFile = new File(textFilePath.getText());
						// Files over 2,000,000 bytes are refused before any packet is built.
						int max_length = 2000000;
						long firmwareFileLength = firmwareFile.length();

						if(firmwareFileLength > max_length) {

							lblFirmwareStatus.setText("Error: Firmware File Too Large");

						} else {

							firmwareFileStream = new BufferedInputStream(new FileInputStream(firmwareFile));
							// For example, a 500-byte file gives 500/224 = 2, and the remainder of
							// 52 adds one more for 3. With the metadata slot the array holds 4
							// entries.
							int totalPackets = (int)(firmwareFileLength / (long)AN_FIRMWARE_PAYLOAD_SIZE);
							//file length may not be a multiple of the payload size, so allow the last packet to be smaller
							if((firmwareFileLength % (long)AN_FIRMWARE_PAYLOAD_SIZE) > 0)
								totalPackets++;
							//generate packets
							firmwarePackets = new ANPacket[totalPackets + 1]; //extra for metadata packet
							Random generator = new Random();
							firmwareID = generator.nextInt();
							//metadata packet
							firmwarePackets[0] = new ANPacket(FILE_TRANSFER_FIRST_HEADER_SIZE + AN_FIRMWARE_PAYLOAD_SIZE, 9);

							// Header layout: transfer ID, offset 0, total file length, encoding
							// byte, metadata type byte and a 16-bit metadata size of 48.
							TypeConversion.int32ToBytes(firmwarePackets[0].data, 0, firmwareID);
							TypeConversion.int32ToBytes(firmwarePackets[0].data, 4, 0);
							TypeConversion.int32ToBytes(firmwarePackets[0].data, 8, (int)firmwareFileLength&0xffffffff);
							firmwarePackets[0].data[12] = FILE_TRANSFER_ENCODING_AES256;
							firmwarePackets[0].data[13] = FILE_TRANSFER_METADATA_AN_FIRMWARE;
							TypeConversion.int16ToBytes(firmwarePackets[0].data, 14, AN_FIRMWARE_METADATA_SIZE);

							firmwareFileStream.read(firmwarePackets[0].data, FILE_TRANSFER_FIRST_HEADER_SIZE, AN_FIRMWARE_PAYLOAD_SIZE); //first 224 bytes of the file

							//other packets
							for(int i = 1; i < firmwarePackets.length; i++) {

								// The packet length is 8 plus the count the read call returns, so
								// a short final chunk is sent with its real length.
								firmwarePackets[i] = new ANPacket(FILE_TRANSFER_ONGOING_HEADER_SIZE + AN_FIRMWARE_PAYLOAD_SIZE, 9);
								TypeConversion.int32ToBytes(firmwarePackets[i].data, 0, firmwareID);
								TypeConversion.int32ToBytes(firmwarePackets[i].data, 4, i * AN_FIRMWARE_PAYLOAD_SIZE);
								firmwarePackets[i].length = 8 + firmwareFileStream.read(firmwarePackets[i].data, FILE_TRANSFER_ONGOING_HEADER_SIZE, AN_FIRMWARE_PAYLOAD_SIZE);
							}

							// All state is set before the first send, because setBootloaderMode
							// and the timer act on it as soon as the device replies.
							firmwarePacketCount = 0;
							firmwareUpdateStartTime = System.currentTimeMillis();
							firmwareTimeout = System.currentTimeMillis() + FIRST_PACKET_FIRMWARE_TIMEOUT;
							bootloadingActive = true;

							//boot to bootloader mode if in application mode
							if(currentBootloaderMode == 1) {

								// The current baud selection is saved before requestBootMode
								// switches the serial port to 115200.
								desiredBootloaderMode = 0;
								restoreBaudRate = main.comboBaudRate.getSelectionIndex();
								System.out.println("restorebaudrateindex: " + restoreBaudRate);
								requestBootMode();
								if(Main.debugging) System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Requesting bootloader mode");

							} else { //otherwise, we're in bootloader mode, so start firmware update

								// The device is already out of application mode, so packet 0 is
								// sent at once without a mode change.
								main.transmitData(ANPacketDecoder.packetEncode(firmwarePackets[firmwarePacketCount]));
								if(Main.debugging) System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Transmitting firmware file transfer packet B " + (firmwarePacketCount * AN_FIRMWARE_PAYLOAD_SIZE));
							}

							lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_in_progress"));
							btnSelectFile.setEnabled(false);
							btnUpload.setText("Cancel");
							progressBar.setSelection(0);
						}

					} catch (IOException ioException) {

						lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("cant_read_file"));

					} finally {

						if(firmwareFileStream != null) {

							try {

								firmwareFileStream.close();

							} catch (IOException ignore) {
							}
						}
					}

				} else {

					// Cancelling only stops local sending; later acknowledges and timer ticks find
					// bootloadingActive false and do nothing.
					bootloadingActive = false;
					firmwarePackets = null;

					desiredBootloaderMode = 1;
					btnSelectFile.setEnabled(true);
					btnUpload.setText(main.messages.getString("upload"));
					lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_cancelled"));
				}
			}
		});
		btnUpload.setText(main.messages.getString("upload"));

		timer = new Runnable() {

			// Every second, if an upload has passed its deadline, this either repeats the
			// boot-mode request while the device is still in application mode or resends the
			// current packet.
			public synchronized void run() {

				if((bootloadingActive == true) && (firmwareTimeout < System.currentTimeMillis())) {

					//firmware timed out
					firmwareTimeout = System.currentTimeMillis() + ONGOING_PACKETS_FIRMWARE_TIMEOUT;

					if(bootloadingActive) {

						if(currentBootloaderMode == 1) {

							if(Main.debugging) System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Sending bootloader mode packet A");

							// A mode-3 request is retried until the counter reaches 2, then falls
							// back to mode 0; any other wanted mode becomes 0 straight away.
							if(desiredBootloaderMode == 3) {

								enhanced_bootloader_retries++;
								if(enhanced_bootloader_retries >= MAXIMUM_RETRIES_FOR_ENHANCED_BOOTLOADER)
									desiredBootloaderMode = 0;

							} else {

								desiredBootloaderMode = 0;
							}
							requestBootMode();

						} else {

							main.transmitData(ANPacketDecoder.packetEncode(firmwarePackets[firmwarePacketCount]));
							if(Main.debugging) System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Timeout, transmitting packet " + firmwarePacketCount);

							//first packet we are allowed to wait longer
							if(firmwarePacketCount == 0) {

								long currentTime = System.currentTimeMillis();
								firmwareTimeout = currentTime + FIRST_PACKET_FIRMWARE_TIMEOUT;
								main.deviceConnectionTimeout = currentTime + FIRST_PACKET_FIRMWARE_TIMEOUT;
							}
						}
					}
				}

				// Rescheduled on every run, whatever the state, so it keeps ticking until the
				// dispose listener cancels it.
				main.display.timerExec(1000, this);
			};
		};
		// The first call runs the check once and schedules the one-second cycle.
		timer.run();

		// Shows the version and date again for a path remembered from an earlier window.
		if(firmwareFilename.compareTo("") != 0) checkFirmwareFile();
	}

	public Boolean getBootloadingActive() {
		return bootloadingActive;
	}
}
