/*
 * Holds a body velocity vector and its standard deviation, which are read from and written to four
 * payload floats at byte offsets 0, 4, 8 and 12.
 */
package com.nordania.anPackets;

public class ANPacket47 {

	/**
	 * Velocity
	 * Body velocity: [X, Y, Z] (m/s)
	 */
	public float[] velocity;
	
	/// Velocity standard deviation (m/s)
	public float velocityStandardDeviation;

	public ANPacket47() {
		
	}
	
	public ANPacket47(ANPacket packet) {
		velocity = new float[3];
		velocity[0] = TypeConversion.bytesToFloat(packet.data, 0);
		velocity[1] = TypeConversion.bytesToFloat(packet.data, 4);
		velocity[2] = TypeConversion.bytesToFloat(packet.data, 8);
		velocityStandardDeviation = TypeConversion.bytesToFloat(packet.data, 12);
	}
	
	public ANPacket toANPacket() {
		// The payload size of 16 covers the four 4-byte floats written at offsets 0 to 12, and 47
		// matches this class's packet number.
		ANPacket packet = new ANPacket(16, 47);
		TypeConversion.floatToBytes(packet.data, 0, velocity[0]);
		TypeConversion.floatToBytes(packet.data, 4, velocity[1]);
		TypeConversion.floatToBytes(packet.data, 8, velocity[2]);
		TypeConversion.floatToBytes(packet.data, 12, velocityStandardDeviation);
		return packet;
	}
	
}
