/*
 * Reads one float at payload offset 0, and otherwise defaults to zero.
 */
package com.nordania.anPackets;

public class ANPacket54 {

	public float geoidHeight;
	
	public ANPacket54() {
		geoidHeight = 0.0f;
	}
	
	public ANPacket54(ANPacket packet) {
		geoidHeight = TypeConversion.bytesToFloat(packet.data, 0);
	}

}
