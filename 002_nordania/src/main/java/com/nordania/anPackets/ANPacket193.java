/*
 * Decodes a time configuration made of a time-source code, three flag bits and three fixed-width
 * NTP server names; getTextOutput prints them, with getTimeSource labelling the code.
 */
package com.nordania.anPackets;

public class ANPacket193 {
    public int timeSource;
    public Boolean servePTP;
    public Boolean serveNTP;
    public Boolean updateExternalINS;
    public String NTPServer1;
    public String NTPServer2;
    public String NTPServer3;

    public ANPacket193()
    {
        timeSource=0;
        servePTP=false;
        serveNTP=false;
        updateExternalINS=false;
        NTPServer1="";
        NTPServer2="";
        NTPServer3="";
    }

    public ANPacket193(ANPacket packet)
    {
        timeSource=packet.data[0]&0xFF;
        servePTP=false;
        serveNTP=false;
        updateExternalINS=false;
        // Each flag has its own bit of byte 1 (0x01, 0x02, 0x04), so several can be set at once;
        // for example, 0x05 sets servePTP and updateExternalINS.
        if((packet.data[1]&0x01)!=0) servePTP=true;
        if((packet.data[1]&0x02)!=0) serveNTP=true;
        if((packet.data[1]&0x04)!=0) updateExternalINS=true;

        // Each name is a 64-byte field at offset 2, 66 or 130, so data must hold at least 194
        // bytes or arraycopy throws IndexOutOfBoundsException. new String uses the platform
        // default charset, and trim strips leading and trailing characters up to space, which
        // removes the zero padding of a short name.
        byte [] tmp = new byte[64];
        System.arraycopy(packet.data, 2, tmp, 0, 64);
        NTPServer1 = new String(tmp).trim();

        tmp = new byte[64];
        System.arraycopy(packet.data,66, tmp, 0, 64);
        NTPServer2 = new String(tmp).trim();


        tmp = new byte[64];
        System.arraycopy(packet.data,130, tmp, 0, 64);
        NTPServer3 = new String(tmp).trim();
    }

    public static final int PTP=0;
    public static final int NTP=1;
    public static final int EXTERNAL_INS=2;
    public static final int ACOUSTIC=3;
    public static final int NONE=4;
    /**
     * Codes above 4 and negative codes return "Error!".
     */
    public String getTimeSource(int source)
    {
        switch(source)
        {
            case PTP: return "PTP";
            case NTP: return "NTP";
            case EXTERNAL_INS: return "External INS";
            case ACOUSTIC: return "Acoustic";
            case NONE: return "None";
        }
        return "Error!";
    }

    public String getTextOutput()
    {
        String ret="--------------------------------- TIME CONFIGURATION --------------------------\r\n";
        ret+="Time Source = " + getTimeSource(timeSource) + "\r\n";
        ret+="Serve PTP = " + (servePTP ? "true" : "false") + "\r\n";
        ret+="Serve NTP = " + (serveNTP ? "true" : "false") + "\r\n";
        ret+="Update External INS = " + (updateExternalINS ? "true" : "false") + "\r\n";
        ret+="NTP Server 1 = " + NTPServer1 + "\r\n";
        ret+="NTP Server 2 = " + NTPServer2 + "\r\n";
        ret+="NTP Server 3 = " + NTPServer3 + "\r\n";
        ret+="--------------------------------- TIME CONFIGURATION --------------------------\r\n\r\n";
        return ret;
    }
}
