/*
 * Holds a heading and its standard deviation as two payload floats at offsets 0 and 4. The packet
 * constructor reads them from those offsets, and toANPacket writes them back there.
 */
package com.nordania.anPackets;

public class ANPacket48 {
	
	// Heading (true, m/v) (degrees)
	public float heading;
	
	// Heading standard deviation (degrees)
	public float headingStandardDeviation;
	
	public ANPacket48() {
		
	}
	
	public ANPacket48(ANPacket packet) {
		heading = TypeConversion.bytesToFloat(packet.data, 0);
		headingStandardDeviation = TypeConversion.bytesToFloat(packet.data, 4);
	}
	
	public ANPacket toANPacket() {
		ANPacket packet = new ANPacket(8, 48);
		TypeConversion.floatToBytes(packet.data, 0, heading);
		TypeConversion.floatToBytes(packet.data, 4, headingStandardDeviation);
		return packet;
	}
	
}
