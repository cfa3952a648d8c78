package com.nordania.anPackets;

import java.util.Date;

public class ANPacket59 {

	/**
	 * System time. Unix time since 1970 in seconds. The upper 32 bits of unix time are unused and can be ignored.
	 */
	public long utc_time;
	
	/**
	 * System time microseconds of last second.
	 */
	public long microseconds;

	/**
	 * (utc_time * 1000) + (microseconds/1000)
	 */
	public Date time;
	
	/**
	 * [X, Y, Z] m/s/s
	 */
	public float[] accelerometers;
	
	/**
	 * [X, Y, Z] degrees/second
	 */
	public float[] gyroscopes;

	/**
	 * [X, Y, Z] microTesla
	 */
	public float[] magnetometers;

	/**
	 * Pressure, hPa
	 */
	public float pressure;
	
	/**
	 * Temperature, degrees Celsius
	 */
	public float imuTemperature;
	
	/**
	 * Heading (when heading is enabled), degrees
	 */
	public float heading;
	
	/**
	 * Heading standard deviation (when heading is enabled), degrees
	 */
	public float headingStandardDeviation;
	
	/**
	 * Distance (when odometer is enabled), metres
	 */
	public float odometerDistance;
	
	/**
	 * Heading is enabled
	 */
	public Boolean headingEnabled;

	/**
	 * Odometer is enabled
	 */
	public Boolean odometerEnabled;
	
	public ANPacket59(ANPacket packet) {
		
		utc_time = TypeConversion.bytesToUInt32(packet.data, 0);
		microseconds = TypeConversion.bytesToUInt32(packet.data, 4);
		// Milliseconds since the epoch are seconds times 1000 plus the whole milliseconds in
		// microseconds. For example, 1000 s and 2500 us give 1000002 ms. The long arithmetic
		// cannot overflow for an unsigned 32-bit seconds value.
		time = new Date((utc_time * 1000) + (microseconds/1000));
		
		accelerometers = new float[3];
		accelerometers[0] = TypeConversion.bytesToFloat(packet.data, 8);
		accelerometers[1] = TypeConversion.bytesToFloat(packet.data, 12);
		accelerometers[2] = TypeConversion.bytesToFloat(packet.data, 16);

		gyroscopes = new float[3];
		gyroscopes[0] = TypeConversion.bytesToFloat(packet.data, 20);
		gyroscopes[1] = TypeConversion.bytesToFloat(packet.data, 24);
		gyroscopes[2] = TypeConversion.bytesToFloat(packet.data, 28);

		magnetometers = new float[3];
		magnetometers[0] = TypeConversion.bytesToFloat(packet.data, 32);
		magnetometers[1] = TypeConversion.bytesToFloat(packet.data, 36);
		magnetometers[2] = TypeConversion.bytesToFloat(packet.data, 40);
				
		// Temperature comes before pressure in the packet, the reverse of the field declaration
		// order.
		imuTemperature = TypeConversion.bytesToFloat(packet.data, 44);
		pressure = TypeConversion.bytesToFloat(packet.data, 48);
		heading = TypeConversion.bytesToFloat(packet.data, 52);
		headingStandardDeviation = TypeConversion.bytesToFloat(packet.data, 56);
		odometerDistance = TypeConversion.bytesToFloat(packet.data, 60);
		
		// Each flag is one byte, at offsets 68 and 69, and any nonzero value means enabled.
		// packet.data needs at least 70 bytes.
		headingEnabled = packet.data[68] != 0;
		odometerEnabled = packet.data[69] != 0;

	}
	
}
