/*
 * Decodes a fixed-position payload of one mode byte, one flag byte, three doubles and three
 * floats; getTextOutput then prints the position and attitude with angles converted from radians
 * to degrees.
 */
package com.nordania.anPackets;

import java.text.DecimalFormat;

public class ANPacket187 {
    public int enableFixedPosition;
    public Boolean useInternalRollPitch;
    public double fixedLatitude;
    public double fixedLongitude;
    public double fixedHeight;
    public float fixedRoll;
    public float fixedPitch;
    public float fixedHeading;

    public ANPacket187()
    {
        enableFixedPosition=0;
        useInternalRollPitch=false;
        fixedLatitude=0;
        fixedLongitude=0;
        fixedHeight=0;
        fixedRoll=0;
        fixedPitch=0;
        fixedHeading=0;
    }

    public ANPacket187(ANPacket packet)
    {
        enableFixedPosition=packet.data[0]&0xFF;
        useInternalRollPitch=false;
        // Only bit 0 of the second byte is tested; the other bits in that byte are ignored.
        if((packet.data[1]&0x01)!=0) useInternalRollPitch=true;
        // Doubles sit at 2, 10 and 18 and floats at 26, 30 and 34, so each value begins where the
        // previous one ends, 8 bytes per double and 4 per float.
        fixedLatitude=TypeConversion.bytesToDouble(packet.data,2);
        fixedLongitude=TypeConversion.bytesToDouble(packet.data,10);
        fixedHeight=TypeConversion.bytesToDouble(packet.data,18);
        fixedRoll=TypeConversion.bytesToFloat(packet.data,26);
        fixedPitch=TypeConversion.bytesToFloat(packet.data,30);
        fixedHeading=TypeConversion.bytesToFloat(packet.data,34);
    }

    public String getTextOutput()
    {
        // DecimalFormat() follows the default locale, so separators and grouping vary; for
        // example, a height of 1234.5 may print as 1,234.5. Latitude and longitude keep up to 12
        // fraction digits and the other values up to 4.
        DecimalFormat dp = new DecimalFormat();
        dp.setMaximumFractionDigits(12);
        DecimalFormat sp = new DecimalFormat();
        sp.setMaximumFractionDigits(4);
        String ret="--------------------------------- FIXED POSITION ------------------------------\r\n";
        ret+="Enable Fixed Position Mode = " + (enableFixedPosition==0 ? "Internal INS" : "Fixed Position Enabled") + "\r\n";
        ret+="Use Internal Roll and Pitch = " + (useInternalRollPitch ? "true" : "false") + "\r\n";
        // Multiplying radians by 180 and dividing by PI gives degrees: 0.5 rad becomes
        // 28.647889756541 when cut to 12 digits.
        ret+="Fixed Latitude = " + dp.format((fixedLatitude*180)/ Math.PI) + " degrees\r\n";
        ret+="Fixed Longitude = " + dp.format((fixedLongitude*180)/ Math.PI) + " degrees\r\n";
        ret+="Fixed Height = " + sp.format(fixedHeight) + " meters\r\n";
        ret+="Fixed Roll = " + sp.format((fixedRoll*180.0)/Math.PI) + " Degrees\r\n";
        ret+="Fixed Pitch = " + sp.format((fixedPitch*180.0)/Math.PI) + " Degrees\r\n";
        ret+="Fixed Heading = " + sp.format((fixedHeading*180.0)/Math.PI) + " Degrees\r\n";
        ret+="--------------------------------- FIXED POSITION ------------------------------\r\n\r\n";

        return ret;
    }
}
