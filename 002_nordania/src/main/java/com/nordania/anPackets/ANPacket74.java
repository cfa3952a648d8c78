/*
 * Decodes a sensor-bias and filter-state payload into fields, reading fixed offsets through
 * TypeConversion. Four three-axis float arrays fill offsets 0 to 44, and three single floats
 * follow at 48, 52 and 56. Two 16-bit counters at 60 and 62 close a 64-byte layout.
 */
package com.nordania.anPackets;

public class ANPacket74 
{
	public float[] accelerometerBias;
	public float[] accelerometerBiasStandardDeviation;
	public float[] gyroscopeBias;
	public float[] gyroscopeBiasStandardDeviation;
	public float   qnh;
	public float   qnhStandardDeviation;
	public float   xAxisVelocityIntegration;
	public int     motionAnalysisZeroAngularRateUpdateCount;
	public int     motionAnalysisZeroVelocityUpdateCount;
	
	public ANPacket74(ANPacket packet)
	{
		accelerometerBias = new float[3];
		// Each array holds three floats at 4-byte steps, and every group of three starts 12 bytes
		// after the one before it.
		accelerometerBias[0] = TypeConversion.bytesToFloat(packet.data,   0);
		accelerometerBias[1] = TypeConversion.bytesToFloat(packet.data,   4);
		accelerometerBias[2] = TypeConversion.bytesToFloat(packet.data,   8);
		accelerometerBiasStandardDeviation = new float[3];
		accelerometerBiasStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data,  12);
		accelerometerBiasStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data,  16);
		accelerometerBiasStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data,  20);
		gyroscopeBias = new float[3];
		gyroscopeBias[0] = TypeConversion.bytesToFloat(packet.data,  24);
		gyroscopeBias[1] = TypeConversion.bytesToFloat(packet.data,  28);
		gyroscopeBias[2] = TypeConversion.bytesToFloat(packet.data,  32);
		gyroscopeBiasStandardDeviation = new float[3];
		gyroscopeBiasStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data,  36);
		gyroscopeBiasStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data,  40);
		gyroscopeBiasStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data,  44);
		qnh = TypeConversion.bytesToFloat(packet.data,  48);
		qnhStandardDeviation = TypeConversion.bytesToFloat(packet.data,  52);
		xAxisVelocityIntegration = TypeConversion.bytesToFloat(packet.data,  56);
		// These two-byte counters are the last reads, so the payload needs at least 64 bytes.
		motionAnalysisZeroAngularRateUpdateCount = TypeConversion.bytesToUInt16(packet.data, 60);
		motionAnalysisZeroVelocityUpdateCount    = TypeConversion.bytesToUInt16(packet.data, 62);
	}
}
