package com.nordania.anPackets;

/**
 * Decodes a single float angle at offset 0.
 */
public class ANPacket72 {

    /// Heading angle of the north seeker in radians
    public float currentAngle;

    public ANPacket72(com.nordania.anPackets.ANPacket p){

        currentAngle = TypeConversion.bytesToFloat(p.data, 0);
    }
}
