/*
 * Decodes a single device address from the first bytes of an ANPacket with
 * TypeConversion.bytesToUInt16 and prints it in a framed text block; the default constructor sets
 * it to 0.
 */
package com.nordania.anPackets;

public class ANPacket192 {
    public int deviceAddress;

    public ANPacket192()
    {
        deviceAddress=0;
    }

    public ANPacket192(ANPacket packet)
    {
        deviceAddress=TypeConversion.bytesToUInt16(packet.data,0);
    }

    public String getTextOutput()
    {
        String ret="--------------------------------- DEVICE ADDRESS ------------------------------\r\n";
        ret+="Device Address = " + deviceAddress + "\r\n";
        ret+="--------------------------------- DEVICE ADDRESS ------------------------------\r\n\r\n";

        return ret;
    }
}
