/*
 * Decodes a position, velocity and heading measurement from fixed offsets. The data starts with a
 * float delay, then three 8-byte doubles for position and three float triples for velocity and the
 * two standard deviations. Heading and its deviation follow, then one flags byte at index 72, so
 * at least 73 bytes are needed.
 */
package com.nordania.anPackets;

/**
 * Packet #76
 */
public class ANPacket76 {

	// Underlying data structures
	public float delay;
	public double[] position;
	public float[] velocity;
	public float[] positionStandardDeviation;
	public float[] velocityStandardDeviation;
	public float heading;
	public float headingStandardDeviation;
	public boolean horizontalPositionValid;
	public boolean verticalPositionValid;
	public boolean horizontalVelocityValid;
	public boolean verticalVelocityValid;
	public boolean headingValid;

	public ANPacket76(ANPacket packet) {
		delay = TypeConversion.bytesToFloat(packet.data, 0); //the delay of this measurement behind the current navigation solution
    
		position     = new double[3];
		velocity     = new float[3];
		positionStandardDeviation = new float[3];
		velocityStandardDeviation = new float[3];
		
		for (int i = 0; i < 3; i++){
			// For i from 0 to 2, position reads offsets 4, 12 and 20, and velocity reads 28, 32
			// and 36. The deviation triples start at 40 and 52.
			position[i] = TypeConversion.bytesToDouble(packet.data, 4 + 8 * i);
			velocity[i] = TypeConversion.bytesToFloat(packet.data, 28 + 4 * i);
			positionStandardDeviation[i] = TypeConversion.bytesToFloat(packet.data, 40 + 4 * i);
			velocityStandardDeviation[i] = TypeConversion.bytesToFloat(packet.data, 52 + 4 * i);
		}

    heading                  = TypeConversion.bytesToFloat(packet.data, 64); 
		headingStandardDeviation = TypeConversion.bytesToFloat(packet.data, 68);
		
		//flags
    horizontalPositionValid = ((packet.data[72] & 0x01) > 0);
		// Bits 0 to 4 of byte 72 give the five flags in order 0x01 to 0x10. For example, 0x05
		// marks horizontal position and horizontal velocity valid and the other three invalid.
		verticalPositionValid   = ((packet.data[72] & 0x02) > 0);
    horizontalVelocityValid = ((packet.data[72] & 0x04) > 0);
    verticalVelocityValid   = ((packet.data[72] & 0x08) > 0);
    headingValid            = ((packet.data[72] & 0x10) > 0);
	
	}

}
