/*
 * Reads four heave values from payload floats at offsets 0, 4, 8 and 12 into a preallocated
 * four-element array.
 */
package com.nordania.anPackets;

public class ANPacket58 {

	// Heave period: 10, 20, 40 or 80 seconds
	public float[] heave = new float[4];

	public ANPacket58(ANPacket packet) {
	    heave[0] = TypeConversion.bytesToFloat(packet.data, 0);
	    heave[1] = TypeConversion.bytesToFloat(packet.data, 4);
	    heave[2] = TypeConversion.bytesToFloat(packet.data, 8);
	    heave[3] = TypeConversion.bytesToFloat(packet.data, 12);
	}	
	
}
