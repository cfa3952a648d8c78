/*
 * Decodes three orientation standard deviations as floats from packet.data at offsets 0, 4 and 8.
 * Without a packet, the no-argument constructor fills all three with 1000000, so an empty object
 * reports a large deviation rather than zero.
 */
package com.nordania.anPackets;

public class ANPacket26 {
	// Orientation Standard Deviation
	
	// Conditional return values
	public float[] orientationStandardDeviation;
	
	public ANPacket26()
	{
		this.orientationStandardDeviation = new float [3];
		this.orientationStandardDeviation[0] = (float)(1000000);
		this.orientationStandardDeviation[1] = (float)(1000000);
		this.orientationStandardDeviation[2] = (float)(1000000);
	}
			
	public ANPacket26(ANPacket packet)
	{
		this.orientationStandardDeviation = new float [3];
		this.orientationStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 0);
		this.orientationStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 4);
		this.orientationStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 8);
	}
}
