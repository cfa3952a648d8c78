/*
 * Runs one TCP or UDP link to a device, acting as client or server, and turns the incoming byte
 * stream into decoded packets. The constructor chooses the mode, with a null address meaning
 * server. It opens the listening or datagram socket and then starts a thread that runs `run()`.
 * That thread appends received bytes to the `ANPacketDecoder` buffer, drains every decoded packet
 * into `ConnectionEvents`, and sends throttled statistics. `transmitData` is called from other
 * threads and writes to the TCP stream, or sends a datagram to `clientAddress`, which a UDP server
 * learns from the first datagram it receives. `stop()` interrupts the thread and then closes the
 * socket so that a blocked accept, read or receive returns.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/*********************************
 * Handles UDP/TCP socket communications
 *********************************/

public class NetworkConnection implements Runnable
{
	/**
	 * Checked only when data arrives, so statistics go out at most once per 250 ms window and not
	 * at all while the link is idle.
	 */
	protected final static int COMMUNICATIONS_STATISTICS_UPDATE_PERIOD = 250; /** Minimum update period in ms **/

	private ServerSocket tcpServerSocket;
	private Socket tcpSocket;
	private OutputStream tcpOutputStream;
	private DatagramSocket udpSocket;
	private InetAddress clientAddress;
	private int port;
	private Boolean udpConnection = false;
	private Boolean server = false;
	/**
	 * For TCP this becomes true once the receive thread has an established socket; for UDP it
	 * becomes true when the first datagram arrives.
	 */
	private Boolean connected = false;
	/**
	 * Makes `connectionConnected` fire only once per connection.
	 */
	private Boolean connectionActive = false;
	private Thread receiveThread;
	private ANPacketDecoder packetDecoder;
	private ConnectionEvents networkEvents;
	/**
	 * Absolute time in ms; starting at 0 makes the first received data report statistics
	 * immediately.
	 */
	private long updateCommunicationsStatisticsTimeout = 0;

	/** Open network connect with passed settings
	 * @throws IOException **/
	public NetworkConnection(InetAddress clientAddress, int port, Boolean udpConnection, ConnectionEvents networkEvents) throws IOException
	{
		packetDecoder = new ANPacketDecoder();
		this.port = port;
		this.clientAddress = clientAddress;
		
		if (clientAddress == null)
		{
			server = true;
		}
		else
		{
			server = false;
		}
		
		this.udpConnection = udpConnection;
		this.networkEvents = networkEvents;
		
		if (!udpConnection)
		{
			if (server)
			{
				// Binding happens here, not in the thread, so a port already in use throws
				// `IOException` to the caller before any thread starts.
				tcpServerSocket = new ServerSocket(port);
				networkEvents.updateStatusMessage("Waiting for connection");
			}
			else
			{
				networkEvents.updateStatusMessage("Connecting");
			}
		}
		else
		{
			// The local port is bound to the same number as the remote port; a client then
			// restricts the socket to that address and port.
			udpSocket = new DatagramSocket(port);
			
			if (!server)
			{
				udpSocket.connect(clientAddress, port);
				networkEvents.updateStatusMessage("Connected");
			}
			else
			{
				networkEvents.updateStatusMessage("Waiting for connection");
			}
		}

		// Started last, so the thread sees every field already set.
		receiveThread = new Thread(this);
		receiveThread.start();
	}

	/** Close network connection */
	public void stop()
	{
		// The interrupt comes before the close, so when the close makes the blocked socket call
		// throw, the loop condition sees the flag and exits.
		receiveThread.interrupt();
		
		if (udpConnection)
		{
			udpSocket.close();
		}
		else
		{
			try
			{
				// A server still waiting has only the listening socket open; once connected, the
				// listener was already closed after accept, so the accepted socket is closed
				// instead.
				if (server && !connected)
				{
					tcpServerSocket.close();
				}
				else if (connected)
				{
					tcpSocket.close();
				}
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
			}
		}
	}
	
	/** Set network as active (first time only), which activate transmission buttons etc. **/
	public void setActiveConnection()
	{
		if (!connectionActive)
		{
			networkEvents.connectionConnected();
			connectionActive = true;
		}
	}

	/** Send data to the connected TCP socket, or to the client address over UDP **/
	public void transmitData(byte[] transmitData)
	{
		// TCP data is written only after the receive thread has connected; before that this call
		// does nothing.
		if (!udpConnection && connected)
		{
			try
			{
				tcpOutputStream.write(transmitData);
				setActiveConnection();
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
				connected = false;
				networkEvents.updateStatusMessage("Socket disconnected");
			}
		}
		else if (udpConnection)
		{
			// For a UDP server, `clientAddress` is the sender of the first datagram, set in
			// `run()`.
			DatagramPacket transmitPacket = new DatagramPacket(transmitData, transmitData.length, clientAddress, port);

			try
			{
				udpSocket.send(transmitPacket);
				setActiveConnection();
			}
			catch (IOException ioException)
			{
				System.out.println(ioException);
			}
		}
	}

	/** Receive incoming data and decode packets **/
	@Override
	public void run()
	{
		DatagramPacket receivePacket;
		ANPacket anPacket;
		InputStream tcpInputStream = null;

		while (!Thread.currentThread().isInterrupted()) // While not closed
		{
			if (udpConnection) 	/** UDP connected **/
			{
				// The datagram lands after any bytes still in the buffer: if 10 bytes remain, it
				// is written from index 10 into the free space, and `bufferLength` is then raised
				// by its length.
				receivePacket = new DatagramPacket(packetDecoder.buffer, packetDecoder.bufferLength, packetDecoder.bufferSpace());
				
				try
				{
					udpSocket.receive(receivePacket);
					
					// The first datagram fixes the peer address for later sends.
					if (!connected)
					{
						clientAddress = receivePacket.getAddress();
						connected = true;
						setActiveConnection();
						System.out.println(clientAddress);
					}

					packetDecoder.bufferLength += receivePacket.getLength();

					// Drains every packet `packetDecode` can return from the accumulated bytes
					// before the next receive.
					while ((anPacket = packetDecoder.packetDecode()) != null) /** Decode incoming packets **/
					{
						networkEvents.networkEventANPacketReceived(anPacket);
					}

					// Example: a report at t=1000 sets the timeout to 1250, so data at 1100 sends
					// nothing and data at 1300 reports and moves it to 1550.
					if (updateCommunicationsStatisticsTimeout < System.currentTimeMillis())
					{
						networkEvents.networkEventUpdateCommunicationsStatistics(packetDecoder.packetsDecoded,
								packetDecoder.bytesDecoded,
								packetDecoder.bytesDiscarded,
								packetDecoder.lrcErrors,
								packetDecoder.crcErrors);

						updateCommunicationsStatisticsTimeout = System.currentTimeMillis() + COMMUNICATIONS_STATISTICS_UPDATE_PERIOD;
					}
				}
				catch (SocketException socketException)
				{
					// UDP errors do not leave the loop; it keeps receiving until the thread is
					// interrupted.
					networkEvents.updateStatusMessage("Socket disconnected");
					networkEvents.connectionClosed();
					System.out.println(socketException);
				}
				catch (IOException ioException)
				{
					networkEvents.updateStatusMessage("Socket error");
					networkEvents.connectionClosed();
					System.out.println(ioException);
				}
			}
			else /** TCP connection **/
			{
				if (!connected) /** Not yet connected **/
				{
					try
					{
						if (server)
						{
							// Accepts a single client, then closes the listener, so no further
							// clients can join.
							tcpSocket = tcpServerSocket.accept();
							tcpServerSocket.close();
							clientAddress = tcpSocket.getInetAddress();
							networkEvents.updateStatusMessage("Connected to " + clientAddress);
						}
						else
						{
							tcpSocket = new Socket();
							// A client gives up after 3 s if the connection cannot be made.
							tcpSocket.connect(new InetSocketAddress(clientAddress, port), 3000); /** Timeout set to 3s **/
							networkEvents.updateStatusMessage("Connected");
						}

						// If no bytes arrive for 15 s, `read` throws `SocketTimeoutException` and
						// the connection is closed below.
						tcpSocket.setSoTimeout(15000);  /** Set receive timeout of 15 second **/

						tcpInputStream = tcpSocket.getInputStream();
						tcpOutputStream = tcpSocket.getOutputStream();
						// Set only after both streams exist, so `transmitData` writes only once
						// the output stream is assigned.
						connected = true;
					}
					catch (SocketException socketException)
					{
						networkEvents.updateStatusMessage("Error connecting");
						networkEvents.connectionClosed();
						break;
					}
					catch (IOException ioException)
					{
						networkEvents.updateStatusMessage("Error connecting");
						networkEvents.connectionClosed();
						break;
					}
				}
				else /** Connected, Decoded incoming packets **/
				{
					try
					{
						// Appends to the decoder buffer in the same way as the UDP branch.
						int bytesReceived = tcpInputStream.read(packetDecoder.buffer, packetDecoder.bufferLength, packetDecoder.bufferSpace());

						if (bytesReceived > 0)
						{
							setActiveConnection();
							packetDecoder.bufferLength += bytesReceived;

							while ((anPacket = packetDecoder.packetDecode()) != null) /** Decode incoming packets **/
							{
								networkEvents.networkEventANPacketReceived(anPacket);
							}

							if (updateCommunicationsStatisticsTimeout < System.currentTimeMillis())
							{
								networkEvents.networkEventUpdateCommunicationsStatistics(packetDecoder.packetsDecoded,
										packetDecoder.bytesDecoded,
										packetDecoder.bytesDiscarded,
										packetDecoder.lrcErrors,
										packetDecoder.crcErrors);

								updateCommunicationsStatisticsTimeout = System.currentTimeMillis() + COMMUNICATIONS_STATISTICS_UPDATE_PERIOD;
							}
						}
						else
						{
							// A return of -1 means the peer closed the stream.
							networkEvents.updateStatusMessage("Socket disconnected");
							networkEvents.connectionClosed();
							break;
						}
					}
					catch (SocketException socketException)
					{
						networkEvents.updateStatusMessage("Socket disconnected");
						networkEvents.connectionClosed();
						break;
					}
					catch (SocketTimeoutException timeoutException)
					{
						networkEvents.updateStatusMessage("Connection timeout");
						networkEvents.connectionClosed();
						break;
					}
					catch (IOException ioException)
					{
						networkEvents.updateStatusMessage("Socket error");
						networkEvents.connectionClosed();
						break;
					}
				}
			}
		}
	}
}
