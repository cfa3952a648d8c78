/*
 * Holds a depth and its standard deviation, which are read from and written to two payload floats
 * at offsets 0 and 4.
 */
package com.nordania.anPackets;

public class ANPacket53 {

	/// Depth (m)
	public float depth;
	
	//Depth standard deviation (m)
	public float depthStandardDeviation;
	
	public ANPacket53() {
		
	}
	
	public ANPacket53(ANPacket packet) {
		depth = TypeConversion.bytesToFloat(packet.data, 0);
		depthStandardDeviation = TypeConversion.bytesToFloat(packet.data, 4);
	}
	
	public ANPacket toANPacket() {
		// The payload size of 8 covers the two 4-byte floats.
		ANPacket packet = new ANPacket(8, 53);
		TypeConversion.floatToBytes(packet.data, 0, depth);
		TypeConversion.floatToBytes(packet.data, 4, depthStandardDeviation);
		return packet;
	}
	
}
