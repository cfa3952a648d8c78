package com.nordania.anPackets;

public class ANPacket0 {
	
	// Acknowledge packet
	// | Packet ID being Ack-ed | CRC of Packet being Ack-ed (Uint16) | Acknowledge Result |
	public int packetIdBeingAcknowledged;
	public int CRCofPacketBeingAcknowledged;
	public int acknowledgeResult;
	
	// Acknowledge result values
	public static final int ACKNOWLEDGE_SUCCESS = 0;
	public static final int ACKNOWLEDGE_FAILURE_CRC_ERROR = 1;
	public static final int ACKNOWLEDGE_FAILURE_PACKET_SIZE_INCORRECT = 2;
	public static final int ACKNOWLEDGE_FAILURE_VALUES_OUTSIDE_OF_VALID_RANGES = 3;
	public static final int ACKNOWLEDGE_FAILURE_SYSTEM_FLASH_MEMORY_FAILURE = 4;
	public static final int ACKNOWLEDGE_FAILURE_SYSTEM_NOT_READY = 5;
	public static final int ACKNOWLEDGE_FAILURE_UNKNOWN_PACKET = 6;
	
	// Constructor to conver from an ANPacket
	public ANPacket0(ANPacket packet) {
		
		// The 0xFF mask reads the signed byte as 0 to 255, so an ID byte of 0xB5 gives 181, not
		// -75.
		this.packetIdBeingAcknowledged = (int)packet.data[0] & 0xFF;
		// Reads bytes 1 and 2 as one unsigned 16-bit CRC, so a full packet needs at least 4 data
		// bytes.
		this.CRCofPacketBeingAcknowledged = TypeConversion.bytesToUInt16(packet.data, 1);
		this.acknowledgeResult = (int)packet.data[3] & 0xFF;
		
	}

}
