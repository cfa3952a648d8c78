/*
 * Wraps one socket whose kind is chosen in the constructor: a null clientAddress means server
 * role, and udpConnection chooses UDP over TCP. The constructor opens the socket and starts a
 * receive thread running run(). That thread sets up a TCP connection when needed, appends received
 * bytes to the ANPacketDecoder buffer and passes each complete packet to
 * NetworkEvents.processPacket. transmitData sends only after connected is set, and stop()
 * interrupts the thread and closes the socket, which unblocks a pending accept or receive.
 */
package com.nordania.subsonusTools;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * The NetworkConnection Class implements a TCP client, TCP server or UDP connection.
 * <p>
 *  Status messages and received packets are returned via the NetworkEvents interface.
*/
public class NetworkConnection  implements Runnable {

private ServerSocket tcpServerSocket;
private Socket tcpSocket;
private OutputStream tcpOutputStream;
private DatagramSocket udpSocket;
private InetAddress clientAddress;
private int  port;
private Boolean udpConnection = false;
private Boolean server = false;
/**
 * Shared between the receive thread, which sets it once a peer is known, and callers of
 * transmitData and stop.
 */
private Boolean connected = false;
private Thread receiveThread;
/**
 * Bytes are appended at bufferLength, and packetDecode removes complete packets, leaving any
 * partial tail for the next read.
 */
private ANPacketDecoder packetDecoder = new ANPacketDecoder();
private NetworkEvents networkEvents;

/**
 * A TCP client does not connect here; run() connects with a 3-second timeout. UDP binds the local
 * port to the same number as the remote port.
 */
public NetworkConnection(InetAddress clientAddress, int port, Boolean udpConnection, NetworkEvents networkEvents) throws IOException
{
    this.port = port;
	this.clientAddress = clientAddress;
	if(clientAddress == null)
		server = true;
	else
		server = false;
	this.udpConnection = udpConnection;
	this.networkEvents = networkEvents;

	if(!udpConnection) {
		if(server) {
			tcpServerSocket = new ServerSocket(port);
			networkEvents.updateStatusMessage("Waiting for connection");
        }
        else
            networkEvents.updateStatusMessage("Connecting");
	} else {
		udpSocket = new DatagramSocket(port);
        
        if(!server)
        {
            // Connecting the datagram socket limits it to that peer and marks the connection
            // usable at once.
            udpSocket.connect(clientAddress, port);
            connected = true;
            networkEvents.updateStatusMessage("Connected");
        }
        else
        {
            networkEvents.updateStatusMessage("Waiting for connection");
        }
	}
    
    // The thread is started last, so every field is set before run() reads it.
    receiveThread = new Thread(this);
    receiveThread.start();
}

/**
 * Interrupting alone does not unblock socket I/O. Closing the server socket while it waits, or the
 * connected socket, makes the blocked call throw, and the receive loop then exits.
 */
public void stop() {
    receiveThread.interrupt();
	if(udpConnection)
        udpSocket.close();
    else 
    {
        try{
            if(server && !connected)
            {
                tcpServerSocket.close(); 
            }
            else if (connected){
                tcpSocket.close(); 
             } 
        }
        catch(IOException e){
            e.printStackTrace();
             } 
    }
}

public void transmitData(byte[] data) {
    // Data is dropped without notice until connected is set. In UDP server mode it goes to the
    // sender of the first datagram received. A TCP write failure marks the connection closed,
    // while a UDP send failure is only printed.
    if(connected)
    {
        if(!udpConnection) {
            try {
                tcpOutputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
                connected = false;
                networkEvents.updateStatusMessage("Socket disconnected");
            }
        }
        else {  
            DatagramPacket transmitPacket = new DatagramPacket(data, data.length, clientAddress, port);
            try {
                udpSocket.send(transmitPacket);
            } catch (IOException e) {
                System.out.println(e);
            }
        }
    }
}

@Override
public void run() {
    BufferedInputStream tcpInputStream = null;
    while (!Thread.currentThread().isInterrupted()) {
       if(udpConnection) {            
            // Receives into the decoder's free space, starting at bufferLength.
            DatagramPacket receivePacket = new DatagramPacket(packetDecoder.buffer, packetDecoder.bufferLength, packetDecoder.bufferSpace());
            try {
                udpSocket.receive(receivePacket);
                // A UDP server takes its peer from the first datagram. Later datagrams from other
                // senders are still decoded, but clientAddress is kept.
                if(!connected){
                    clientAddress = receivePacket.getAddress();
                    connected = true;
                    System.out.println(clientAddress);
                }
                packetDecoder.bufferLength += receivePacket.getLength();
                ANPacket packet = null;
                // Drains every complete packet now in the buffer.
                while( (packet = packetDecoder.packetDecode()) != null ) {
                    networkEvents.processPacket(packet);
                }
            } catch (SocketException e1) {
                System.out.println(e1);
            } catch (IOException exception2) {
                System.out.println(exception2);
            }
        } else {
            if(!connected){
                try {
                    if(server) {
                        tcpSocket = tcpServerSocket.accept();
                        // Closing the listener after accept limits the server to one client.
                        tcpServerSocket.close();
                        clientAddress = tcpSocket.getInetAddress();
                        networkEvents.updateStatusMessage("Connected to " + clientAddress);
                    } else {
                        tcpSocket = new Socket();
                        tcpSocket.connect(new InetSocketAddress(clientAddress, port),3000);
                        networkEvents.updateStatusMessage("Connected");
                    }
                    // With a 15-second read timeout, a peer that stays silent that long ends the
                    // loop through the SocketTimeoutException branch.
                    tcpSocket.setSoTimeout(15000);
                    tcpInputStream = new BufferedInputStream(tcpSocket.getInputStream());
                    tcpOutputStream = tcpSocket.getOutputStream();
                    
                    connected = true;
                } catch (SocketException exception) {
                    networkEvents.updateStatusMessage("Error connecting");
                    networkEvents.connectionClosed();
                    break;
                } catch (IOException exception) {
                    networkEvents.updateStatusMessage("Error connecting");
                    networkEvents.connectionClosed();
                    break; 
                }
            } else {
                try {
                    int bytesReceived;
                    bytesReceived = tcpInputStream.read(packetDecoder.buffer, packetDecoder.bufferLength, packetDecoder.bufferSpace());
                    // A read of -1 (end of stream) closes the socket and clears connected. The
                    // next pass then reconnects as a client, but as a server its accept fails on
                    // the closed listener and the loop ends through "Error connecting".
                    if(bytesReceived > 0) {
                
                        packetDecoder.bufferLength += bytesReceived;
                        
                        ANPacket packet = null;
                        while( (packet = packetDecoder.packetDecode()) != null ) {
                            networkEvents.processPacket(packet);
                        }
                    } else {
                        networkEvents.updateStatusMessage("Socket disconnected");
                        tcpSocket.close();
                        connected = false;
                    }
                } catch (SocketException e1) {
                    networkEvents.updateStatusMessage("Socket disconnected");
                    networkEvents.connectionClosed();
                    break;
                } catch (SocketTimeoutException e2) {
                    networkEvents.updateStatusMessage("Connection timeout");
                    networkEvents.connectionClosed();
                    break;
                } catch (IOException e) {
                    networkEvents.updateStatusMessage("Socket error");
                    networkEvents.connectionClosed();
                    break;
                }
            }
        }
    }
}

/**
 * Callbacks run on the receive thread, except the status messages sent from the constructor, which
 * run on the caller's thread.
 */
public interface NetworkEvents {
    public void updateStatusMessage(String message);
    public void connectionClosed();
    public void processPacket(ANPacket message);
}
}
