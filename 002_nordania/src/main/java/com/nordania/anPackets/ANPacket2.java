/*
 * Holds the boot mode, read as an unsigned value from the first data byte, or 0 by default.
 */
package com.nordania.anPackets;

public class ANPacket2 {
    //ANPP Packet 2 fields
    public int bootMode;
    
    
    // Packet Constructor //
    public ANPacket2() {
        bootMode = 0;
    }
    public ANPacket2(ANPacket packet) {
        bootMode = (int)packet.data[0] & 0xFF;
    }


}
