package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;

//Interface used to act as an event between connection management and the main class.
public interface ConnectionEvents {
	
	//Connection management classes transmit an update in connection status to the main UI class
	void updateStatusMessage(String message);
	
	//Connection management classes transmit the fact that the connection has closed to the main UI class
	void connectionClosed();
	
	//Connection management classes transmit the fact that the connection has connected to the main UI class
	void connectionConnected();
	
	//Connection management classes transmit a packet to the main UI class
	void networkEventANPacketReceived(ANPacket anPacket);
	
	//Connection management classes transmit network stats to the main UI class
	void networkEventUpdateCommunicationsStatistics(int packetsDecoded, int bytesDecoded, int bytesDiscarded, int lrcErrors, int crcErrors);
}
