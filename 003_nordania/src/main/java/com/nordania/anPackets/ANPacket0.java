/*
 * Decodes a 4-byte acknowledgement packet: byte 0 is the ID of the acknowledged packet, bytes 1–2
 * its CRC as an unsigned 16-bit value, and byte 3 a result that matches one of the ACKNOWLEDGE_
 * constants.
 */
package com.nordania.anPackets;

public class ANPacket0 
{
	public int packetIdBeingAcknowledged;
	public int CRCofPacketBeingAcknowledged;
	public int acknowledgeResult;
	
	static public final int ACKNOWLEDGE_SUCCESS=0;
	static public final int ACKNOWLEDGE_FAILURE_CRC_ERROR=1;
	static public final int ACKNOWLEDGE_FAILURE_PACKET_SIZE_INCORRECT=2;
	static public final int ACKNOWLEDGE_FAILURE_VALUES_OUTSIDE_OF_VALID_RANGES=3;
	static public final int ACKNOWLEDGE_FAILURE_SYSTEM_FLASH_MEMORY_FAILURE=4;
	static public final int ACKNOWLEDGE_FAILURE_SYSTEM_NOT_READY=5;
	static public final int ACKNOWLEDGE_FAILURE_UNKNOWN_PACKET=6;
			
	public static final int LENGTH = 4;
	
	public ANPacket0 (ANPacket packet)
	{
		// Masking with 0xFF reads the byte as unsigned, so a raw -1 gives 255 rather than -1.
		packetIdBeingAcknowledged=((int)packet.data[0] & 0xFF);
		CRCofPacketBeingAcknowledged=TypeConversion.bytesToUInt16(packet.data, 1);
		acknowledgeResult=((int)packet.data[3] & 0xFF);		
	}	
}
