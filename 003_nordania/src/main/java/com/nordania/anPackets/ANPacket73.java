/*
 * Decodes a packet's data into distance, slip angle, a two-component velocity and distance
 * standard deviation, reading five floats at 4-byte offsets 0 through 16.
 */
package com.nordania.anPackets;

public class ANPacket73 {
    public ANPacket73(com.nordania.anPackets.ANPacket p){

        distance = TypeConversion.bytesToFloat(p.data,0);
        slipAngle = TypeConversion.bytesToFloat(p.data,4);
        // Only two components, filled from offsets 8 and 12.
        velocity = new float[2];
        velocity[0] = TypeConversion.bytesToFloat(p.data,8);
        velocity[1] = TypeConversion.bytesToFloat(p.data,12);
        distanceStandardDeviation = TypeConversion.bytesToFloat(p.data,16);


    }
    public float distance;
    public float slipAngle;
    public float velocity[];
    public float distanceStandardDeviation;
};
