/*
 * Decodes a navigation packet into time, position, velocity, acceleration, g-force, orientation,
 * angular velocity and their standard deviations, then renders them as CSV. The status field is an
 * ANPacket23 built from the same packet, and its CSV header and data are spliced in after the
 * three time columns. The no-argument constructor gives zeros and deviations of 1000000, so the
 * CSV methods work before any packet is parsed. CSV export converts latitude, longitude and every
 * angular value from radians to degrees.
 */
package com.nordania.anPackets;

public class ANPacket20 {
    //ANPP Navigation Packet fields
    public ANPacket23 status;
    /**
     * Seconds, read as an unsigned 32-bit value and kept in a long so values above 2^31 stay
     * positive.
     */
    public long unixTimeStamp;
    public long microseconds;
    /**
     * Built from the seconds and microseconds at millisecond resolution, so the last three
     * microsecond digits are lost.
     */
    public java.util.Date time;
    /**
     * Latitude and longitude are in radians and height is kept as read; only the first two are
     * converted to degrees on export.
     */
    public double position[];
    public float velocity[];
    public float acceleration[];
    public float gForce;
    public float orientation[];
    public float angularVelocity[];
    public float positionStandardDeviation[];
    public float orientationStandardDeviation[];
    
    
    // Packet Constructor //
    public ANPacket20() {
        // A fresh status object keeps getCSV_Header and getCSV_Data from dereferencing null on a
        // default instance.
        status = new ANPacket23();
        unixTimeStamp = 0;
        microseconds = 0;
        time = new java.util.Date(0);
        position = new double[3];
        position[0] = 0;
        position[1] = 0;
        position[2] = 0;
        velocity = new float[3];
        velocity[0] = 0;
        velocity[1] = 0;
        velocity[2] = 0;
        acceleration = new float[3];
        acceleration[0] = 0;
        acceleration[1] = 0;
        acceleration[2] = 0;
        gForce = 0;
        orientation = new float[3];
        orientation[0] = 0;
        orientation[1] = 0;
        orientation[2] = 0;
        angularVelocity = new float[3];
        angularVelocity[0] = 0;
        angularVelocity[1] = 0;
        angularVelocity[2] = 0;
        positionStandardDeviation = new float[3];
        positionStandardDeviation[0] = 1000000;
        positionStandardDeviation[1] = 1000000;
        positionStandardDeviation[2] = 1000000;
        orientationStandardDeviation = new float[3];
        orientationStandardDeviation[0] = 1000000;
        orientationStandardDeviation[1] = 1000000;
        orientationStandardDeviation[2] = 1000000;
    }
    /**
     * A 116-byte packet (002 device) is read in full; the last float ends at offset 115. Any other
     * length is read as the 100-byte packet of the 001/003 device.
     */
    public ANPacket20(ANPacket packet) {
        if(packet.length != 116) {
            // 100-byte layout: a 4-byte status, then the fields of the 116-byte layout 4 bytes
            // earlier up to the position standard deviation. It has no orientation standard
            // deviation: that stays at the unknown default of 1000000.
            status = new ANPacket23(packet);
            // In this layout time begins at offset 4 instead of 8, right after the 4-byte status.
            unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 4);
            microseconds = TypeConversion.bytesToUInt32(packet.data, 8);
            // Example: 1000000 s and 500123 µs give 1000000000 + 500 = 1000000500 ms; the product
            // is computed in long, so it cannot overflow int.
            time = new java.util.Date(unixTimeStamp * 1000 + microseconds / 1000);
            position = new double[3];
            velocity = new float[3];
            acceleration = new float[3];
            orientation = new float[3];
            angularVelocity = new float[3];
            positionStandardDeviation = new float[3];
            orientationStandardDeviation = new float[] {1000000, 1000000, 1000000};
            // The single loop fills all three axes, with an 8-byte stride for the doubles and a
            // 4-byte stride for the floats; at i = 2 it reads position at 28, velocity at 44 and
            // orientation at 72.
            for(int i = 0; i < 3; i++) {
                position[i] = TypeConversion.bytesToDouble(packet.data, 12 + 8 * i);
                velocity[i] = TypeConversion.bytesToFloat(packet.data, 36 + 4 * i);
                acceleration[i] = TypeConversion.bytesToFloat(packet.data, 48 + 4 * i);
                orientation[i] = TypeConversion.bytesToFloat(packet.data, 64 + 4 * i);
                angularVelocity[i] = TypeConversion.bytesToFloat(packet.data, 76 + 4 * i);
                positionStandardDeviation[i] = TypeConversion.bytesToFloat(packet.data, 88 + 4 * i);
            }
            // gForce sits at 60, between acceleration ending at 59 and orientation starting at 64.
            gForce = TypeConversion.bytesToFloat(packet.data, 60);
            // Heading is wrapped into 0 to 2π as in the 116-byte layout.
            if(orientation[2] < 0) {
                // Example: -0.5 rad becomes about 5.783 rad; only negative values are shifted, and
                // anything at or above 2π is left as read.
                orientation[2] += 6.283185307179586;
            }
            return;
        }
        // The 116-byte layout builds status through a different ANPacket23 constructor at offset
        // 0, and its time fields start at offset 8.
        status = new ANPacket23(packet.data, 0);
        unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 8);
        microseconds = TypeConversion.bytesToUInt32(packet.data, 12);
        time = new java.util.Date((long)(unixTimeStamp * 1000) + microseconds / 1000);
        position = new double[3];
        position[0] = TypeConversion.bytesToDouble(packet.data, 16);
        position[1] = TypeConversion.bytesToDouble(packet.data, 24);
        position[2] = TypeConversion.bytesToDouble(packet.data, 32);
        velocity = new float[3];
        velocity[0] = TypeConversion.bytesToFloat(packet.data, 40);
        velocity[1] = TypeConversion.bytesToFloat(packet.data, 44);
        velocity[2] = TypeConversion.bytesToFloat(packet.data, 48);
        acceleration = new float[3];
        acceleration[0] = TypeConversion.bytesToFloat(packet.data, 52);
        acceleration[1] = TypeConversion.bytesToFloat(packet.data, 56);
        acceleration[2] = TypeConversion.bytesToFloat(packet.data, 60);
        gForce = TypeConversion.bytesToFloat(packet.data, 64);
        orientation = new float[3];
        orientation[0] = TypeConversion.bytesToFloat(packet.data, 68);
        orientation[1] = TypeConversion.bytesToFloat(packet.data, 72);
        orientation[2] = TypeConversion.bytesToFloat(packet.data, 76);
        // This applies the same heading wrap as the shorter layout, so both give headings that are
        // never negative.
        if(orientation[2] < 0) {
            orientation[2] += 6.283185307179586;
        }
        angularVelocity = new float[3];
        angularVelocity[0] = TypeConversion.bytesToFloat(packet.data, 80);
        angularVelocity[1] = TypeConversion.bytesToFloat(packet.data, 84);
        angularVelocity[2] = TypeConversion.bytesToFloat(packet.data, 88);
        positionStandardDeviation = new float[3];
        positionStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 92);
        positionStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 96);
        positionStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 100);
        orientationStandardDeviation = new float[3];
        orientationStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 104);
        orientationStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 108);
        orientationStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 112);
    }
    
    // CSV Export //
    public String getCSV_Header() {
        // Column order must match getCSV_Data one for one, including the status columns inserted
        // after Microseconds.
        return "Human Timestamp,Unix Time,Microseconds," + status.getCSV_Header() + ","
             + "Latitude,Longitude,Height,Velocity North,Velocity East,Velocity Down,Acceleration X,Acceleration Y,Acceleration Z,"
             + "G Force,Roll,Pitch,Heading,Angular Velocity X,Angular Velocity Y,Angular Velocity Z,Latitude Error,Longitude Error,Height Error,"
             + "Roll Error, Pitch Error, Heading Error";
    }
    public String getCSV_Data() {
        // Angles are multiplied by 180/π, so π/2 prints as 90; height, velocity, acceleration,
        // g-force and the position deviations print as stored, and time.toString uses the JVM
        // default time zone.
        return time.toString() + "," + unixTimeStamp + "," + microseconds + "," + status.getCSV_Data() + "," +
             position[0] * 180 / Math.PI + "," + position[1] * 180 / Math.PI + "," + position[2] + "," +
             velocity[0] + "," + velocity[1] + "," + velocity[2] + "," +
             acceleration[0] + "," + acceleration[1] + "," + acceleration[2] + "," +
             gForce + "," +
             orientation[0] * 180 / Math.PI + "," + orientation[1] * 180 / Math.PI + "," + orientation[2] * 180 / Math.PI + "," +
             angularVelocity[0] * 180 / Math.PI + "," + angularVelocity[1] * 180 / Math.PI + "," + angularVelocity[2] * 180 / Math.PI + "," +
             positionStandardDeviation[0] + "," + positionStandardDeviation[1] + "," + positionStandardDeviation[2] + "," +
             orientationStandardDeviation[0] * 180 / Math.PI + "," + orientationStandardDeviation[1] * 180 / Math.PI + "," + orientationStandardDeviation[2] * 180 / Math.PI;
    }
    /**
     * Ends with a comma so another block of columns can be appended directly.
     */
    public String getCSV_TimeHeader() {
        return "Human Timestamp,Unix Time,Microseconds,";
    }
    /**
     * Matches getCSV_TimeHeader column for column, including the trailing comma.
     */
    public String getCSV_TimeData() {
        return time.toString() + "," + unixTimeStamp + "," + microseconds + ",";
    }
}
