package com.nordania.anPackets;

/**
 * Decodes a DVL (Doppler velocity log) sample. The payload is read at fixed offsets up to byte 59
 * without checking its length.
 */
public class ANPacket70 {

    /// acquisition time UNIX timestamp (sec)
    public long unixTimeStamp;
    /// microseconds part of Acquisition time
    public long microseconds;
    /// validity flags, decoded from the bits of the flags byte
    public Boolean bottomVelocityValid, waterVelocityValid, temperatureValid, depthValid, altitudeValid, bottomVelocityStandardDeviationValid;
    
    // bottom velocity in x, y and z
    public float[] bottomVelocity;
    /// bottom velocity estimate aggregate standard deviation (m/s)
    public float bottomVelocityStandardDeviation;

    // water velocity in x, y and z
    public float[] waterVelocity;
    /// water velocity estimate aggregate standard deviation (m/s)
    public float waterVelocityStandardDeviation;

    /// layer depth for internal model (m)
    public float waterVelocityLayerDepth;
    /// depth below surface (m)
    public float depth;
    /// altitude (m)
    public float altitude;
    /// temperature from DVL (celsius)
    public float temperature;




    public ANPacket70(com.nordania.anPackets.ANPacket p){
        unixTimeStamp = TypeConversion.bytesToUInt32(p.data, 0);
        microseconds = TypeConversion.bytesToUInt32(p.data, 4);
        // Byte 8 holds the validity bits; bytes 9 to 11 are skipped, and the floats start at 12.
        bottomVelocityValid = ((p.data[8] & 0x01) != 0x00);
        waterVelocityValid = ((p.data[8] & 0x02) != 0x00);
        temperatureValid = ((p.data[8] & 0x04) != 0x00);
        depthValid = ((p.data[8] & 0x08) != 0x00);
        altitudeValid = ((p.data[8] & 0x10) != 0x00);
        bottomVelocityStandardDeviationValid = ((p.data[8] & 0x20) != 0x00);

        // Values are stored whether or not their validity bit is set, so read the matching flag
        // before using a value.
        bottomVelocity = new float[3];
        bottomVelocity[0] = TypeConversion.bytesToFloat(p.data, 12);
        bottomVelocity[1] = TypeConversion.bytesToFloat(p.data, 16);
        bottomVelocity[2] = TypeConversion.bytesToFloat(p.data, 20);

        bottomVelocityStandardDeviation = TypeConversion.bytesToFloat(p.data, 24);

        waterVelocity = new float[3];
        waterVelocity[0] = TypeConversion.bytesToFloat(p.data, 28);
        waterVelocity[1] = TypeConversion.bytesToFloat(p.data, 32);
        waterVelocity[2] = TypeConversion.bytesToFloat(p.data, 36);

        waterVelocityStandardDeviation = TypeConversion.bytesToFloat(p.data, 40);
        waterVelocityLayerDepth = TypeConversion.bytesToFloat(p.data, 44);
        depth = TypeConversion.bytesToFloat(p.data, 48);
        altitude = TypeConversion.bytesToFloat(p.data, 52);
        temperature = TypeConversion.bytesToFloat(p.data, 56);
    }
}
