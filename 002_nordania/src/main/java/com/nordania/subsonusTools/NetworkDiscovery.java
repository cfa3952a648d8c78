/*
 * Finds devices through a multicast group on one chosen interface, using two threads started by
 * the constructor. The query thread sends a request for packet 3 about every two seconds, each
 * time on a fresh socket. The discovery thread keeps a joined socket, decodes what arrives, and
 * for each packet 3 stores a DiscoveredDevice keyed by serial number in discoveredDevices, which
 * DiscoveryDisplay reads. stop() interrupts both threads, and clear() empties the map.
 */
package com.nordania.subsonusTools;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.spatialManager.DiscoveredDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkDiscovery {
/**
 * A concurrent map, because the discovery thread writes it while the display thread iterates it. A
 * repeat report from the same serial replaces the entry, so the address and last_update follow the
 * latest packet.
 */
public ConcurrentHashMap<String, DiscoveredDevice> discoveredDevices = new ConcurrentHashMap<String, DiscoveredDevice>();
private Thread discoveryThread;
private Thread queryThread;
// Multicast group address and port
static final String INET_ADDR = "239.48.81.7";
static final int PORT = 48817;

public NetworkDiscovery(final NetworkInterface selected) throws IOException {
System.out.println("NetworkDiscovery " + selected.getName());
queryThread = new Thread(new Runnable() {
        
public void run() {
    while (!Thread.currentThread().isInterrupted()) {
        MulticastSocket serverSocket = null;
        try{
            serverSocket = new MulticastSocket(PORT);
            InetSocketAddress socketAddress = new InetSocketAddress(INET_ADDR, PORT);
            serverSocket.joinGroup(socketAddress, selected);
            // A one-byte request whose data byte asks for packet 3.
            ANPacket packet = new ANPacket(1, 1);
            packet.data[0] = 3; // Packet 3 = device infomation
            InetAddress addr = InetAddress.getByName(INET_ADDR);
            DatagramPacket msgPacket = new DatagramPacket(ANPacketDecoder.packetEncode(packet), packet.length + 5, addr, PORT);
            serverSocket.send(msgPacket);
            // Closed right after the send and again in finally; closing an already closed
            // MulticastSocket has no effect.
            serverSocket.close();
            Thread.sleep(2000);	
        } catch (InterruptedException ex) {
            // Thread.sleep clears the interrupt flag when it throws, so it is set again here for
            // the while condition to see.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            System.out.println("Error in loop");
            try {
                // Waiting two seconds after any other failure, such as a failed join, keeps the
                // loop from retrying without pause.
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        } finally {
            if (serverSocket != null) serverSocket.close();
        }
    }
}
});
queryThread.start();

discoveryThread = new Thread(new Runnable() {
    
    public void run() {
    while (!Thread.currentThread().isInterrupted()) {
        try {
            InetSocketAddress socketAddress = new InetSocketAddress(INET_ADDR, PORT);
            MulticastSocket clientSocket = new MulticastSocket(PORT);
                
            try{
                // A failed join is only logged, and the socket stays bound to the port and keeps
                // receiving.
                clientSocket.joinGroup(socketAddress, selected);
                System.out.println("Added " + selected.getName()  + " to our interface set");
            }
                catch (Exception ex) {
                System.out.println("Failed to join " + selected.getName());
            }
                
            ANPacketDecoder  anPacketDecoder = new ANPacketDecoder();
            ANPacket3 anPacket3 = new ANPacket3();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Receives into the decoder's free space, as NetworkConnection does.
                    DatagramPacket msgPacket = new DatagramPacket(anPacketDecoder.buffer, anPacketDecoder.bufferLength, anPacketDecoder.bufferSpace());
                    clientSocket.receive(msgPacket);
                    anPacketDecoder.bufferLength += msgPacket.getLength();
                    ANPacket packet = null;
                      
                    while( (packet = anPacketDecoder.packetDecode()) != null ) {
                        if(packet.id == 3)
                        {
                            anPacket3 = new ANPacket3(packet);
                            
                            /*Device ID 14 below software version 1600: swap the first and third serial number words*/
                            if(anPacket3.deviceID == 14 && anPacket3.softwareVersion < 1600)
                            {
                                long t = anPacket3.serialNumber[0];
                                anPacket3.serialNumber[0] = anPacket3.serialNumber[2];
                                anPacket3.serialNumber[2] = t;
                            }
                        
                            Date date = new Date();
                            DiscoveredDevice dd = new DiscoveredDevice(msgPacket.getAddress(), anPacket3, date);
                            // Whether the key was new or not, the map ends up holding dd, the
                            // newest report.
                            DiscoveredDevice dd2 = discoveredDevices.putIfAbsent(anPacket3.serialNumberString(), dd);
                            if(dd2 != null)
                                discoveredDevices.put(anPacket3.serialNumberString(), dd);
                        }
                    }
                    } catch (Exception ex) {
                    System.out.println("Error in loop");
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    }
});
discoveryThread.start();
}

public void stop(){
// Interrupting stops the query thread after its current send or sleep, and ends each loop at its
// next check.
discoveryThread.interrupt();
queryThread.interrupt();
}      

public void clear() {
discoveredDevices.clear();
}
}
