/*
 * Reads and writes an 11-byte type-203 CAN settings packet: a permanent byte, an enabled flag, an
 * unsigned 32-bit baud rate and a protocol byte, in that order from offset 0. Bytes 7-10 are
 * neither read nor written. A packet of any other length leaves the fields at their defaults.
 */
package com.nordania.anPackets;

public class ANPacket203 {

    public static final String[] CAN_PROTOCOL_STRINGS = {"CANopen"};
    public static final String[] CAN_BAUD_RATES = {"125000","250000","500000","1000000"};
    
    public static final int LENGTH = 11;

    public int permanent;
    public boolean enabled;
    public long baudrate;
    public int canProtocol;

    public ANPacket203() {

    }

    public ANPacket203(ANPacket packet) {
        int offset = 0;
        if (packet.length == LENGTH) {
            permanent = packet.data[offset] & 0xff;
            offset += 1;
            enabled = (packet.data[offset] & 0xff) != 0;
            offset += 1;
            // Read into a long so the unsigned value stays positive; it is not checked against
            // CAN_BAUD_RATES.
            baudrate = TypeConversion.bytesToUInt32(packet.data, offset);
            offset += 4;
            canProtocol = packet.data[offset] & 0xff;
        }
    }

    public ANPacket toANPacket() {
        int offset = 0;
        ANPacket packet = new ANPacket(LENGTH, 203);

        packet.data[offset] = (byte) (permanent & 0xff);
        offset += 1;
        packet.data[offset] = (byte) (enabled ? 1 : 0);
        offset += 1;
        TypeConversion.uint32ToBytes(packet.data, offset, baudrate);
        offset += 4;
        packet.data[offset] = (byte) (canProtocol & 0xff);

        return packet;
    }

    /**
     * Protocol 0 gives "CANopen"; 1 or higher gives "Unknown Protocol".
     */
    public static String canProtocolToString(int protocol) {
        if (protocol < CAN_PROTOCOL_STRINGS.length) {
            return CAN_PROTOCOL_STRINGS[protocol];
        } else {
            return "Unknown Protocol";
        }
    }
    public String canProtocolToString() {
        return canProtocolToString(canProtocol);
    }
}
