/*
 * Drives a firmware upload to the GNSS receiver behind the main device link through a small SWT
 * dialog. A one-second timer keeps requesting packet 69 so the receiver model is known, and that
 * model picks the worker thread: models 4 and 5 get AshtechUpdateThread, which streams the file as
 * checksummed file-write sentences, and other models get TrimbleUpdateThread, which streams it as
 * 0x9B packets. Each worker sends one chunk, clears packetAcknowledged and polls it, while
 * update() is fed every received packet and sets the flag when the matching reply arrives.
 * cancel() stops whichever worker exists and returns the dialog to its idle state, and both
 * workers also finish through it.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket69;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.trimblePackets.TrimblePacket;
import com.nordania.trimblePackets.TrimblePacketDecoder;
import com.nordania.trimblePackets.TypeConversion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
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

public class TrimbleFirmwareUpdate {

	/**
	 * Created lazily by open() and set back to null on dispose, so every UI callback checks it
	 * before touching widgets.
	 */
	private Shell				shell = null;
	private Main				main;

	private Label				textStatus;
	private Text				textFirmwareName;
	private Button				btnSelectFirmware;
	private ProgressBar			progressBar;
	private Button				btnUpdate;

	/**
	 * Self-rescheduling poll built in createContents; the dispose listener removes it with
	 * timerExec(-1, timer).
	 */
	private Runnable			timer;


	private String				firmwarePath;
	private AshtechUpdateThread ashtechUpdateThread			= null;
	/**
	 * Bytes of firmware per file-write sentence; a 1000-byte file gives 1000 / 224 = 4 full chunks
	 * plus 104 bytes, so 5 sentences.
	 */
	public static final int		ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE = 224;

	private TrimbleUpdateThread trimbleUpdateThread			= null;
	public static final int 	TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE = 240;
	/**
	 * Bytes ahead of the firmware data in each 0x9B packet: the values 6 and 0 (or 2) and then a
	 * four-byte field.
	 */
	private static final int 	TRIMBLE_FIRMWARE_PACKET_OVERHEAD = 6;
	/**
	 * Set by TrimbleUpdateThread only; AshtechUpdateThread keeps its own local count.
	 */
	private int					totalPackets;

	private ANPacket69			anPacket69;
	/**
	 * Handshake flag: a worker clears it before each chunk and update() sets it when the receiver
	 * accepts that chunk.
	 */
	private boolean				packetAcknowledged				= false;
	/**
	 * True from the Update click until cancel(); while it is set the same button acts as Cancel,
	 * and the TrimbleUpdateThread wait loop stops early once it goes false.
	 */
	private boolean				updateInProgress				= false;


	public TrimbleFirmwareUpdate(Main main) {
		this.main = main;
	}


	/**
	 * Runs on the UI thread; the first call builds and sizes the shell, later calls only reopen
	 * the existing one.
	 */
	public void open() {
		main.display.asyncExec(() -> {
			if (shell == null) {
				createContents();
				shell.pack();
				shell.open();
				shell.layout();
			} else {
				shell.open();
			}
		});

	}


	/**
	 * Returns whether a live shell existed; the close itself happens later on the UI thread, which
	 * fires the dispose listener.
	 */
	protected boolean close() {
		if (shell != null && !shell.isDisposed()) {
			main.display.asyncExec(() -> {
				shell.close();
			});
			return true;
		}
		return false;
	}




	/**
	 * May be called from the UI thread or a worker; it clears the progress flag first, then
	 * interrupts each worker so its pending sleep throws and the run ends, and waits for it with
	 * join before dropping the reference.
	 */
	protected void cancel(final String message) 
	{
		updateInProgress = false;

		if (ashtechUpdateThread != null)
		{
			ashtechUpdateThread.interrupt();
			try
			{
				ashtechUpdateThread.join();
			}
			catch (InterruptedException e) { }
			ashtechUpdateThread = null;
		}

		if (trimbleUpdateThread != null)
		{
			trimbleUpdateThread.interrupt();
			try
			{
				trimbleUpdateThread.join();
			}
			catch (InterruptedException e) { }
			trimbleUpdateThread = null;
		}

		// Widget changes are posted to the UI thread; Update is re-enabled only when a model above
		// 0 has been reported and a file is chosen.
		main.display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (shell != null) {
					textStatus.setText(message);

					btnSelectFirmware.setEnabled(true);
					btnUpdate.setText("Update");
					btnUpdate.setEnabled(anPacket69 == null || anPacket69.gnssReceiverModel <= 0 || firmwarePath == null ? false : true);
				}
			}
		});
	}


	/**
	 * Receives every incoming packet; 0x37 packets go to whichever worker exists, with the
	 * AshtechUpdateThread branch checked first, and packet 69 refreshes the receiver model.
	 */
	protected void update(ANPacket packet)
	{
		// Check for match serial response in Ashtech receiver
		if (packet.id == 0x37 && packet.length >= 16 && ashtechUpdateThread != null)
		{
			// The whole payload is read as ASCII so reply sentences can be matched by prefix.
			String nmea = new String(packet.data, StandardCharsets.US_ASCII);
			// "PASHR,FIL,WRT," is 14 characters, so byte 14 is the result code: '0' accepts the
			// chunk, '8' marks completion, and any other code stops the update.
			if (nmea.startsWith("PASHR,FIL,WRT,"))
			{
				// MB-Two firmware updates through FILE WRITE commands
				if (packet.data[14] != '0' && packet.data[14] != '8')
				{
					cancel("Firmware Update Failed, Code " + (char) packet.data[14]);
				}

				// Continue on OK, 8 will show up when the update completes
				if (packet.data[14] == '0')
				{
					if (Main.debugging)
					{
						System.out.println("Trimble MB-Two packet acknowledged");
					}
					
					packetAcknowledged = true;
				}
				else if (Main.debugging)
				{
					System.out.println(new String(packet.data));
				}
			}
			else if (Main.debugging)
			{
				System.out.println(new String(packet.data));
			}

		}
		// Handle trimble update acknowledge packet
		else if (packet.id == 0x37 && trimbleUpdateThread != null)
		{
			// Replies arrive wrapped in 0x37 packets and may be split or joined, so their bytes go
			// through the worker's own decoder buffer.
			TrimblePacketDecoder packetDecoder = trimbleUpdateThread.trimblePacketDecoder;


			// Add new data to the buffer
			for (int i = 0; i < packet.length; i++)
			{
				// Bytes beyond the buffer's capacity are dropped rather than overflowing it.
				if (packetDecoder.bufferLength < packetDecoder.buffer.length)
				{
					packetDecoder.buffer[packetDecoder.bufferLength++] = packet.data[i];
				}
			}


			// Attempt to decode
			TrimblePacket trimblePacket = null;
			// Drains every complete packet now in the buffer; a partial packet stays there for the
			// next call.
			while ((trimblePacket = packetDecoder.packetDecode()) != null)
			{
				// File update packets
				if (trimblePacket.id == 0x9F)
				{
					// ACK/NACK Packets
					if (trimblePacket.data[0] == 6 && trimblePacket.length >= 2)
					{
						// Update ready packet received
						if (trimblePacket.data[1] == 2 && trimblePacket.length == 3)
						{
							// Reply to the start command sent by TrimbleUpdateThread; any nonzero
							// code in data[2] aborts the update.
							if (trimblePacket.data[2] == 0)
							{
								if (Main.debugging)
								{
									System.out.println("Trimble firmware update ready");
								}
							}
							else
							{
								cancel("Ready");
							}
						}
						// Firmware packet acknowledgement
						else if (trimblePacket.data[1] == 0 && trimblePacket.length == 7)
						{
							// A seven-byte reply to a data chunk; code 0 lets the worker move on,
							// any other code leaves it waiting and resending.
							if (trimblePacket.data[2] == 0)
							{
								if (Main.debugging)
								{
									System.out.println("Trimble firmware update packet acknowledged");
								}
								packetAcknowledged = true;
							}
							else if (Main.debugging)
							{
								System.out.println("Not ready");
							}
						}
					}
					// Status packet
					else if (trimblePacket.data[0] == 7 && trimblePacket.length > 4)
					{
						// The status text starts at byte 4; routine "Uploading firmware" messages
						// are skipped so the progress text is not overwritten.
						String status = new String(trimblePacket.data, 4, trimblePacket.length - 4, StandardCharsets.US_ASCII);
						if (!status.startsWith("Uploading firmware"))
						{
							main.display.asyncExec(new Runnable()
							{
								public void run()
								{
									if (shell != null)
									{
										textStatus.setText(status);
									}
								}
							});
						}
					}
					else if (Main.debugging)
					{
						System.out.println("Trimble EFILE Result Packet " + trimblePacket.data[0] + " " + trimblePacket.data[1] + " with length " + trimblePacket.length);
					}
				}
			}

		}
		// Update GNSS Receiver model
		else if (packet.id == 69)
		{
			// Kept for the select and update handlers, which read gnssReceiverModel to choose the
			// file filter and the worker.
			anPacket69 = new ANPacket69(packet);
			if (anPacket69.gnssReceiverModel > 0) {
				main.display.asyncExec(new Runnable() {
					public void run() {
						// Only the initial "Checking Receiver Type" state is replaced, so a status
						// shown later is not overwritten.
						if (shell != null && textStatus.getText().equals("Checking Receiver Type")) {
							textStatus.setText("Ready");
							btnUpdate.setEnabled(firmwarePath == null ? false : true);
						}
					}
				});
			}
		}
	}


	/**
	 * Builds the widgets and starts the poll timer; called on the UI thread from open(), which
	 * packs and shows the shell afterwards.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setSize(500, 300);
		shell.setText("GNSS Firmware Update");
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Stops the poll, stops any running worker and nulls the shell so a later open() builds a
		// new one.
		shell.addDisposeListener(event -> {
			main.display.timerExec(-1, timer);
			cancel("Ready");
			shell.dispose();
			shell = null;
		});

		textStatus = new Label(shell, SWT.NONE);
		textStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		textStatus.setText("Checking Receiver Type");

		textFirmwareName = new Text(shell, SWT.BORDER);
		textFirmwareName.setEnabled(false);
		textFirmwareName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textFirmwareName.setText("Select GNSS Firmware File");

		btnSelectFirmware = new Button(shell, SWT.NONE);
		btnSelectFirmware.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Open file selection
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				// Models 4 and 5 take .tar files and the file-write path; every other model,
				// including an unknown one, takes .timg files.
				if (anPacket69 != null && (anPacket69.gnssReceiverModel == 4 || anPacket69.gnssReceiverModel == 5))
				{
					dialog.setFilterExtensions(new String[] { "*.tar" });
				}
				else
				{
					dialog.setFilterExtensions(new String[] { "*.timg" });
				}

				// null means the dialog was dismissed, which clears the choice and disables
				// Update.
				firmwarePath = dialog.open();
				if (firmwarePath == null) {
					textFirmwareName.setText("Select GNSS Firmware File");
					btnUpdate.setEnabled(false);
				} else {
					try {
						Path path = Paths.get(firmwarePath);

						textFirmwareName.setText(path.getFileName().toString());
						// A file alone is not enough; Update stays off until packet 69 has
						// reported a model above 0.
						btnUpdate.setEnabled(anPacket69 == null || anPacket69.gnssReceiverModel <= 0 ? false : true);
					} catch (InvalidPathException ipe) {
						firmwarePath = null;
						textFirmwareName.setText("Invalid Path");
						btnUpdate.setEnabled(false);
					}
				}
			}
		});
		btnSelectFirmware.setText("Select File");

		progressBar = new ProgressBar(shell, SWT.NONE);
		GridData gd_progressBar = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_progressBar.minimumHeight = 20;
		gd_progressBar.widthHint = 350;
		progressBar.setLayoutData(gd_progressBar);

		btnUpdate = new Button(shell, SWT.NONE);
		btnUpdate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnUpdate.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// Disabled at once so a double click cannot start two workers; the UI runnable
				// below re-enables it as Cancel.
				btnUpdate.setEnabled(false);

				if (!updateInProgress)
				{
					if (firmwarePath != null)
					{
						updateInProgress = true;

						// Update status text
						main.display.asyncExec(new Runnable()
						{
							public void run()
							{
								if (shell != null)
								{
									textStatus.setText("Firmware Update Started");

									btnSelectFirmware.setEnabled(false);
									btnUpdate.setText("Cancel");
									btnUpdate.setEnabled(true);
								}
							}
						});
					
						// Start firmware upload for the connected receiver type
						if (anPacket69.gnssReceiverModel == 4 || anPacket69.gnssReceiverModel == 5)
						{
							// anPacket69 is non-null here because every path that enables the
							// button first requires a model above 0.
							ashtechUpdateThread = new AshtechUpdateThread();
							ashtechUpdateThread.start();
						}
						else
						{
							trimbleUpdateThread = new TrimbleUpdateThread();
							trimbleUpdateThread.start();
						}
					}
				}
				// Cancel Trimble Update
				else
				{
					// The receiver may be left part-way through an update, hence the power-cycle
					// advice.
					cancel("Cancelled By the User, Power Cycle the Device");
				}
			}
		});
		btnUpdate.setText("Update");
		btnUpdate.setEnabled(false);


		// Check receiver model and poll update status every second
		timer = new Runnable() 
		{
			public void run() 
			{
				// Request packet 69 to continually update state of connected receiver
				ANPacket packet = new ANPacket(1, 1);
				// A one-byte packet of id 1 whose payload names packet 69 requests that packet;
				// the reply reaches update() and refreshes the model.
				packet.data[0] = 69;
				main.transmitData(ANPacketDecoder.packetEncode(packet));

				if (trimbleUpdateThread != null)
				{
					// Request firmware update status
					TrimblePacket trimblePacket = new TrimblePacket(2, 0x9B);
					// Asks the receiver for status during the upload; the reply is the 0x9F status
					// packet shown by update().
					trimblePacket.data[0] = 7;
					trimblePacket.data[1] = 0;
					sendTrimblePacket(trimblePacket);
				}

				// Reschedules itself, giving one poll about every second until the dispose
				// listener removes it.
				main.display.timerExec(1000, this);
			}
		};
		// The first poll runs now instead of after a one-second delay.
		timer.run();
	}


	/**
	 * Wraps a sentence in a 0x37 packet and appends its checksum, the XOR of every byte after the
	 * first, as "*XX\r\n"; that is five bytes, hence length + 5, and a running XOR of 0x4A gives
	 * "*4A\r\n".
	 */
	private ANPacket generateNMEAANPacket(byte[] data)
	{
		// Generate ANProtocol packet for NMEA data
		ANPacket packet = new ANPacket(data.length + 5, 0x37);

		// Transfer raw data to ANPacket payload
		int checksum = 0;
		for (int i = 0; i < data.length; i++)
		{
			packet.data[i] = data[i];
			
			if (i != 0)
			{
				// Masking keeps the result within 0..255 so it always formats as two hex digits.
				checksum = (checksum ^ data[i]) & 0xff;
			}
		}

		// Compute NMEA checksum
		byte[] formattedChecksum = String.format("*%02X\r\n", checksum).getBytes(StandardCharsets.US_ASCII);

		// Append formatted NMEA checksum to data payload
		for (int i = 0; i < 5; i++)
		{
			packet.data[data.length + i] = formattedChecksum[i];
		}

		return packet;
	}
	
	
	/**
	 * Layout: 19 header bytes, bytes 19-20 the length, byte 21 the end flag, bytes 22-25 the file
	 * offset, data from byte 26, then one checksum byte and CR LF, giving 29 + length bytes; a
	 * full 224-byte chunk makes 253.
	 */
	private ANPacket generateAshtechFilePacket(byte[] data, int length, int startIndex, Boolean endOfFile)
	{
		// Generate ANProtocol packet
		ANPacket packet = new ANPacket(29 + length, 0x37);
		
		
		// PASHS,FIL,WRT,DAT, header
		byte[] start = "$PASHS,FIL,WRT,DAT,".getBytes();
		for (int i = 0; i < start.length; i++)
		{
			packet.data[i] = start[i];
		}
		
		
		// Length
		TypeConversion.int16ToBytes(packet.data, 19, length);
		
		// 0 - End of file
		// 1 - Continue
		packet.data[21] = (byte) (endOfFile ? 0 : 1);
		if (packet.data[21] == 0 && Main.debugging) System.out.println("Sent final packet");
		
		// Start Index
		TypeConversion.int32ToBytes(packet.data, 22, startIndex);
		
		// Data
		int checksum = 0;
		// The checksum is the byte sum mod 256 of everything after the header, from index 19
		// through 25 + length: length, flag, offset and data.
		for (int i = 19; i < 26 + length; i++)
		{
			if (i >= 26)
			{
				packet.data[i] = data[i - 26];
			}
			
			// Checksum
			checksum = (checksum + packet.data[i]) & 0xFF;
		}
		
		
		// Append checksum
		packet.data[26 + length] = (byte) checksum;
		
		
		// Carriage return rn
		packet.data[27 + length] = 0x0D;
		packet.data[28 + length] = 0x0A;

		return packet;
	}


	/**
	 * Runs on its own thread; the setup sentences are paced two seconds apart, then each chunk
	 * waits for a '0' reply before the next is sent.
	 */
	public class AshtechUpdateThread extends Thread
	{
		public void run()
		{
			// Open firmware file
			File firmwareFile = new File(firmwarePath);
			String fileName = firmwareFile.getName();

			// Send commands prior to firmware upload
			try
			{
				// Delete previous firmware file
				byte[] delete = "$PASHS,FIL,DEL,0,,\"*.tar\"".getBytes(StandardCharsets.US_ASCII);
				// The sentence text carries no checksum; generateNMEAANPacket appends it.
				ANPacket packet = generateNMEAANPacket(delete);
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				
				
				// Wait 2 seconds before sending next serial command
				sleep(2000);
				
				// Turn off serial output
				byte[] quiet = "$PASHS,OUT,ALL,A,OFF".getBytes(StandardCharsets.US_ASCII);
				packet = generateNMEAANPacket(quiet);
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				
				
				// Wait 2 seconds before sending next serial command
				sleep(2000);
				
				// Open file for firmware update
				byte[] start = ("$PASHS,FIL,WRT,OPN,0," + fileName + ",0").getBytes(StandardCharsets.US_ASCII);
				// The file is created on the receiver under the chosen file's own name, which the
				// upgrade sentence later names again.
				packet = generateNMEAANPacket(start);
				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
			catch (InterruptedException e)
			{
				// Interrupted by cancel() during setup, before any firmware was streamed.
				return;
			}


			// Read firmware file and send to receiver
			try (BufferedInputStream firmwareFileStream = new BufferedInputStream(new FileInputStream(firmwareFile)))
			{
				// Wait before sending data
				sleep(1000);


				// Determine total number of packets
				long firmwareFileLength = firmwareFile.length();
				// Rounds up so a partial last chunk gets its own sentence.
				int totalPackets = (int) (firmwareFileLength / ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE);
				if (firmwareFileLength % ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE > 0)
				{
					totalPackets++;
				}

				// Initialise firmware packet
				byte[] payload = new byte[ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE];
				int bytesRead;
				for (int i = 0; i < totalPackets; i++)
				{
					// The offset passed is i * 224, so chunk 3 starts at 672, and only the last
					// chunk is flagged as end of file.
					bytesRead = firmwareFileStream.read(payload, 0, ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE);
					
					// Format data
					ANPacket packet = generateAshtechFilePacket(payload, bytesRead, i * ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE, i == totalPackets - 1);
					
					if (bytesRead != ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE)
					{
						if (Main.debugging) System.out.println("Final packet size " + bytesRead);
					}
					
					
					// Send packet
					packetAcknowledged = false;
					int waitCount = 0;
					// waitCount starts at 0, so the chunk goes out at once and again every 25
					// polls of 10 ms; after 500 polls, about 5 s and 20 sends, the update is
					// abandoned.
					while(!packetAcknowledged && waitCount < 500)
					{
						// Transmit every 25 waits until acknowledged
						if (waitCount++ % 25 == 0)
						{
							if (waitCount > 1 && Main.debugging) System.out.println("Trimble MB-Two: Resent packet " + i);
							
							
							main.transmitData(ANPacketDecoder.packetEncode(packet));
						}

						sleep(10);
					}
					
					
					// Kill process if the number of waits was exceeded, to stop hanging the application
					if (waitCount >= 500)
					{
						cancel("Error Sending Firmware Packet " + i);
						return;
					}


					// Update progress bar on screen
					if (i % 20 == 0)
					{
						// Progress is posted every 20 chunks; chunk 40 of 200 shows 20.00%.
						final double percentage = 100.0 * i / totalPackets;
						main.display.asyncExec(new Runnable()
						{
							public void run()
							{
								if (shell != null)
								{
									textStatus.setText(String.format("Firmware Update in Progress %.2f%%", percentage));
									progressBar.setSelection((int) percentage);
								}
							}
						});
					}
				}
				
				
				// Flash new firmware
				byte[] performUpgrade = ("$PASHS,UPL,UPG," + fileName).getBytes(StandardCharsets.US_ASCII);
				// Tells the receiver to install the uploaded file; it is sent twice, one second
				// apart.
				ANPacket packet = generateNMEAANPacket(performUpgrade);
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				
				
				// Flash new firmware (do again incase it's missed)
				sleep(1000);
				main.transmitData(ANPacketDecoder.packetEncode(packet));


				// Update progress bar & indicate firmware was sent to the device
				main.display.asyncExec(new Runnable()
				{
					public void run()
					{
						if (shell != null)
						{
							progressBar.setSelection(100);
							// cancel() here runs on the UI thread and resets the buttons with the
							// final message as the status.
							cancel("Firmware Uploaded, Wait 2 Minutes Then Power Cycle");
						}
					}
				});

			}
			catch (IOException e)
			{
				// The file could not be opened or read; the dialog is reset with an error.
				cancel("Error Reading Firmware File");
			}
			catch(InterruptedException e) { }
		}
	}


	/**
	 * Frames the packet with the comm encoding and copies the bytes into a 0x37 packet, the same
	 * carrier update() unwraps replies from.
	 */
	private void sendTrimblePacket(TrimblePacket packet)
	{
		byte[] data = TrimblePacketDecoder.commPacketEncode(packet);

		ANPacket anPacket = new ANPacket(data.length, 0x37);
		for (int i = 0; i < data.length; i++)
		{
			anPacket.data[i] = data[i];
		}

		main.transmitData(ANPacketDecoder.packetEncode(anPacket));
	}


	public class TrimbleUpdateThread extends Thread
	{
		/**
		 * Created at the start of run() and filled by update() on the receive side, which relies
		 * on it being set before replies arrive.
		 */
		protected TrimblePacketDecoder trimblePacketDecoder;


		public void run()
		{
			// Instantiate trimble packet decoder for feedback from receiver
			trimblePacketDecoder = new TrimblePacketDecoder();


			// Start firmware update
			TrimblePacket trimblePacket = new TrimblePacket(TRIMBLE_FIRMWARE_PACKET_OVERHEAD, 0x9B);
			// Start command: 6, 2 and four zero bytes; update() handles its reply as "update
			// ready", and the ten-second sleep below gives the receiver time before data follows.
			trimblePacket.data[0] = 6;
			trimblePacket.data[1] = 2;
			for (int i = 2; i < 6; i++)
			{
				trimblePacket.data[i] = 0;
			}
			sendTrimblePacket(trimblePacket);
			
			if (Main.debugging) System.out.println("Started Trimble Firmware Update");


			// Open firmware file
			File firmwareFile = new File(firmwarePath);
			long firmwareFileLength = firmwareFile.length();


			// Read firmware file and send to receiver
			try (BufferedInputStream firmwareFileStream = new BufferedInputStream(new FileInputStream(firmwareFile)))
			{
				// Wait before sending data
				sleep(10000);


				// Determine total number of packets
				totalPackets = (int) (firmwareFileLength / TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE);
				if (firmwareFileLength % TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE > 0)
				{
					totalPackets++;
				}

				for (int i = 0; i < totalPackets; i++)
				{
					// Initialise firmware packet
					trimblePacket = new TrimblePacket(TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE + TRIMBLE_FIRMWARE_PACKET_OVERHEAD, 0x9B);
					// Each chunk: data[0] = 6, data[1] = 0, bytes 2-5 the file offset (chunk 3 at
					// 720), firmware from byte 6.
					trimblePacket.data[0] = 6;
					trimblePacket.data[1] = 0;

					TypeConversion.int32ToBytes(trimblePacket.data, 2, i * TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE);

					// Read from firmware file & send to receiver
					trimblePacket.length = TRIMBLE_FIRMWARE_PACKET_OVERHEAD + firmwareFileStream.read(trimblePacket.data, 6, TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE);
					sendTrimblePacket(trimblePacket);

					if (Main.debugging) System.out.println("Sent Trimble firmware packet " + i);


					// Wait for packet to be acknowledged
					packetAcknowledged = false;
					// Starting at 1 skips an immediate resend, since the chunk was just sent;
					// resends follow at 50, 100, … 450, nine in all, before 500 polls (about 5 s)
					// abort the update, and the loop also ends once cancel() clears
					// updateInProgress.
					int waitCount = 1;
					while(!packetAcknowledged && waitCount < 500 && updateInProgress)
					{
						// Resend every 50 waits until acknowledged
						if (waitCount++ % 50 == 0)
						{
							sendTrimblePacket(trimblePacket);

							if (Main.debugging) System.out.println("Resent Trimble firmware packet " + i);
						}

						sleep(10);
					}


					// Kill process if the number of waits was exceeded, to stop hanging the application
					if (waitCount >= 500)
					{
						cancel("Error Sending Firmware Packet " + i);
						return;
					}


					// Update progress bar on screen
					if (i % 20 == 0)
					{
						final double percentage = 100.0 * i / totalPackets;
						main.display.asyncExec(new Runnable()
						{
							public void run()
							{
								if (shell != null)
								{
									textStatus.setText(String.format("Firmware Update in Progress %.2f%%", percentage));
									progressBar.setSelection((int) percentage);
								}
							}
						});
					}
				}


				// Update progress bar & indicate firmware was sent to the device
				main.display.asyncExec(new Runnable()
				{
					public void run()
					{
						if (shell != null)
						{
							progressBar.setSelection(100);
							// The longer wait here reflects this path's own install time; cancel()
							// resets the buttons.
							cancel("Firmware Uploaded, Wait 10 Minutes Then Power Cycle");
						}
					}
				});

			}
			catch (IOException e)
			{
				// The exception's own message becomes the status text.
				cancel(e.getMessage());
			}
			catch (InterruptedException e) { }
		}
	}
}
