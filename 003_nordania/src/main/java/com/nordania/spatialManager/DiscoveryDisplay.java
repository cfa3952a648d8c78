/*
 * Shows a window listing devices found by a NetworkDiscovery bound to a chosen local IPv4
 * interface, and lets the user connect to a listed device or multicast a DHCP command to it. A
 * background thread wakes once per second, rebuilds the interface list and pushes device rows to
 * the table. All widget work is posted to the SWT display thread with asyncExec, so
 * networkDiscovery, availableInterfaces and the widgets are shared between the two threads. open()
 * builds the window and starts the thread on its first call, and close() stops discovery and then
 * waits for that thread to end.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class DiscoveryDisplay
{
	/**
	 * Used for the initial size, the minimum size and the column width calculations.
	 */
	private static final int MINIMUM_WIDTH = 700;
	private static final int MINIMUM_HEIGTH = 500;
	/**
	 * Placeholder combo entry shown while no usable interface is known; index 0 is replaced by the
	 * first real interface found.
	 */
	private static final String NO_INTERFACE = "None";

	private Shell shell = null;

	private Main main;
	private Table discoveryTable;
	private Thread displayUpdateThread;

	private Combo comboInterfaces;

	private Button btnSetToDHCP;
	private Button btnConnect;

	/**
	 * Reused by both updateInterfaces and startDiscovery for their interface scans.
	 */
	Enumeration<NetworkInterface> ifs;

	private NetworkDiscovery networkDiscovery = null;

	/**
	 * Loop condition of the display update thread: open sets it to true and close sets it to
	 * false.
	 */
	private boolean run;

	/**
	 * Display names gathered on each background pass, later read by the runnable that syncs the
	 * combo.
	 */
	private List<String> availableInterfaces;

	public DiscoveryDisplay(Main main)
	{
		this.main = main;

		this.comboInterfaces = null;
		this.displayUpdateThread = null;
		this.discoveryTable = null;
		this.run = false;

		this.availableInterfaces = new ArrayList<String>();
	}

	/**
	 * run is set before createContents so the thread started there enters its loop. Later calls
	 * only reopen the existing shell and start no new thread.
	 */
	public void open()
	{
		run = true;

		if(shell == null)
		{
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else
		{
			shell.open();
		}
	}

	/**
	 * run must be cleared before join, or join would wait forever; the thread ends after its
	 * current sleep, so this can block for about a second.
	 */
	public void close()
	{
		run = false;

		try
		{
			if(networkDiscovery != null)
			{
				networkDiscovery.stop();
				networkDiscovery = null;
			}

			displayUpdateThread.join();
		} catch(InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	protected void createContents()
	{
		// Created as a child of the main shell.
		shell = new Shell(main.shell, SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
		shell.setSize(MINIMUM_WIDTH, MINIMUM_HEIGTH);
		shell.setMinimumSize(MINIMUM_WIDTH, MINIMUM_HEIGTH);
		shell.setText("Device Discovery");
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));
		// When the window goes away, this cancels any timer registered for the update thread,
		// stops discovery and nulls shell so pending runnables and later open calls see no window.
		shell.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent disposeEvent)
			{
				main.display.timerExec(-1, displayUpdateThread);
				close();
				shell.dispose();
				shell = null;
			}
		});

		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);

		Group grpConnection = new Group(shell, SWT.NONE);
		grpConnection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpConnection.setText("Connection");
		grpConnection.setLayout(new GridLayout(2, false));

		Label lblSelectInterface = new Label(grpConnection, SWT.NONE);
		lblSelectInterface.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblSelectInterface.setText("Select the local network interface:");

		comboInterfaces = new Combo(grpConnection, SWT.NONE);
		comboInterfaces.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Starts with the placeholder selected until updateInterfaces finds a real interface.
		comboInterfaces.add(NO_INTERFACE);
		comboInterfaces.select(0);
		// Choosing another interface tears down the current discovery and starts one on the new
		// interface.
		comboInterfaces.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				startDiscovery();
			}

		});

		Label lblWifiWarning = new Label(grpConnection, SWT.NONE);
		lblWifiWarning.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
		lblWifiWarning.setText(
				"Network discovery may not work if the computer is connected to the network over WiFi.");

		Label lblRouterWarning = new Label(grpConnection, SWT.NONE);
		lblRouterWarning.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
		lblRouterWarning.setText(
				"Many network routers do not automatically forward multicast messages to wireless networks.");

		Group grpDiscoveredDevices = new Group(shell, SWT.NONE);
		grpDiscoveredDevices.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		grpDiscoveredDevices.setText("Discovered Devices");
		grpDiscoveredDevices.setLayout(new GridLayout(3, false));

		final String[] columnNames = new String[] { "Device Type", "Serial Number", "Address", "Last Update" };
		// The weights total 5.0, so at the 700 pixel minimum the columns start at 140, 280, 140
		// and 140 pixels.
		final double[] columnWeights = new double[] { 1.0, 2.0, 1.0, 1.0 };

		double columnsTotalWeight = Arrays.stream(columnWeights).sum();

		discoveryTable = new Table(grpDiscoveredDevices, SWT.BORDER | SWT.FULL_SELECTION);
		discoveryTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		discoveryTable.setHeaderVisible(true);
		discoveryTable.setLinesVisible(true);

		for(int i = 0; i < columnNames.length; i++)
		{
			TableColumn tblColumn = new TableColumn(discoveryTable, SWT.NONE);
			tblColumn.setText(columnNames[i]);
			tblColumn.setWidth((int)(columnWeights[i] * (MINIMUM_WIDTH / columnsTotalWeight)));
		}

		// The buttons are enabled only when the chosen row has a non-empty device type in column
		// 0.
		discoveryTable.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				int selection = discoveryTable.getSelectionIndex();
				if(selection > -1)
				{
					boolean validSelection = !discoveryTable.getItem(selection).getText(0).isEmpty();

					btnSetToDHCP.setEnabled(validSelection);
					btnConnect.setEnabled(validSelection);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// A default selection (double click or Enter) disables both buttons.
				btnSetToDHCP.setEnabled(false);
				btnConnect.setEnabled(false);
			}
		});

		// Resizing rescales every column except the last, which keeps its width. The width is
		// clamped to at least 670: a 1000 pixel client area gives 200, 400, 200, and a 500 pixel
		// one is treated as 670, giving 134, 268, 134.
		discoveryTable.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e)
			{
				int border = 30;
				int tableWidth = discoveryTable.getClientArea().width;
				if(tableWidth < MINIMUM_WIDTH - border) tableWidth = MINIMUM_WIDTH - border;

				for(int i = 0; i < columnNames.length - 1; i++)
				{
					discoveryTable.getColumn(i).setWidth((int)(columnWeights[i] * (tableWidth / columnsTotalWeight)));
				}
			}
		});

		Button btnClear = new Button(grpDiscoveredDevices, SWT.NONE);
		btnClear.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnClear.setText("Clear");
		btnClear.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				// Table and buttons are reset on the display thread, and the discovery object is
				// also cleared so its device list starts empty for the next refresh.
				if(shell != null)
				{
					main.display.asyncExec(new Runnable()
					{
						public void run()
						{
							btnSetToDHCP.setEnabled(false);
							btnConnect.setEnabled(false);
							discoveryTable.removeAll();
						}
					});
				}

				if(networkDiscovery != null)
				{
					networkDiscovery.clear();
				}
			}
		});

		btnSetToDHCP = new Button(grpDiscoveredDevices, SWT.NONE);
		btnSetToDHCP.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnSetToDHCP.setText("Set to DHCP");
		btnSetToDHCP.setEnabled(false);
		btnSetToDHCP.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				// Column 1 holds the serial number written by updateTableRow.
				String serial = discoveryTable.getItem(discoveryTable.getSelectionIndex()).getText(1);
				if(serial != null && !serial.isEmpty())
				{
					setDeviceToDHCP(serial);
				}
			}
		});

		btnConnect = new Button(grpDiscoveredDevices, SWT.NONE);
		btnConnect.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnConnect.setText("Connect");
		btnConnect.setEnabled(false);
		btnConnect.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				// Column 2 holds the device's IP address.
				String address = discoveryTable.getItem(discoveryTable.getSelectionIndex()).getText(2);

				if(address != null && !address.isEmpty())
				{
					// The main window is disconnected first. The connection type index 1 and the
					// address are then set on the display thread, and after a 100 ms pause the
					// main window connects.
					main.disconnect();

					if(shell != null)
					{
						main.display.asyncExec(new Runnable()
						{
							public void run()
							{
								main.comboConnectionType.select(1);
								main.comboPort.setText(address);
								try
								{
									Thread.sleep(100);
									main.connect();
								} catch(InterruptedException e)
								{
									e.printStackTrace();
								}
							}
						});
					}
				}
			}
		});

		// Each pass refreshes the interfaces and then the table, then sleeps one second. An
		// interrupt is only printed and the loop goes on while run stays true.
		displayUpdateThread = new Thread(new Runnable()
		{
			@Override

			public void run()
			{
				while(run)
				{
					try
					{
						updateInterfaces();
						updateTable();
						Thread.sleep(1000);
					} catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		});

		displayUpdateThread.start();
	}

	private void updateInterfaces()
	{
		availableInterfaces.clear();

		try
		{
			ifs = NetworkInterface.getNetworkInterfaces();

			while(ifs.hasMoreElements())
			{
				NetworkInterface xface = ifs.nextElement();
				Enumeration addrs = xface.getInetAddresses();

				while(addrs.hasMoreElements())
				{
					InetAddress addr = (InetAddress)addrs.nextElement();

					if(addr instanceof Inet4Address && !addr.getHostAddress().equals("127.0.0.1"))
					{
						final String name = xface.getDisplayName();

						if(name.contains("VirtualBox")) continue; // Exclude virtual machine interfaces

						availableInterfaces.add(name);

						// One runnable per name adds it to the combo if absent. If the placeholder
						// is still in slot 0, the name replaces it and the current discovery is
						// dropped, so the summary runnable posted afterwards starts a new
						// discovery on it.
						if(shell != null)
						{
							main.display.asyncExec(new Runnable()
							{
								public void run()
								{
									try
									{
										boolean found = false;

										for(String item : comboInterfaces.getItems())
										{
											if(item.equals(name))
											{
												found = true;
												break;
											}
										}

										if(!found)
										{
											if(comboInterfaces.getItem(0).equals(NO_INTERFACE))
											{
												comboInterfaces.setItem(0, name);
												comboInterfaces.select(0);

												if(networkDiscovery != null)
												{
													networkDiscovery.stop();
													networkDiscovery.clear();
												}

												networkDiscovery = null;
											} else
											{
												comboInterfaces.add(name);
											}
										}
									} catch(SWTException e)
									{
										// SWT throws SWTException once the widgets are disposed,
										// for example when the window closed before this ran, so
										// the update is abandoned.
										return;
									}
								}
							});
						}
					}
				}
			}

			if(shell != null)
			{
				main.display.asyncExec(new Runnable()
				{
					public void run()
					{
						try
						{
							// No interfaces: discovery is stopped, the combo falls back to the
							// placeholder and the table is emptied.
							if(availableInterfaces.size() == 0)
							{
								if(networkDiscovery != null)
								{
									networkDiscovery.stop();
									networkDiscovery.clear();
								}

								comboInterfaces.removeAll();
								comboInterfaces.add(NO_INTERFACE);
								comboInterfaces.select(0);

								discoveryTable.removeAll();
							} else
							{
								// Fewer names than combo entries means an interface disappeared.
								// Each missing entry is removed, the first entry is selected and
								// discovery restarts.
								if(availableInterfaces.size() < comboInterfaces.getItemCount())
								{
									for(String item : comboInterfaces.getItems())
									{
										if(!availableInterfaces.contains(item))
										{
											comboInterfaces.remove(item);
											comboInterfaces.select(0);

											startDiscovery();
										}
									}
								}

								// Covers the case where the placeholder was just replaced and
								// networkDiscovery was set to null.
								if(networkDiscovery == null)
								{
									startDiscovery();
								}
							}
						} catch(SWTException e)
						{
							return;
						}
					}
				});
			}

		} catch(SocketException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rows are filled from index 0, counting only non-null entries of discoveredDevices, in the
	 * map's key iteration order. With no discovery or no devices, the table is emptied instead.
	 */
	private void updateTable()
	{
		if(networkDiscovery != null && networkDiscovery.discoveredDevices.size() > 0)
		{
			int gridCount = 0;

			for(String key : networkDiscovery.discoveredDevices.keySet())
			{
				DiscoveredDevice dd = networkDiscovery.discoveredDevices.get(key);

				if(dd != null)
				{
					updateTableRow(gridCount, dd);
					gridCount++;
				}
			}
		} else
		{
			if(shell != null)
			{
				main.display.asyncExec(new Runnable()
				{
					public void run()
					{
						try
						{
							discoveryTable.removeAll();
						} catch(SWTException e)
						{
							return;
						}
					}
				});
			}
		}
	}

	/**
	 * The timestamp is taken here on the background thread, while the widget update is queued for
	 * the display thread.
	 */
	private void updateTableRow(final int row, final DiscoveredDevice dd)
	{
		final Date date = new Date();
		final String key = dd.deviceInfo.serialNumberString();

		if(shell != null)
		{
			main.display.asyncExec(new Runnable()
			{
				public void run()
				{
					try
					{
						// Rows arrive as 0, 1, 2 and so on, so adding one item when the index is
						// past the end is enough to make getItem(row) valid.
						if(row >= discoveryTable.getItemCount())
						{
							new TableItem(discoveryTable, SWT.NONE);
						}

						TableItem rowItem = discoveryTable.getItem(row);

						rowItem.setText(0, dd.deviceInfo.deviceIdString());
						rowItem.setText(1, key);
						rowItem.setText(2, dd.address.getHostAddress());
						// Age is truncated to whole seconds, so a last update 4500 ms ago shows "4
						// seconds".
						rowItem.setText(3, Long.toString((date.getTime() - dd.last_update.getTime()) / 1000) + " seconds");
					} catch(SWTException e)
					{
						return;
					}
				}
			});
		}
	}

	/**
	 * Runs on the display thread. It empties the table and looks for the interface whose display
	 * name equals the selected combo item; if several match, the last one wins. The placeholder
	 * matches nothing, so the current discovery is left as it is.
	 */
	private void startDiscovery()
	{
		if(shell != null)
		{
			main.display.asyncExec(new Runnable()
			{
				public void run()
				{
					try
					{
						discoveryTable.removeAll();

						if(comboInterfaces.getSelectionIndex() > -1)
						{
							try
							{
								String interfaceName = comboInterfaces
										.getItem(comboInterfaces.getSelectionIndex());

								NetworkInterface selected = null;

								ifs = NetworkInterface.getNetworkInterfaces();
								while(ifs.hasMoreElements())
								{
									NetworkInterface xface = ifs.nextElement();
									if(xface.getDisplayName().equals(interfaceName))
									{
										selected = xface;
									}
								}

								if(selected != null)
								{
									// The old discovery is stopped and cleared before being
									// replaced, so at most one is held in networkDiscovery.
									if(networkDiscovery != null)
									{
										networkDiscovery.stop();
										networkDiscovery.clear();
									}

									networkDiscovery = new NetworkDiscovery(selected);
								}
							} catch(NullPointerException | IOException e)
							{
								e.printStackTrace();
							}
						}
					} catch(SWTException e)
					{
						return;
					}
				}
			});
		}

	}

	/**
	 * Expects at least 24 hexadecimal characters. For example, "000000010000000200000003" gives
	 * sn0=1, sn1=2, sn2=3; a shorter or non-hex string throws an unchecked exception out of this
	 * method.
	 */
	private void setDeviceToDHCP(String serialNumber)
	{
		final String INET_ADDR = "239.48.81.7";
		final int PORT = 48817;

		long sn0 = Long.parseLong(serialNumber.substring(0, 8), 16);
		long sn1 = Long.parseLong(serialNumber.substring(8, 16), 16);
		long sn2 = Long.parseLong(serialNumber.substring(16, 24), 16);

		// Data bytes 0 and 1 are set to 1 and 3, four zero words follow at offsets 2 to 17, and
		// the three serial words go at offsets 18, 22 and 26.
		ANPacket packet = new ANPacket(0x1e, 11);
		packet.data[0] = 1;
		packet.data[1] = 3;

		TypeConversion.uint32ToBytes(packet.data, 2, 0);
		TypeConversion.uint32ToBytes(packet.data, 6, 0);
		TypeConversion.uint32ToBytes(packet.data, 10, 0);
		TypeConversion.uint32ToBytes(packet.data, 14, 0);
		TypeConversion.uint32ToBytes(packet.data, 18, sn0);
		TypeConversion.uint32ToBytes(packet.data, 22, sn1);
		TypeConversion.uint32ToBytes(packet.data, 26, sn2);

		MulticastSocket serverSocket;
		try
		{
			serverSocket = new MulticastSocket(PORT);
			InetSocketAddress socketAddress = new InetSocketAddress(INET_ADDR, PORT);

			try
			{
				String interfaceName = comboInterfaces.getItem(comboInterfaces.getSelectionIndex());
				NetworkInterface selected = null;

				Enumeration<NetworkInterface> xfaces = NetworkInterface.getNetworkInterfaces();
				while(xfaces.hasMoreElements())
				{
					NetworkInterface xface = xfaces.nextElement();
					if(xface.getDisplayName().equals(interfaceName))
					{
						selected = xface;
					}
				}

				if(selected != null)
				{
					serverSocket.setNetworkInterface(selected);
				}

				// When no interface matched, selected stays null and the socket keeps its default
				// interface.
				serverSocket.joinGroup(socketAddress, selected);
				InetAddress addr = InetAddress.getByName(INET_ADDR);
				DatagramPacket msgPacket = new DatagramPacket(
						ANPacketDecoder.packetEncode(packet), packet.length + 5, addr, PORT);
				serverSocket.send(msgPacket);
				serverSocket.close();

				System.out.println("Sent DHCP reset to: " + serialNumber);
			} catch(Exception e)
			{
				// Any failure while joining or sending is silently ignored apart from closing the
				// socket.
				serverSocket.close();
			}

		} catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}

}
