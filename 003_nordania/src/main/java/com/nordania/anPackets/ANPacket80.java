package com.nordania.anPackets;

import java.util.Date;

/**
 * Base and rover GNSS positions with a receiver timestamp, decoded from packet id 80.
 */
public class ANPacket80 {

    /** The system time from the GNSS receiver as a UNIX timestamp. */
    public long unixTimeStamp;

    /** Microsecond component of the GNSS receiver time. */
    public long microseconds;

    /** The system time from the GNSS receiver as a Date. */
    public Date time;

    /** The base GNSS station absolute position in geodetic coordinates. */
    double absolutePosition[];

    /** The rover GNSS receiver relative position in the North-East-Down (NED) coordinate system. */
    float relativePosition[];

    /** The GNSS fix type for the base station (0-7). */
    int baseFixType;

    /** The GNSS fix type for the rover (0-7). */
    int roverFixType;

    public ANPacket80(ANPacket packet){
        this.unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 0);
        this.microseconds = TypeConversion.bytesToUInt32(packet.data, 4);
        // Converts to milliseconds. The sub-millisecond part is truncated, so 1000 s and 1500 µs
        // give 1000001 ms.
        this.time = new Date(this.unixTimeStamp*1000 + (this.microseconds/1000) );

        this.absolutePosition = new double[3];
        this.absolutePosition[0] = TypeConversion.bytesToDouble(packet.data,  8);
        this.absolutePosition[1] = TypeConversion.bytesToDouble(packet.data, 16);
        this.absolutePosition[2] = TypeConversion.bytesToDouble(packet.data, 24);

        this.relativePosition = new float[3];
        this.relativePosition[0] = TypeConversion.bytesToFloat(packet.data, 32);
        this.relativePosition[1] = TypeConversion.bytesToFloat(packet.data, 36);
        this.relativePosition[2] = TypeConversion.bytesToFloat(packet.data, 40);

        // The low 3 bits are the base fix type and the next 3 bits are the rover fix type. The top
        // two bits are unused.
        this.baseFixType = packet.data[44] & 0x07;
        this.roverFixType = (packet.data[44] >> 3) & 0x07;
    }

    public static String getCSVHeader() {
        return "Human Timestamp,Unix Time,Microseconds,Latitude,Longitude,Height,North,East,Down,Base Fix Type,Rover Fix Type\n";
    }

    public String getCSVLine(){
        // Latitude and longitude are converted from radians to degrees, and height is left as
        // stored. Date.toString uses the JVM's default time zone.
        return this.time.toString() + "," + this.unixTimeStamp + "," + this.microseconds +
                String.format(",%f,%f,%f,", this.absolutePosition[0]*180/Math.PI, this.absolutePosition[1]*180/Math.PI, this.absolutePosition[2]) +
                String.format("%f,%f,%f,", this.relativePosition[0], this.relativePosition[1], this.relativePosition[2]) +
                this.baseFixType + "," + this.roverFixType + "\n";
    }
}
