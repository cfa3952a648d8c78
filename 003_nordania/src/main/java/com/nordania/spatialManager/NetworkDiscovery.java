/*
 * Finds devices on the local network through a multicast group on a chosen interface. A query
 * thread joins the group about every two seconds and sends an encoded request packet whose first
 * data byte is 3. A listening thread decodes the replies, keeps those with packet ID 3, and
 * records each sender with its `ANPacket3` details. Results go into a concurrent map keyed by
 * serial number, so other threads can read it while discovery runs. `stop()` interrupts both
 * threads and empties the map.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkDiscovery
{
	static final String INET_ADDR = "239.48.81.7";
	static final int PORT = 48817;

	/**
	 * Keyed by `serialNumberString()`; each new reply replaces the entry, so the stored date is
	 * the time of the most recent reply.
	 */
	public ConcurrentHashMap<String, DiscoveredDevice> discoveredDevices = new ConcurrentHashMap<>();

	private Thread discoveryThread;
	private Thread queryThread;

	public NetworkDiscovery(final NetworkInterface selected) throws IOException
	{
		queryThread = new Thread(new Runnable()
		{
			public void run()
			{
				// Each round opens a new socket, sends once and sleeps; the loop checks this
				// thread's own interrupt flag.
				while (!queryThread.isInterrupted())
				{
					try (MulticastSocket serverSocket = new MulticastSocket(PORT))
					{
						// Join the multicast group on the selected interface
						InetSocketAddress socketAddress = new InetSocketAddress(INET_ADDR, PORT);
						serverSocket.joinGroup(socketAddress, selected);
						serverSocket.setBroadcast(true);

						ANPacket packet = new ANPacket(1, 1);
						packet.data[0] = 3;

						InetAddress addr = InetAddress.getByName(INET_ADDR); // Multicast group address
						// The datagram length is the packet's `length` plus 5 bytes taken from the
						// encoded array.
						DatagramPacket msgPacket = new DatagramPacket(ANPacketDecoder.packetEncode(packet), packet.length + 5, addr, PORT);
						serverSocket.send(msgPacket);
						serverSocket.close();

						Thread.sleep(2000);
					}
					catch (InterruptedException e)
					{
						// Restores the flag cleared by `sleep`, so the loop ends.
						Thread.currentThread().interrupt();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						try
						{
							Thread.sleep(2000);
						}
						catch (InterruptedException ie)
						{
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		});
		queryThread.start();

		discoveryThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (!discoveryThread.isInterrupted())
				{
					try (MulticastSocket clientSocket = new MulticastSocket(PORT))
					{
						InetSocketAddress socketAddress = new InetSocketAddress(INET_ADDR, PORT);
						// The 3 s timeout makes `receive` throw regularly; the inner catch
						// swallows that exception and the loop re-checks for interruption.
						clientSocket.setSoTimeout(3000);
						clientSocket.joinGroup(socketAddress, selected);

						ANPacketDecoder anPacketDecoder = new ANPacketDecoder();
						ANPacket3 anPacket3 = new ANPacket3();

						while (!Thread.currentThread().isInterrupted())
						{
							try
							{
								// Get the packet
								DatagramPacket msgPacket = new DatagramPacket(anPacketDecoder.buffer, anPacketDecoder.bufferLength, anPacketDecoder.bufferSpace());
								clientSocket.receive(msgPacket);
								// Appends the datagram after any bytes still buffered, in the same
								// way as `NetworkConnection`.
								anPacketDecoder.bufferLength += msgPacket.getLength();

								ANPacket anPacket = null;

								// Decode the packet if a complete packet received
								while ((anPacket = anPacketDecoder.packetDecode()) != null)
								{
									// Packet ID 3 only
									if (anPacket.id == 3)
									{
										anPacket3 = new ANPacket3(anPacket);

										// Swap serial number words for device ID 14 below software version 1600
										if ((anPacket3.deviceID == 14) && (anPacket3.softwareVersion < 1600))
										{
											// Example: serial words [a, b, c] become [c, b, a];
											// version 1599 is swapped, 1600 is left as is.
											long temp2 = anPacket3.serialNumber[0];
											anPacket3.serialNumber[0] = anPacket3.serialNumber[2];
											anPacket3.serialNumber[2] = temp2;
										}

										// Time of discovery
										Date date = new Date();
										// The device address is the datagram's source, not a value
										// from the packet.
										DiscoveredDevice discoveredDevice = new DiscoveredDevice(msgPacket.getAddress(), anPacket3, date);

										// Add or update device
										DiscoveredDevice existingDevice = discoveredDevices.putIfAbsent(anPacket3.serialNumberString(), discoveredDevice);
										// Whether the key is new or already present, the map ends
										// up holding this latest reply.
										if (existingDevice != null)
										{
											discoveredDevices.put(anPacket3.serialNumberString(), discoveredDevice);
										}
									}
								}
							}
							catch (Exception e)
							{
							}
						}
						// Reached only after the inner loop sees an interrupt.
						clientSocket.close();
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						try
						{
							Thread.sleep(2000);
						}
						catch (InterruptedException ie)
						{
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		});
		discoveryThread.start();
	}

	/** Interrupt and close discovery **/
	public void stop()
	{
		// The listener notices within its 3 s receive timeout; the query thread's sleep is
		// interrupted directly.
		discoveryThread.interrupt();
		queryThread.interrupt();

		clear();
	}

	/** Clear discover devices (during settings change for example) **/
	public void clear()
	{
		discoveredDevices.clear();
	}
}
