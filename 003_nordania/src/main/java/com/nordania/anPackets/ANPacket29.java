package com.nordania.anPackets;

/**
 * Packet 29 - Position.
 *
 * Includes the GNSS position and velocity, and status flags.
 */
public class ANPacket29 {

    /**
     * Unix time in epoch seconds.
     */
    public long unixTimeStamp;

    /**
     * Microseconds after the epoch second.
     */
    public long microseconds;

    /**
     * Position (latitude, longitude, altitude).
     */
    public double[] position;

    /**
     * Velocity, three components.
     */
    public float[] velocity;

    /**
     * Position standard deviation, three components.
     */
    public float[] positionStandardDeviation;

    /**
     * Tilt.
     */
    public float tilt;

    /**
     * Heading.
     */
    public float heading;

    /**
     * Tilt standard deviation.
     */
    public float tiltStandardDeviation;

    /**
     * Heading standard deviation.
     */
    public float headingStandardDeviation;

    /**
     * Fix type, taken from the lower three bits of the first status byte.
     */
    public int fixType;

    /**
     * If true, the doppler velocity is valid.
     */
    public Boolean dopplerVelocityValid;

    /**
     * If true, the time components are valid.
     */
    public Boolean timeValid;

    /**
     * If true, the external GNSS receiver is used.
     */
    public Boolean externalGNSS;

    /**
     * If true, the tilt is valid.
     */
    public Boolean tiltValid;

    /**
     * If true, the heading is valid.
     */
    public Boolean headingValid;

    /**
     * If true, the heading is floating.
     */
    public Boolean floatingHeading;

    /**
     * If true, the packet is a legacy 36 byte packet and as such is missing some fields from the updated version.
     */
    public Boolean legacyPacket;

    // Status flags
    public Boolean antenna1Disconnected;
    public Boolean antenna2Disconnected;
    public Boolean antenna1Short;
    public Boolean antenna2Short;
    public Boolean gnss1Failure;
    public Boolean gnss2Failure;

    /**
     *  Constructs a packet 29 given another packet.
     */
    public ANPacket29(ANPacket packet) {
        // Only lengths 36 and 74 are decoded. Any other length leaves every field at its Java
        // default, so the arrays stay null and the Boolean flags stay null rather than false.
        if (packet.length == 36) {
            // Legacy packet
            unixTimeStamp = 0;
            microseconds = 0;
            // Legacy layout has no time fields at the start, so the position doubles begin at
            // offset 0 instead of 8, and the three velocity floats follow at 24, 28 and 32.
            position = new double[3];
            position[0] = TypeConversion.bytesToDouble(packet.data, 0);
            position[1] = TypeConversion.bytesToDouble(packet.data, 8);
            position[2] = TypeConversion.bytesToDouble(packet.data, 16);
            velocity = new float[3];
            velocity[0] = TypeConversion.bytesToFloat(packet.data, 24);
            velocity[1] = TypeConversion.bytesToFloat(packet.data, 28);
            velocity[2] = TypeConversion.bytesToFloat(packet.data, 32);
            positionStandardDeviation = new float[3];
            // Fields the 36 byte layout does not carry are zeroed and their validity flags
            // cleared. The antenna and GNSS failure flags are not assigned here and stay null.
            positionStandardDeviation[0] = 0;
            positionStandardDeviation[1] = 0;
            positionStandardDeviation[2] = 0;
            tilt = 0;
            heading = 0;
            tiltStandardDeviation = 0;
            headingStandardDeviation = 0;
            fixType = 0x00;
            dopplerVelocityValid = false;
            timeValid = false;
            externalGNSS = false;
            tiltValid = false;
            headingValid = false;
            floatingHeading = false;
            legacyPacket = true;
        } else if (packet.length == 74) {
            // Updated packet with all position fields
            unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 0);
            microseconds = TypeConversion.bytesToUInt32(packet.data, 4);
            position = new double[3];
            position[0] = TypeConversion.bytesToDouble(packet.data, 8);
            position[1] = TypeConversion.bytesToDouble(packet.data, 16);
            position[2] = TypeConversion.bytesToDouble(packet.data, 24);
            velocity = new float[3];
            velocity[0] = TypeConversion.bytesToFloat(packet.data, 32);
            velocity[1] = TypeConversion.bytesToFloat(packet.data, 36);
            velocity[2] = TypeConversion.bytesToFloat(packet.data, 40);
            positionStandardDeviation = new float[3];
            positionStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 44);
            positionStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 48);
            positionStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 52);
            tilt = TypeConversion.bytesToFloat(packet.data, 56);
            heading = TypeConversion.bytesToFloat(packet.data, 60);
            tiltStandardDeviation = TypeConversion.bytesToFloat(packet.data, 64);
            headingStandardDeviation = TypeConversion.bytesToFloat(packet.data, 68);
            // Masking with 0x07 keeps the value in 0..7 even though the byte is signed. For
            // example, 0xFB gives 3.
            fixType = (int) (packet.data[72] & 0x07);
            dopplerVelocityValid = (packet.data[72] & 0x08) != 0;
            timeValid = (packet.data[72] & 0x10) != 0;
            externalGNSS = (packet.data[72] & 0x20) != 0;
            tiltValid = (packet.data[72] & 0x40) != 0;
            // 0x80 is the sign bit of the byte. Promotion to int sign-extends the byte, but the
            // mask still isolates that bit, so a negative byte reads as true here.
            headingValid = (packet.data[72] & 0x80) != 0;
            floatingHeading = (packet.data[73] & 0x01) != 0;
            // packet.data[73]&0x02 not used
            antenna1Disconnected = (packet.data[73] & 0x04) != 0;
            antenna2Disconnected = (packet.data[73] & 0x08) != 0;
            antenna1Short = (packet.data[73] & 0x10) != 0;
            antenna2Short = (packet.data[73] & 0x20) != 0;
            gnss1Failure = (packet.data[73] & 0x40) != 0;
            gnss2Failure = (packet.data[73] & 0x80) != 0;
            legacyPacket = false;
        }
    }
}
