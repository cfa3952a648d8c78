/*
 * Decodes packet 74, a set of bias estimates with their standard deviations plus update and
 * rejection counters, from a payload whose length decides how much is read. Offsets 0 to 65 are
 * read every time. A payload of at least 78 bytes adds three floats, and one of at least 85 bytes
 * adds seven one-byte counters. Fields in sections the payload is too short for stay at 0.
 */
package com.nordania.anPackets;

public class ANPacket74 {
    /**
     * Allocated at declaration, unlike the other arrays, which the constructor creates.
     */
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

    public int accelerometerRejectionCounter;
    public int headingRejectionCounter;
    public int rollPitchRejectionCounter;
    public int gyroscopeBiasRejectionCounter;
    public int positionRejectionCounter;
    public int velocityRejectionCounter;
    public int accelerometerBiasRejectionCounter;

    /**
     * The first 66 bytes are read at fixed offsets with no length check, so the caller must supply
     * at least that much data.
     */
    public ANPacket74(ANPacket packet){
        this.accelerometerBias[0] = TypeConversion.bytesToFloat(packet.data, 0);
        this.accelerometerBias[1] = TypeConversion.bytesToFloat(packet.data, 4);
        this.accelerometerBias[2] = TypeConversion.bytesToFloat(packet.data, 8);

        this.accelerometerBiasStandardDeviation = new float[3];
        this.accelerometerBiasStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 12);
        this.accelerometerBiasStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 16);
        this.accelerometerBiasStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 20);

        this.gyroscopeBias = new float[3];
        this.gyroscopeBias[0] = TypeConversion.bytesToFloat(packet.data, 24);
        this.gyroscopeBias[1] = TypeConversion.bytesToFloat(packet.data, 28);
        this.gyroscopeBias[2] = TypeConversion.bytesToFloat(packet.data, 32);

        this.gyroscopeBiasStandardDeviation = new float[3];
        this.gyroscopeBiasStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 36);
        this.gyroscopeBiasStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 40);
        this.gyroscopeBiasStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 44);

        this.qnh = TypeConversion.bytesToFloat(packet.data, 48);
        this.qnhStandardDeviation = TypeConversion.bytesToFloat(packet.data, 52);

        this.xAxisVelocityIntegration = TypeConversion.bytesToFloat(packet.data, 56);

        // Counts are unsigned 16-bit values in the range 0 to 65535.
        this.motionAnalysisZeroAngularRateUpdateCount = TypeConversion.bytesToUInt16(packet.data, 60);
        this.motionAnalysisZeroVelocityUpdateCount = TypeConversion.bytesToUInt16(packet.data, 62);

        this.magnetometerZeroAngularRateUpdateCount = TypeConversion.bytesToUInt16(packet.data, 64);

        // Adding three 4-byte floats to the 66 base bytes gives 78, the minimum length that holds
        // this section.
        if(packet.length >= 78){
            this.accelerometerRollUpdate = TypeConversion.bytesToFloat(packet.data, 66);
            this.accelerometerPitchUpdate = TypeConversion.bytesToFloat(packet.data, 70);

            this.accelerometerStandardDeviation = TypeConversion.bytesToFloat(packet.data, 74);
        }

        // Adding seven one-byte counters to 78 gives 85; each counter is masked with 0xFF so it
        // reads 0 to 255 rather than a negative byte.
        if(packet.length >= 85){
            this.accelerometerRejectionCounter = packet.data[78] & 0xFF;
            this.headingRejectionCounter = packet.data[79] & 0xFF;
            this.rollPitchRejectionCounter = packet.data[80] & 0xFF;
            this.gyroscopeBiasRejectionCounter = packet.data[81] & 0xFF;
            this.positionRejectionCounter = packet.data[82] & 0xFF;
            this.velocityRejectionCounter = packet.data[83] & 0xFF;
            this.accelerometerBiasRejectionCounter = packet.data[84] & 0xFF;
        }
    }
}
