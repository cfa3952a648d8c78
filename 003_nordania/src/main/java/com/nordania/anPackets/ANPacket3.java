/*
 * Decodes a device-information payload into six unsigned 32-bit words: software version, device
 * ID, hardware revision and three serial-number words. It also offers helpers to format, name and
 * compare them. The ANPacket constructor hands its data to the byte-array constructor, and every
 * helper after that reads only the public fields. Nothing locks the fields, so a caller can change
 * them between calls and the helpers will report the new values.
 */
package com.nordania.anPackets;

import java.util.Locale;

/**
 * Packet 3 - Device information.
 *
 * Provides basic device information such as serial number, hardware version, and the software version.
 */
public class ANPacket3 {

    // Device identifiers
    public static final  int DEVICE_ID_SPATIAL = 1;
    public static final  int DEVICE_ID_PRODUCTION_PROGRAMMER = 2;
    public static final  int DEVICE_ID_ORIENTUS = 3;
    public static final  int DEVICE_ID_SPATIAL_FOG = 4;
    public static final  int DEVICE_ID_SPATIAL_DUAL = 5;
    public static final  int DEVICE_ID_SUBLOCUS = 6;
    public static final  int DEVICE_ID_SUBLOCUS_DVL = 7;
    public static final  int DEVICE_ID_SPORTS_TRACKER = 8;
    public static final  int DEVICE_ID_SUBLOCUS_DVL_RTI = 9;
    public static final  int DEVICE_ID_OBDII_ODOMETER = 10;
    public static final  int DEVICE_ID_ORIENTUS_V3 = 11;
    public static final  int DEVICE_ID_ILU = 12;
    public static final  int DEVICE_ID_AIR_DATA_UNIT = 13;
    public static final  int DEVICE_ID_SUBSONUS = 14;
    public static final  int DEVICE_ID_UWB_ANCHOR = 15;
    public static final  int DEVICE_ID_SPATIAL_FOG_DUAL = 16;
    public static final  int DEVICE_ID_MOTUS = 17;
    public static final  int DEVICE_ID_GNSS_COMPASS = 19;
    public static final  int DEVICE_ID_SUBSONUS_INS = 20;
    public static final  int DEVICE_ID_SUBSONUS_TAG = 21;
    public static final  int DEVICE_ID_POSEIDON = 22;
    public static final  int DEVICE_ID_NAVIGO = 23;
    public static final  int DEVICE_ID_BLE_DONGLE = 24;
    public static final  int DEVICE_ID_SUBSONUS_ARRAY = 25;
    public static final  int DEVICE_ID_CERTUS = 26;
    public static final  int DEVICE_ID_ARIES = 27;
    public static final  int DEVICE_ID_BOREAS_D90 = 28;
    public static final  int DEVICE_ID_SUBSONUS_TAG_INTERFACE = 29;
    public static final  int DEVICE_ID_HYDRUS = 30;
    public static final  int DEVICE_ID_HYDRUS_VISION = 31;
    public static final  int DEVICE_ID_HYDRUS_TAG = 32;
    public static final  int DEVICE_ID_HYDRUS_ESC = 33;
    public static final  int DEVICE_ID_HYDRUS_AUTOPILOT = 34;
    public static final  int DEVICE_ID_BOREAS_90_FPGA = 35;
    public static final  int DEVICE_ID_BOREAS_90_COIL = 36;
    public static final  int DEVICE_ID_PDR_DAGR = 37;
    public static final  int DEVICE_ID_BOREAS_X90 = 38;
    public static final  int DEVICE_ID_BOREAS_X90_FPGA = 39;
    public static final  int DEVICE_ID_BOREAS_70_COIL = 40;
    public static final  int DEVICE_ID_BOREAS_D70 = 41;
    public static final  int DEVICE_ID_BOREAS_70_FPGA = 42;
    public static final  int DEVICE_ID_BOREAS_A90 = 43;
    public static final  int DEVICE_ID_BOREAS_A70 = 44;

    // Packet length in bytes
    public static final int LENGTH = 24;

    // Software versions
    public static final int SOFTWARE_VERSION_PRODUCTION = 100;
    /**
     * These two values are the only software versions that softwareVersionDescription names, and
     * only on an exact match.
     */
    public static final int SOFTWARE_VERSION_DEBUG = 500;

    /**
     * Version of the software installed on the system in the format XYYY where
     * X is the version and YYY is the patch. e.g., version "1.006" is represented
     * with integer 1006.
     */
    public long softwareVersion;

    /**
     * Device ID - see device identifiers described above.
     */
    public long deviceID;

    /**
     * Hardware revision in the format XYYY where X is the version and YYY is the
     * patch. e.g., version "1.006" is represented with integer 1006.
     */
    public long hardwareRevision;

    /**
     * A unique 12 byte identification number for the particular device.
     *
     * Three component array, most significant word first.
     */
    public long[] serialNumber;

    /**
     * Constructs an ANPacket3
     */
    public ANPacket3() {
        // With every serial word left at zero, isPacketInvalid returns true for a packet built
        // this way until real data is put in.
        softwareVersion = 0;
        deviceID = 0;
        hardwareRevision = 0;
        serialNumber = new long[3];
        serialNumber[0] = 0;
        serialNumber[1] = 0;
        serialNumber[2] = 0;
    }

    /**
     * Constructs an ANPacket3 from a byte array.
     */
    public ANPacket3(byte data[]) {
        // The six words come from offsets 0, 4, 8, 12, 16 and 20, each four bytes wide, so the
        // array must hold at least LENGTH (24) bytes. Reading each word unsigned into a long keeps
        // values above 2147483647 positive; a word of all one bits gives 4294967295, not -1.
        softwareVersion = TypeConversion.bytesToUInt32(data,0);
        deviceID = TypeConversion.bytesToUInt32(data,4);
        hardwareRevision = TypeConversion.bytesToUInt32(data,8);
        serialNumber = new long[3];
        serialNumber[0] = TypeConversion.bytesToUInt32(data,12);
        serialNumber[1] = TypeConversion.bytesToUInt32(data,16);
        serialNumber[2] = TypeConversion.bytesToUInt32(data,20);
    }

    /**
     * Constructs an ANPacket3 from the packet.
     */
    public ANPacket3(ANPacket packet) {
        // Only packet.data is used, and packet.length is not checked here, so the caller must be
        // sure the packet is a device-information packet.
        this(packet.data);
    }

    /**
     * Returns true if the packet is invalid, i.e. all serial number words are zero.
     */
    public Boolean isPacketInvalid(){
        // Only the serial words decide this. A packet with a real device ID but zero serial bytes
        // still counts as invalid, and so does any packet from the no-argument constructor.
        return (serialNumber[0] == 0 && serialNumber[1] == 0 && serialNumber[2] == 0);
    }

    /**
     * Returns the 24 hex digit serial number for the device.
     */
    public String serialNumberString() {
        // Each word is printed as exactly eight upper-case hex digits with leading zeros, because
        // the unsigned values fit in 32 bits; for example {1, 0xABC, 0} gives
        // "0000000100000ABC00000000". Locale.ENGLISH keeps the output in ASCII digits whatever the
        // default locale is.
        return String.format(Locale.ENGLISH,"%08X%08X%08X", serialNumber[0], serialNumber[1], serialNumber[2]);
    }

    /**
     * Returns a str version of the device ID.
     */
    public String deviceIdString() {
        String deviceIDString = "";

        // The cast to int turns IDs above 2147483647 negative, but no case matches those, so they
        // reach the default branch. Constants with no case here, such as DEVICE_ID_BOREAS_90_COIL
        // (36), DEVICE_ID_PDR_DAGR (37) and DEVICE_ID_BOREAS_70_COIL (40), also fall to the
        // default and come out as "36", "37" and "40".
        switch((int)deviceID){
            case ANPacket3.DEVICE_ID_SPATIAL:
                deviceIDString = "Spatial";
                break;
            case ANPacket3.DEVICE_ID_ORIENTUS:
                deviceIDString = "Orientus";
                break;
            // DEVICE_ID_ORIENTUS_V3 maps to the same text as DEVICE_ID_ORIENTUS, so this string
            // alone cannot tell the two apart.
            case ANPacket3.DEVICE_ID_ORIENTUS_V3:
                deviceIDString = "Orientus";
                break;
            case ANPacket3.DEVICE_ID_ILU:
                deviceIDString = "Interface & Logging Unit";
                break;
            case ANPacket3.DEVICE_ID_AIR_DATA_UNIT:
                deviceIDString = "Air Data Unit";
                break;
            case ANPacket3.DEVICE_ID_MOTUS:
                deviceIDString = "Motus";
                break;
            case ANPacket3.DEVICE_ID_SPATIAL_FOG:
                deviceIDString = "Spatial FOG";
                break;
            case ANPacket3.DEVICE_ID_POSEIDON:
                deviceIDString = "Poseidon";
                break;
            case ANPacket3.DEVICE_ID_CERTUS:
                deviceIDString = "Certus";
                break;
            case ANPacket3.DEVICE_ID_SPATIAL_DUAL:
                deviceIDString = "Spatial Dual";
                break;
            case ANPacket3.DEVICE_ID_NAVIGO:
                deviceIDString = "Navigo";
                break;
            case ANPacket3.DEVICE_ID_SPATIAL_FOG_DUAL:
                deviceIDString = "Spatial FOG Dual";
                break;
            case ANPacket3.DEVICE_ID_ARIES:
                deviceIDString = "Aries";
                break;
            case ANPacket3.DEVICE_ID_SPORTS_TRACKER:
                deviceIDString = "Sports Tracker";
                break;
            case ANPacket3.DEVICE_ID_UWB_ANCHOR:
                deviceIDString = "UWB Anchor";
                break;
            case ANPacket3.DEVICE_ID_GNSS_COMPASS:
                deviceIDString = "GNSS Compass";
                break;
            case ANPacket3.DEVICE_ID_BOREAS_D90:
                deviceIDString = "Boreas D90";
                break;
            case ANPacket3.DEVICE_ID_BOREAS_70_FPGA:
                deviceIDString = "Boreas 70 FPGA";
                break;
            case ANPacket3.DEVICE_ID_BOREAS_A70:
                deviceIDString = "Boreas A70";
                break;
            case ANPacket3.DEVICE_ID_BOREAS_D70:
                deviceIDString = "Boreas D70";
                break;
            case ANPacket3.DEVICE_ID_BOREAS_90_FPGA:
                deviceIDString = "Boreas 90 FPGA";
                break;
            case ANPacket3.DEVICE_ID_BOREAS_A90:
                deviceIDString = "Boreas A90";
                break;
            case ANPacket3.DEVICE_ID_BOREAS_X90:
                deviceIDString = "Boreas X90";
                break;
            case ANPacket3.DEVICE_ID_BOREAS_X90_FPGA:
                deviceIDString = "Boreas X90 FPGA";
                break;
            case ANPacket3.DEVICE_ID_HYDRUS:
                deviceIDString = "Hydrus";
                break;
            case ANPacket3.DEVICE_ID_HYDRUS_VISION:
                deviceIDString = "Hydrus Vision";
                break;
            case ANPacket3.DEVICE_ID_HYDRUS_TAG:
                deviceIDString = "Hydrus Tag";
                break;
            case ANPacket3.DEVICE_ID_HYDRUS_ESC:
                deviceIDString = "Hydrus ESC";
                break;
            case ANPacket3.DEVICE_ID_HYDRUS_AUTOPILOT:
                deviceIDString = "Hydrus Autopilot";
                break;
            case ANPacket3.DEVICE_ID_PRODUCTION_PROGRAMMER:
                deviceIDString = "Production System";
                break;
            case ANPacket3.DEVICE_ID_SUBLOCUS:
                deviceIDString = "Sublocus";
                break;
            case ANPacket3.DEVICE_ID_SUBLOCUS_DVL:
                deviceIDString = "Sublocus DVL";
                break;
            case ANPacket3.DEVICE_ID_SUBLOCUS_DVL_RTI:
                deviceIDString = "Sublocus DVL RTI";
                break;
            case ANPacket3.DEVICE_ID_SUBSONUS:
                deviceIDString = "Subsonus";
                break;
            case ANPacket3.DEVICE_ID_SUBSONUS_ARRAY:
                deviceIDString = "Subsonus Array";
                break;
            case ANPacket3.DEVICE_ID_SUBSONUS_INS:
                deviceIDString = "Subsonus INS";
                break;
            case ANPacket3.DEVICE_ID_SUBSONUS_TAG:
                deviceIDString = "Subsonus Tag";
                break;
            case ANPacket3.DEVICE_ID_SUBSONUS_TAG_INTERFACE:
                deviceIDString = "Subsonus Tag Interface";
                break;
            case ANPacket3.DEVICE_ID_OBDII_ODOMETER:
                deviceIDString = "OBDII Odometer";
                break;
            case ANPacket3.DEVICE_ID_BLE_DONGLE:
                deviceIDString = "BLE Dongle";
                break;
            default:
                // The default formats the original long and not the cast int, so an ID of
                // 4294967295 prints as "4294967295" and not as "-1".
                deviceIDString = Long.toString(this.deviceID);
                break;
        }

        return deviceIDString;
    }

    /**
     * Returns the hardwareRevision as a double. A revision of 1.000 will be represented by 1.0.
     */
    public double hardwareRevisionDouble(){
        // Dividing as doubles keeps the patch part, so 1006 becomes 1.006; integer division would
        // give 1. When printed, trailing zeros are lost: 1000 shows as "1.0" and 1100 shows as
        // "1.1".
        return (double)this.hardwareRevision/(double)1000;
    }

    /**
     * Returns the softwareRevision as a double. A revision of 1.000 will be represented by 1.0.
     */
    public double softwareVersionDouble(){
        // Uses the same XYYY scaling as hardwareRevisionDouble, so a version of 2050 gives 2.05.
        return (double)this.softwareVersion/(double)1000;
    }

    /**
     * Compare only the serial number.
     */
    public int compareSerial(ANPacket3 pkt3){
        // Only 0 (all three words equal) or 1 (any word differs) is returned. The result tells
        // whether two packets match, but it gives no order and can't be used for sorting.
        if(this.serialNumber[0] == pkt3.serialNumber[0] && this.serialNumber[1] == pkt3.serialNumber[1] && this.serialNumber[2] == pkt3.serialNumber[2] ){
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Compare device information packets
     */
    public int compareTo(ANPacket3 pkt3){
        // The fields are checked in the order software version, device ID, hardware revision, then
        // serial words, and the first difference returns 1. The result is 0 only when all six
        // fields match, and, like compareSerial, it never returns a negative value.
        if(this.softwareVersion != pkt3.softwareVersion){
            return 1;
        }
        if(this.deviceID != pkt3.deviceID){
            return 1;
        }
        if(this.hardwareRevision != pkt3.hardwareRevision){
            return 1;
        }
        if(this.serialNumber[0] == pkt3.serialNumber[0] && this.serialNumber[1] == pkt3.serialNumber[1] && this.serialNumber[2] == pkt3.serialNumber[2] ){
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Return a description of the software version loaded on the device - for example, if this is a production or
     * debug version of the code.
     *
     * Returns null for any other version.
     */
    public String softwareVersionDescription() {
        String ret = null;

        // The cast to int is safe for matching here because both known versions are small,
        // positive and exact. Any other value, such as a normal release 1006, falls to the default
        // and leaves ret null, so callers must handle a null result.
        switch ((int)softwareVersion) {
            case SOFTWARE_VERSION_PRODUCTION:
                ret = "PRODUCTION";
                break;
            case SOFTWARE_VERSION_DEBUG:
                ret = "DEBUG";
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * Builds a block of lines that each end in CRLF, with the device fields between two identical
     * banner lines. It uses the scaled double forms, so a software version of 1006 prints as
     * "1.006". It does not use softwareVersionDescription, so the PRODUCTION and DEBUG labels
     * never appear in this text.
     */
    public String getTextOutput() {
        String ret = "";

        ret += "--------------------------------- DEVICE INFORMATION --------------------------\r\n";
        ret += "Device = " + deviceIdString() + "\r\n";
        ret += "Software Version = " + softwareVersionDouble() + "\r\n";
        ret += "Hardware Revision = " + hardwareRevisionDouble() + "\r\n";
        ret += "Serial Number = " + serialNumberString() + "\r\n";
        ret += "--------------------------------- DEVICE INFORMATION --------------------------\r\n";
        return ret;
    }
}
