/*
 * Bridges a local serial port and one of the device's ports, using packets with id 10. Bytes
 * arriving on the local port are read by `SerialReader`, split into chunks and sent to the device,
 * each chunk tagged with the chosen port number plus one. Packets from the device with that tag
 * are written through `update` to the local port. While disconnected, a one-second timer rescans
 * the system ports and rebuilds the port list when it changes. The Connect button opens or closes
 * the port and locks or unlocks the three combos. Port, baud rate and mode are kept in fields, so
 * reopening the window after closing it restores them.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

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
import org.eclipse.swt.widgets.Shell;

public class SerialPassthrough {
	
	private Shell shell = null;
	private Main main;
	private Button btnConnect;
	private Runnable timer;
	private Combo comboPort, comboBaudRate, comboPassthroughPort;
	/**
	 * Last connected port and baud text, kept so a rebuilt window can restore the previous choice.
	 */
	private String portName = null;
	private String baudRate = null;
	/**
	 * Index into the mode combo (0–3); the port tag on the wire is this value plus 1.
	 */
	private int passthroughPort = 0;
	private SerialPort serialPort;
	private Boolean serialConnected = false;
	/**
	 * False while the port combo holds only the "no serial ports" placeholder, which the timer
	 * must not count as a real port.
	 */
	private Boolean serialPortsAvailable;
	
	public SerialPassthrough(Main main) {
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
	 * Only acts on id 10 packets whose first byte equals the selected tag. It writes the remaining
	 * bytes: length-1 bytes starting at offset 1. For example, with passthroughPort 1, data {2,
	 * 'a', 'b'} writes "ab". If the write fails, the port is closed and the controls are returned
	 * to the disconnected state.
	 */
	public void update(ANPacket packet) {
		if (packet.id == 10) {
			if (serialConnected && packet.data[0] == (passthroughPort + 1)) {
				try {
					serialPort.writeBytes(packet.data, packet.data.length - 1, 1);
				} catch (Exception e) {
					serialConnected = false;
					try {
						serialPort.closePort();
					} catch (Exception e2) {}
					btnConnect.setText(main.messages.getString("connect"));
					comboPort.setEnabled(true);
					comboBaudRate.setEnabled(true);
					comboPassthroughPort.setEnabled(true);
				}
			}
		}
	}
	
	protected void createContents() {
		
		shell = new Shell(main.shell);
		shell.setText("Serial Port Passthrough");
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
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});
		
		comboPort = new Combo(shell, SWT.READ_ONLY);
		comboPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// A reopened window shows the connected port as its only item. Otherwise it starts with
		// the placeholder until the first timer pass fills in the real ports.
		if (portName != null && serialConnected) {
			comboPort.add(portName);
		} else {
			comboPort.add(main.messages.getString("no_serial_ports"));
		}
		comboPort.select(0);
		comboPort.setEnabled(false);
		serialPortsAvailable = false;
		
		comboBaudRate = new Combo(shell, SWT.READ_ONLY);
		comboBaudRate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboBaudRate.setItems(new String[] {"1200","2400", "4800", "9600", "19200", "38400",
				"57600", "115200", "230400", "250000", "460800", "500000", "800000", "921600", "1000000"});
		// indexOf restores the earlier baud text; with no earlier choice, index 7 selects
		// "115200".
		if (baudRate != null) {
			comboBaudRate.select(comboBaudRate.indexOf(baudRate));
		} else {
			comboBaudRate.select(7);
		}
		if (serialConnected) {
			comboBaudRate.setEnabled(false);
		}
		
		comboPassthroughPort = new Combo(shell, SWT.READ_ONLY);
		comboPassthroughPort.setItems(new String[] {"GPIO Port Passthrough",
				"Auxiliary Port Passthrough", "GPIO Port Emulation", "Auxiliary Port Emulation"});
		comboPassthroughPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		if (serialConnected) {
			comboPassthroughPort.setEnabled(false);
		}
		comboPassthroughPort.select(passthroughPort);
		
		btnConnect = new Button(shell, SWT.NONE);
		GridData gd_btnConnect = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_btnConnect.widthHint = 120;
		btnConnect.setLayoutData(gd_btnConnect);
		btnConnect.setText(main.messages.getString("connect"));
		btnConnect.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				if (serialConnected == false) {
					try {
						baudRate = comboBaudRate.getText();
						portName = comboPort.getText();
						passthroughPort = comboPassthroughPort.getSelectionIndex();
						// Open serial port connection
						serialPort = SerialPort.getCommPort(portName);
						// Uses 8 data bits, one stop bit (the value 1) and no parity (the value
						// 0). A non-numeric baud text makes parseInt throw, which the catch below
						// absorbs.
						serialPort.setComPortParameters(Integer.parseInt(baudRate), 8, 1, 0);
						// If the port fails to open, nothing has been changed yet, so returning
						// leaves the window in its disconnected state.
						if (!serialPort.openPort(0)) {
							return;
						}
						serialPort.addDataListener(new SerialReader());
						serialConnected = true;
						btnConnect.setEnabled(true);
						btnConnect.setText(main.messages.getString("disconnect"));
						comboPort.setEnabled(false);
						comboBaudRate.setEnabled(false);
						comboPassthroughPort.setEnabled(false);
					} catch (Exception ex) {
						// Cleanup is only needed if the failure came after the connection flag was
						// set and the port was already live.
						if (serialConnected == true) {
							try {
								serialConnected = false;
								serialPort.removeDataListener();
								serialPort.closePort();
								btnConnect.setText(main.messages.getString("connect"));
								comboPort.setEnabled(true);
								comboBaudRate.setEnabled(true);
								comboPassthroughPort.setEnabled(true);
							} catch (Exception ex2) {}
						}
					}
				} else {
					try {
						serialConnected = false;
						serialPort.removeDataListener();
						serialPort.closePort();
						btnConnect.setText(main.messages.getString("connect"));
						comboPort.setEnabled(true);
						comboBaudRate.setEnabled(true);
						comboPassthroughPort.setEnabled(true);
					} catch (Exception ex) {}
				}
			}
		});
		// Enabled while connected, otherwise by the timer once at least one port is found.
		btnConnect.setEnabled(serialConnected);
		
		// Does nothing while connected. Otherwise it compares the system port list with the combo,
		// first by count and then by name at each index. If they differ, the combo is rebuilt,
		// keeping the previous port selected when it is still present. It reschedules itself every
		// 1000 ms; the dispose listener cancels it.
		timer = new Runnable() {  
			public void run() {
				if (shell != null) {
					if (!serialConnected) {
						SerialPort[] serialPorts = SerialPort.getCommPorts();
						int portNamesLength = serialPorts.length;
						int comboLength = comboPort.getItemCount();
						// Removes the placeholder from the count. With no ports and only the
						// placeholder, 1−1 = 0 matches 0, so nothing is rebuilt. After a
						// disconnect, the single real entry counts as 0 while the flag is still
						// false, so any present port forces a rebuild.
						if (!serialPortsAvailable) {
							comboLength--;
						}
						Boolean portsChanged = portNamesLength != comboLength;
						if (!portsChanged) {
							for (int i = 0; i < serialPorts.length; i++) {
								// Only reached when the counts are equal, so index i exists in
								// both lists.
								if (serialPorts[i].getSystemPortName().compareTo(comboPort.getItem(i)) != 0) {
									portsChanged = true;
									break;
								}
							}
						}
						if (portsChanged) {
							comboPort.removeAll();
							for (int i = 0; i < serialPorts.length; i++) {
								comboPort.add(serialPorts[i].getSystemPortName());
							}
							if (serialPorts.length == 0) {
								comboPort.add(main.messages.getString("no_serial_ports"));
								comboPort.select(0);
								comboPort.setEnabled(false);
								btnConnect.setEnabled(false);
								serialPortsAvailable = false;
							} else {
								if (portName != null) {
									int portIndex = comboPort.indexOf(portName);
									if (portIndex >= 0) {
										comboPort.select(portIndex);
									} else {
										comboPort.select(0);
									}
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
				main.display.timerExec(1000, this);
			}
		};
		// The first run happens right away, so the list is filled before the window is shown.
		timer.run();
	}
	
	/**
	 * Registered on the open port. Each data event reads up to 1024 bytes into a reused buffer and
	 * forwards them in pieces of at most 254 bytes. One extra tag byte makes each packet at most
	 * 255 data bytes. For example, 600 bytes are sent as 254, 254 and 92.
	 */
	public class SerialReader implements SerialPortDataListener {
		private byte[] buffer = new byte[1024];
		@Override
		public int getListeningEvents() {
			return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
		}
		@Override
		public void serialEvent(SerialPortEvent event) {
			if (event.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
				try {
					int bytesToSend = serialPort.readBytes(buffer, buffer.length);
					int offset = 0;
					while(bytesToSend > 0) {
						final int maxPacketSize = 254;
						int packetSize = 0;
						if (bytesToSend < maxPacketSize) {
							packetSize = bytesToSend;
						} else {
							packetSize = maxPacketSize;
						}
						// The first argument sizes the data array: one tag byte followed by the
						// chunk.
						ANPacket packet = new ANPacket(packetSize + 1, 10);
						packet.data[0] = (byte)(passthroughPort + 1);
						for (int i = 0; i < packetSize; i++) {
							packet.data[i+1] = buffer[offset + i];
						}
						main.transmitData(ANPacketDecoder.packetEncode(packet));
						bytesToSend -= packetSize;
						offset += packetSize;
					}
				} catch (Exception e) {}
			}
		}
	}

}
