/*
 * Holds a time as unsigned 32-bit seconds from offset 0 and microseconds from offset 4, both zero
 * by default.
 */
package com.nordania.anPackets;

public class ANPacket21 {
    
    //ANPP Time Packet fields
    public long unixTimeStamp;
    public long microseconds;

    // Packet Constructor //
    public ANPacket21() {
        unixTimeStamp = 0;
        microseconds = 0;
    }
    public ANPacket21(ANPacket packet) {
        unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 0);
        microseconds = TypeConversion.bytesToUInt32(packet.data, 4);
    }
}
