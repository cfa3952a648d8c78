package com.nordania.anPackets;

public class ANPacket1 {
	
	//Request packet
	//| Packet ID requested| 
	public int[] PacketIDRequested;
	
	//Constructors
	// Constructor allocates the space for the array of packet IDs
	public ANPacket1(int numberOfPacketIDsToRequest) {
		// Every ID starts at 0 until the caller fills the array; a count of zero gives an empty
		// request.
		PacketIDRequested = new int[numberOfPacketIDsToRequest];
	}
	
	//Conversion to an ANPacket
	public ANPacket toANPacket() throws IndexOutOfBoundsException {
		// Prepare an ANPacket with 1 byte per Packet ID we want to request
		ANPacket packet = new ANPacket(PacketIDRequested.length,1);
		for (int i=0; i<PacketIDRequested.length; i++) {
			// Check that we aren't placing an invalid value in the array
			if (PacketIDRequested[i]<0) {
				// Only negatives are rejected; a value above 255 passes and loses its high bits,
				// so 257 is sent as 1.
				throw new IndexOutOfBoundsException();
			}
			// Write the packet ID into the data section of the ANPacket
			packet.data[i] = (byte)((int)PacketIDRequested[i] & 0xFF);
		}
		return packet;
	}

}
