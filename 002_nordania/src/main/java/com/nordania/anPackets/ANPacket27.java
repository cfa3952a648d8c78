/*
 * Decodes four quaternion standard deviations as floats from packet.data at offsets 0, 4, 8 and
 * 12. Without a packet, the no-argument constructor sets all four to 1000000 instead of leaving
 * them at zero.
 */
package com.nordania.anPackets;

public class ANPacket27 {
	// Quaternion Standard Deviation
	
	// Conditional return values
	public float[] quaternionStandardDeviation;
	
	public ANPacket27()
	{
		this.quaternionStandardDeviation = new float[4];
		this.quaternionStandardDeviation[0] = (float)(1000000);
		this.quaternionStandardDeviation[1] = (float)(1000000);
		this.quaternionStandardDeviation[2] = (float)(1000000);
		this.quaternionStandardDeviation[3] = (float)(1000000);
	}
			
	public ANPacket27(ANPacket packet)
	{
		this.quaternionStandardDeviation = new float[4];
		this.quaternionStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 0);
		this.quaternionStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 4);
		this.quaternionStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 8);
		this.quaternionStandardDeviation[3] = TypeConversion.bytesToFloat(packet.data, 12);
}
}
