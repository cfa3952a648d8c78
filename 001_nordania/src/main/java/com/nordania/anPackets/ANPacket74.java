/*
 * Decodes sensor bias estimates and related counters from fixed offsets in a packet's data. Each
 * vector is three 4-byte floats for x, y and z, and each is followed by its standard-deviation
 * triple. Next come two pressure floats, a velocity integration float and three unsigned 16-bit
 * counters ending at byte 66. The last three floats are read only when the packet is at least 78
 * bytes long, so code that uses them must check the length first.
 */
package com.nordania.anPackets;

/**
 * Packet #74
 */
public class ANPacket74 {

	// Underlying data structures
	public float[] accelerometerBias = new float[3];
	public float[] accelerometerBiasStandardDeviation;
	public float[] gyroscopeBias;
	public float[] gyroscopeBiasStandardDeviation;
	public float qnh;
	public float qnhStandardDeviation;
	public float xAxisVelocityIntegration;
	public int motionAnalysisZeroAngularRateUpdateCount;
	public int motionAnalysisZeroVelocityUpdateCount;
	public int magnetometerZeroAngularRateUpdateCount;
	public float accelerometerRollUpdate;
	public float accelerometerPitchUpdate;
	public float accelerometerStandardDeviation;

	public ANPacket74(ANPacket packet) {

		// accelerometers bias
		accelerometerBias[0] = TypeConversion.bytesToFloat(packet.data, 0);
		accelerometerBias[1] = TypeConversion.bytesToFloat(packet.data, 4);
		accelerometerBias[2] = TypeConversion.bytesToFloat(packet.data, 8);
		// Each triple takes 12 bytes at base, base+4 and base+8, so the bias triple covers bytes 0
		// to 11 and its deviation triple covers bytes 12 to 23.
		accelerometerBiasStandardDeviation = new float[3];
		accelerometerBiasStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 12);
		accelerometerBiasStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 16);
		accelerometerBiasStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 20);

		// gyroscopes bias
		gyroscopeBias = new float[3];
		// The gyroscope block starts at byte 24, straight after the 24 bytes of accelerometer
		// data.
		gyroscopeBias[0] = TypeConversion.bytesToFloat(packet.data, 24);
		gyroscopeBias[1] = TypeConversion.bytesToFloat(packet.data, 28);
		gyroscopeBias[2] = TypeConversion.bytesToFloat(packet.data, 32);
		gyroscopeBiasStandardDeviation = new float[3];
		gyroscopeBiasStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 36);
		gyroscopeBiasStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 40);
		gyroscopeBiasStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 44);

		// QNH
		qnh = TypeConversion.bytesToFloat(packet.data, 48);
		qnhStandardDeviation = TypeConversion.bytesToFloat(packet.data, 52);

    // x-axis velocity integration
    xAxisVelocityIntegration = TypeConversion.bytesToFloat(packet.data, 56);

    // motion analysis counters
    motionAnalysisZeroAngularRateUpdateCount = TypeConversion.bytesToUInt16(packet.data, 60);
    // Each counter is two bytes read as unsigned into an int, so its range is 0 to 65535.
    motionAnalysisZeroVelocityUpdateCount    = TypeConversion.bytesToUInt16(packet.data, 62);
    
    // magnetometer counters
    magnetometerZeroAngularRateUpdateCount  = TypeConversion.bytesToUInt16(packet.data, 64);
    
    // accelerometer measurements (only present in longer packets)
    if (packet.length >= 78){
	    // These three floats sit at offsets 66, 70 and 74 and end at byte 78, which is why the
	    // length check is 78. In shorter packets they keep their default of 0.0f.
	    accelerometerRollUpdate = TypeConversion.bytesToFloat(packet.data, 66);
      accelerometerPitchUpdate = TypeConversion.bytesToFloat(packet.data, 70);
      accelerometerStandardDeviation = TypeConversion.bytesToFloat(packet.data, 74);
    }
	}

}
