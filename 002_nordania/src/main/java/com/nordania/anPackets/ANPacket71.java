/*
 * Decodes a status payload: a flag byte, four per-quadrant counters, and floats for a rotation
 * angle and a three-axis bias estimate. After reading, the constructor derives currentQuadrant
 * from the rotation angle, so that field is computed rather than read from the packet.
 */
package com.nordania.anPackets;

public class ANPacket71 
{
	public Boolean northSeekingInitialised;
	public Boolean positionNotReady;
	public Boolean excessiveRoll;
	public Boolean excessivePitch;
	public Boolean excessiveMovement;
	
	public int[] quadrantCount;
	public float currentRotationAngle;
	public int   currentQuadrant;
	public float[] biasEstimate;
	public float biasEstimateError;
	
	public ANPacket71(ANPacket packet)
	{
		northSeekingInitialised = (packet.data[0] & 0x1) != 0;
		positionNotReady        = (packet.data[0] & 0x2) != 0;
		excessiveRoll           = (packet.data[0] & 0x4) != 0;
		excessivePitch          = (packet.data[0] & 0x8) != 0;
		excessiveMovement       = (packet.data[0] & 0x10) != 0;
		quadrantCount = new int[4];
		// Each counter is one unsigned byte (0 to 255) at offsets 4 to 7; bytes 1 to 3 are not
		// read.
		quadrantCount[0] = (int)packet.data[4] & 0xff;
		quadrantCount[1] = (int)packet.data[5] & 0xff;
		quadrantCount[2] = (int)packet.data[6] & 0xff;
		quadrantCount[3] = (int)packet.data[7] & 0xff;
		currentRotationAngle = TypeConversion.bytesToFloat(packet.data, 8);
		biasEstimate    = new float[3];
		biasEstimate[0] = TypeConversion.bytesToFloat(packet.data, 12);
		biasEstimate[1] = TypeConversion.bytesToFloat(packet.data, 16);
		biasEstimate[2] = TypeConversion.bytesToFloat(packet.data, 20);
		biasEstimateError = TypeConversion.bytesToFloat(packet.data, 24);
		
		// Splits the circle, in radians, into four sectors centred on 0, +π/2, ±π and −π/2. For
		// example, 1.0 is neither below 0.785 nor above 2.356 and is positive, so it gives
		// quadrant 1. Exactly ±π/4 and ±3π/4 fall into the side sectors, and a NaN angle fails
		// every test and ends in quadrant 3.
		if(Math.abs(currentRotationAngle) < Math.PI/4)
		{
			currentQuadrant = 0;
		}
		else if(Math.abs(currentRotationAngle) > 3*Math.PI/4)
		{
			currentQuadrant = 2;
		}
		else
		{
			if(currentRotationAngle > 0)
			{
				currentQuadrant = 1;
			}
			else
			{
				currentQuadrant = 3;
			}
		}
	}
}
