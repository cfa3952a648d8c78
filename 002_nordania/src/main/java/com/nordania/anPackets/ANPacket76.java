/*
 * Holds a position, velocity and heading measurement with its standard deviations and validity
 * flags, either decoded from a 73-byte payload or created zeroed. getCSV_Header and getCSV_Data
 * produce a matching 21-column CSV header and row. The row converts latitude, longitude and
 * heading from the stored radians to degrees.
 */
package com.nordania.anPackets;

public class ANPacket76 
{
	public float delay;
	public double position[];
	public float velocity[];
	public float positionStandardDeviation[];
	public float velocityStandardDeviation[]; 
	public float heading;
	public float headingStandardDeviation;
	
	public boolean horizontalPositionValid;
	public boolean verticalPositionValid;
	public boolean horizontalVelocityValid;
	public boolean verticalVelocityValid;	
	public boolean headingValid;	
	public boolean headingReset;
	
	/**
	 * Builds an all-zero record with every flag false and every array allocated, so getCSV_Data
	 * can run without a decoded packet.
	 */
	public ANPacket76()
	{
		delay = 0.0f;
		position = new double[3];
		velocity = new float[3];
		positionStandardDeviation = new float[3];
		velocityStandardDeviation = new float[3];
		heading = 0.0f;
		headingStandardDeviation = 0.0f;
		
		horizontalPositionValid = false;
		verticalPositionValid = false;
		horizontalVelocityValid = false;
		verticalVelocityValid = false;	
		headingValid = false;	
		headingReset = false;
	}
	
	public ANPacket76(ANPacket packet)
	{
		delay = TypeConversion.bytesToFloat(packet.data, 0);
		position = new double[3];
		velocity = new float[3];
		positionStandardDeviation = new float[3];
		velocityStandardDeviation = new float[3]; 
		// Positions are 8-byte doubles at 4, 12 and 20, so the float groups start at 28. Each pass
		// reads element i of all four arrays; for example, i = 2 reads offsets 20, 36, 48 and 60.
		for(int i=0; i<3; i++)
		{
			position[i]                   = TypeConversion.bytesToDouble(packet.data, 4+8*i);
			velocity[i]                   = TypeConversion.bytesToFloat(packet.data, 28+4*i);
			positionStandardDeviation[i]  = TypeConversion.bytesToFloat(packet.data, 40+4*i);
			velocityStandardDeviation[i]  = TypeConversion.bytesToFloat(packet.data, 52+4*i);
		}
		heading                  = TypeConversion.bytesToFloat(packet.data, 64);
		headingStandardDeviation = TypeConversion.bytesToFloat(packet.data, 68);
		// Byte 72 holds six flag bits, 0x1 to 0x20; the masked value is never negative, so testing
		// > 0 works like != 0.
		horizontalPositionValid = (packet.data[72] & 0x1) > 0;
		verticalPositionValid   = (packet.data[72] & 0x2) > 0;
		horizontalVelocityValid = (packet.data[72] & 0x4) > 0;
		verticalVelocityValid   = (packet.data[72] & 0x8) > 0;
		headingValid            = (packet.data[72] & 0x10) > 0;
		headingReset            = (packet.data[72] & 0x20) > 0;
	}
	
	public String getCSV_Header()
	{
		// The column order must track getCSV_Data one for one: 21 names for 21 values.
		return "Delay,Latitude,Longitude,Height,Velocity North,Velocity East,Velocity Down,Latitude Standard Deviation,Longitude Standard Deviation,Height Standard Deviation,Velocity North Standard Deviation,Velocity East Standard Deviation,Velocity Down Standard Deviation,Heading,Heading Standard Deviation,Horizontal Position Valid,Vertical Position Valid,Horizontal Velocity Valid,Vertical Velocity Valid,Heading Valid,Heading Reset";
	}
	
	public String getCSV_Data()
	{
		// Latitude, longitude and heading are converted from radians to degrees, so 0.5 rad prints
		// as about 28.648. Height, velocities and standard deviations print as stored, and flags
		// print as 1 or 0.
		return delay + "," + (position[0]*180.0/Math.PI) + "," + (position[1]*180.0/Math.PI) + "," + (position[2]) + "," +
				velocity[0] + "," + velocity[1] + "," + velocity[2] + "," + 
				positionStandardDeviation[0] + "," + positionStandardDeviation[1] + "," + positionStandardDeviation[2] + "," +
				velocityStandardDeviation[0] + "," + velocityStandardDeviation[1] + "," + velocityStandardDeviation[2] + "," +
				(heading*180.0f/Math.PI) + "," + headingStandardDeviation + "," +
				(horizontalPositionValid ? 1 : 0) + "," + (verticalPositionValid ? 1 : 0) + "," + 
				(horizontalVelocityValid ? 1 : 0) + "," + (verticalVelocityValid ? 1 : 0) + "," +
				(headingValid ? 1 : 0) + "," + (headingReset ? 1 : 0); 
	}
}
