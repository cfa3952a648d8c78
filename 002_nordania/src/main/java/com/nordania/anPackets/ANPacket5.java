/*
 * Builds an outgoing packet whose 4-byte payload holds a verification sequence.
 */
package com.nordania.anPackets;

public class ANPacket5 {

	public final static long VEERIFICATION_SEQUENCE = 0x21057A7E;
	
	public long verificationSequence;


	public ANPacket toANPacket() {
		ANPacket packet = new ANPacket(4, 5);
		// Only the low 32 bits are sent.
		TypeConversion.int32ToBytes(packet.data, 0, (int)(verificationSequence & 0xffffffffl));
		return packet;
	}
	
}
