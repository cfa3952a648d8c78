/*
 * Decodes five consecutive 4-byte floats at offsets 0 to 16 into a distance, a slip angle, a
 * two-component velocity and a distance standard deviation.
 */
package com.nordania.anPackets;

public class ANPacket73 
{
	public float   distance;
	public float   slipAngle;
	public float[] velocity;
	public float   distanceStandardDeviation;
	
	public ANPacket73(ANPacket packet)
	{
		distance = TypeConversion.bytesToFloat(packet.data, 0);
		slipAngle = TypeConversion.bytesToFloat(packet.data, 4);
		velocity = new float[2];
		velocity[0] = TypeConversion.bytesToFloat(packet.data, 8);
		velocity[1] = TypeConversion.bytesToFloat(packet.data, 12);
		distanceStandardDeviation = TypeConversion.bytesToFloat(packet.data, 16);
	}

}
