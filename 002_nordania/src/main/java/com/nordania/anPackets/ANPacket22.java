/*
 * Unpacks a broken-down date and time from a packet, or leaves every field at zero by default.
 * Microseconds are an unsigned 32-bit value at offset 0, and year and day of year are 16-bit
 * values at 4 and 6. Month, day of month, weekday, hour, minute and second follow as single
 * unsigned bytes at offsets 8 to 13.
 */
package com.nordania.anPackets;

public class ANPacket22 {
    
    //ANPP Date and Time Packet fields
    public long microseconds;
    public int year;
    public int yearDay;
    public int month;
    public int monthDay;
    public int weekDay;
    public int hour;
    public int minute;
    public int second;

    // Packet Constructor //
    public ANPacket22() {
        microseconds = 0;
        year = 0;
        yearDay = 0;
        month = 0;
        monthDay = 0;
        weekDay = 0;
        hour = 0;
        minute = 0;
        second = 0;
    }
    public ANPacket22(ANPacket packet) {
        microseconds = TypeConversion.bytesToUInt32(packet.data, 0);
        year = TypeConversion.bytesToUInt16(packet.data, 4);
        yearDay = TypeConversion.bytesToUInt16(packet.data, 6);
        // The & 0xFF keeps each single-byte field in the range 0 to 255.
        month = (int)packet.data[8] & 0xFF;
        monthDay = (int)packet.data[9] & 0xFF;
        weekDay = (int)packet.data[10] & 0xFF;
        hour = (int)packet.data[11] & 0xFF;
        minute = (int)packet.data[12] & 0xFF;
        second = (int)packet.data[13] & 0xFF;
    }
}
