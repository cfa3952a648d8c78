/*
 * Decodes a velocity, depth and temperature measurement payload: a timestamp, a bitfield of
 * validity flags, then fixed-offset floats read through TypeConversion. The constructor fills
 * every value whatever the flags say, so each value should be read together with its flag.
 */
package com.nordania.anPackets;

public class ANPacket70 
{
	public long  unixTimeStamp;
	public long  microseconds;
	
	public Boolean bottomVelocityValid;
	public Boolean waterVelocityValid;
	public Boolean temperatureValid;
	public Boolean depthValid;
	public Boolean altitudeValid;
	
	public float[] bottomVelocity;
	public float   bottomVelocityStandardDeviation;
	public float[] waterVelocity;
	public float   waterVelocityStandardDeviation;
	public float   waterVelocityLayerDepth;
	public float   depth;
	public float   altitude;
	public float   temperature;
	
	public ANPacket70(ANPacket packet)
	{	
		// Both 32-bit words go into long fields, leaving room for the full unsigned range.
		unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 0);
		microseconds = TypeConversion.bytesToUInt32(packet.data, 4);
		
		// Byte 8 is a bitfield whose bits 0 to 4 set the five validity flags; bytes 9 to 11 are
		// not read, so the floats start at offset 12.
		bottomVelocityValid = (packet.data[8] & 0x1) != 0;
		waterVelocityValid = (packet.data[8] & 0x2) != 0;
		temperatureValid = (packet.data[8] & 0x4) != 0;
		depthValid = (packet.data[8] & 0x8) != 0;
		altitudeValid = (packet.data[8] & 0x10) != 0;
		bottomVelocity = new float[3];
		// Each vector is three consecutive 4-byte floats: offsets 12, 16 and 20 for bottom
		// velocity, and 28, 32 and 36 for water velocity.
		bottomVelocity[0] = TypeConversion.bytesToFloat(packet.data, 12);
		bottomVelocity[1] = TypeConversion.bytesToFloat(packet.data, 16);
		bottomVelocity[2] = TypeConversion.bytesToFloat(packet.data, 20);
		bottomVelocityStandardDeviation = TypeConversion.bytesToFloat(packet.data, 24);
		waterVelocity = new float[3];
		waterVelocity[0] = TypeConversion.bytesToFloat(packet.data, 28);
		waterVelocity[1] = TypeConversion.bytesToFloat(packet.data, 32);
		waterVelocity[2] = TypeConversion.bytesToFloat(packet.data, 36);
		waterVelocityStandardDeviation = TypeConversion.bytesToFloat(packet.data, 40);
		waterVelocityLayerDepth = TypeConversion.bytesToFloat(packet.data, 44);
		depth = TypeConversion.bytesToFloat(packet.data, 48);
		altitude = TypeConversion.bytesToFloat(packet.data, 52);
		temperature = TypeConversion.bytesToFloat(packet.data, 56);
	}
}
