/*
 * Reads three payload floats at offsets 0, 4 and 8 into a field array that is allocated when the
 * object is created.
 */
package com.nordania.anPackets;

public class ANPacket50 {

	/// Local magnetic field: X, Y, Z (nT)
	public float[] localMagneticField = new float[3];

	public ANPacket50(ANPacket packet) {
		localMagneticField[0] = TypeConversion.bytesToFloat(packet.data, 0);
		localMagneticField[1] = TypeConversion.bytesToFloat(packet.data, 4);
		localMagneticField[2] = TypeConversion.bytesToFloat(packet.data, 8);
	}
}
