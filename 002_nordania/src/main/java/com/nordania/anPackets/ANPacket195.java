/*
 * Decodes an NMEA output configuration: a fix-behaviour byte and a clear flag, followed by a run
 * of three-byte settings. Each setting gives a port, a message code and a rate code, held in three
 * parallel arrays indexed together. getTextOutput prints one line per setting, naming the message
 * with getPacketName and the rate with RateString, but prints "N/A" as the rate for messages that
 * is_aperiodic reports. The int constructor builds an empty configuration with zeroed arrays of a
 * chosen size.
 */
package com.nordania.anPackets;

public class ANPacket195 {
    public int NMEAFixBehavior;
    public Boolean clearExisting;
    public int [] portID;
    public int [] packetID;
    public int [] packetRate;
    public int settings;

    public ANPacket195(int s)
    {
        NMEAFixBehavior=0;
        clearExisting=false;
        // Sizes outside 1..83, including 0 and negatives, give zero-length arrays rather than
        // failing.
        if(s>0 && s<84) settings=s;
        else settings=0;
        portID = new int[settings];
        packetID = new int[settings];
        packetRate = new int[settings];
    }

    public ANPacket195(ANPacket packet)
    {
        NMEAFixBehavior=packet.data[0]&0xFF;
        clearExisting=(packet.data[1]&0xFF)>0;
        // Integer division drops any partial trailing triple: a length of 12 gives (12-2)/3 = 3
        // settings read from bytes 2..10, and byte 11 is ignored.
        settings=(packet.length-2)/3;
        // Outside 1..83 the arrays are not allocated and the count becomes 0, so no text is output.
        if(settings>0 && settings<84) {
            portID = new int[settings];
            packetID = new int[settings];
            packetRate = new int[settings];
            int offset=2;
            // offset advances once per byte, so setting i reads bytes 2+3i, 3+3i and 4+3i.
            for (int i=0;i<settings;++i) {
                portID[i]=packet.data[offset]&0xFF;
                offset++;
                packetID[i]=packet.data[offset]&0xFF;
                offset++;
                packetRate[i]=packet.data[offset]&0xFF;
                offset++;
            }
        }
        else settings=0;
    }

    public static final int NORMAL=0;
    public static final int ALWAYS_3D_FIX=1;
    /**
     * DISABLED and NORMAL are both 0 but belong to different fields: DISABLED is a rate code and
     * NORMAL a fix behaviour.
     */
    public static final int DISABLED=0;
    public static final int HZ01=1;
    public static final int HZ02=2;
    public static final int HZ05=3;
    public static final int HZ1=4;
    public static final int HZ2=5;
    public static final int HZ5=6;
    public static final int HZ10=7;
    public static final int HZ25=8;
    public static final int HZ50=9;
    public String RateString(int r)
    {
        switch(r)
        {
            case HZ01: return "0.1 Hz";
            case HZ02: return "0.2 Hz";
            case HZ05: return "0.5 Hz";
            case HZ1: return "1.0 Hz";
            case HZ2: return "2.0 Hz";
            case HZ5: return "5.0 Hz";
            case HZ10: return "10.0 Hz";
            case HZ25: return "25.0 Hz";
            case HZ50: return "50.0 Hz";
        }
        // Rate 0 and any unlisted code both fall through to "Disabled".
        return "Disabled";
    }

    public static final int NO_MESSAGE=0;
    public static final int GPZDA=1;
    public static final int GPGGA=2;
    public static final int GPVTG=3;
    public static final int GPRMC=4;
    public static final int GPHDT=5;
    public static final int GPGGL=6;
    public static final int PASHR=7;
    public static final int TSS1=8;
    public static final int SIMRAD=9;
    public static final int GPGGA_REMOTE=10;
    public static final int GPHTD_REMOTE=11;
    public static final int GPDBS=12;
    public static final int GPDBS_REMOTE=13;
    public static final int PASHR_REMOTE=14;

    public String getPacketName(int p)
    {
        switch(p)
        {
            case NO_MESSAGE: return "No Message";
            case GPZDA: return "GPZDA";
            case GPGGA: return "GPGGA";
            case GPVTG: return "GPVTG";
            case GPRMC: return "GPRMC";
            case GPHDT: return "GPHDT";
            case GPGGL: return "GPGGL";
            case PASHR: return "PASHR";
            case SIMRAD: return "Simrad";
            case GPGGA_REMOTE: return "GPGGA (Remote)";
            case GPHTD_REMOTE: return "GPHDT (Remote)";
            case GPDBS: return "GPDBS";
            case GPDBS_REMOTE: return "GPDBS (Remote)";
            case PASHR_REMOTE: return "PASHR (Remote)";
        }
        return "Unknown";
    }

    /**
     * Returns true for NO_MESSAGE and the four remote messages, which getTextOutput prints without
     * a rate.
     */
    private boolean is_aperiodic(int p) {
        switch (p) {
            case NO_MESSAGE:
            case GPGGA_REMOTE:
            case GPHTD_REMOTE:
            case GPDBS_REMOTE:
            case PASHR_REMOTE:
                return true;
            default:
                return false;
        }
    }
    public String getTextOutput()
    {
        String ret="";
        // With no settings the method returns an empty string, without even the header.
        if(settings>0) {
            ret += "--------------------------------- NMEA OUTPUT CONFIGURATION -------------------\r\n";
            // Any value other than NORMAL prints as "Always 3D Fix".
            ret += "NMEA Fix Behavior = " + (NMEAFixBehavior == NORMAL ? "Normal" : "Always 3D Fix") + "\r\n";
            for (int i = 0; i < settings; ++i) {
                ret += "Port ID = " + portID[i] + ",Packet Name = " + getPacketName(packetID[i]) + (is_aperiodic(packetID[i]) ? ", Packet Rate  = N/A" : ", Packet Rate  = " + RateString(packetRate[i])) + "\r\n";
            }
            ret += "--------------------------------- NMEA OUTPUT CONFIGURATION -------------------\r\n\r\n";
        }
        return ret;
    }
}
