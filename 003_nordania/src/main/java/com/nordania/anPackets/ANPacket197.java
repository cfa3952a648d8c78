/*
 * Holds a type-197 configuration packet that has two byte layouts, and the ANPacket constructor
 * picks one by packet length. A 41-byte packet fills the port configuration fields. Any other
 * length is read as signal enable bits, DOP, elevation and SNR masks, SBAS and L-band settings.
 * toANPacket always writes the signal and mask layout into an 85-byte packet and never writes the
 * port fields, which only getTextOutput prints. The L-band name lookups pair parallel number and
 * name arrays by index.
 */
package com.nordania.anPackets;

public class ANPacket197 {

	/**
	 * Size used only when building in toANPacket; the constructor does not check it, and bytes
	 * after 37 are left as the new packet has them.
	 */
	public static final int LENGTH = 85;
	
	//Constellations
	public Boolean gpsL1caEnabled, gpsL1cEnabled, gpsL1pEnabled, gpsL2cEnabled, gpsL2pEnabled, gpsL2mEnabled, gpsL5Enabled,
	glonassG1caEnabled, glonassG1pEnabled, glonassL1ocEnabled, glonassL1scEnabled, glonassG2caEnabled, glonassG2pEnabled, glonassL2ocEnabled, glonassL2scEnabled, glonassL3ocEnabled, glonassL3scEnabled,
	beidouB1Enabled, beidouB2Enabled, beidouB3Enabled,
	galileoE1Enabled, galileoE5aEnabled, galileoE5bEnabled, galileoE5abEnabled, galileoE6Enabled,
    qzssL1caEnabled, qzssL1saifEnabled, qzssL1cEnabled, qzssL2cEnabled, qzssL5Enabled, qzssLexEnabled,
	sbasL1caEnabled; 
    /**
     * Raw 64-bit read of bytes 1-8, which overlaps the four flag bytes decoded above; toANPacket
     * does not write it back.
     */
    public long frequenciesCode;
    
    //Masks
	public float pdopMask, tdopMask;
	/**
	 * Read as unsigned bytes, so each holds 0-255.
	 */
	public int elevationMask, snrMask;
    public Boolean sbasCorrectionsEnabled;
	
    //L-Band Settings
	public int lbandMode;
	/**
	 * Unsigned 32-bit values are kept in long so that values above 2^31-1 stay positive.
	 */
	public long lbandFrequency, lbandBaud;
    public long primaryAntennaType, secondaryAntennaType;
    public int lbandSatelliteId;

    //ANPP Port Configuration Packet fields (the 002 device's 41-byte layout)
    public static final int PORT_CONFIGURATION_LENGTH = 41;
    /**
     * Port fields start at these defaults and change only when a 41-byte packet is parsed.
     */
    public Boolean deletePort = false;
    public Boolean dataSourceMask = false;
    public int portID = 0;
    public int outputType = 0;
    public int dataSource = 0;
    public int portType = 0;
    public Boolean enabled = false;
    public int portNumber = 0;
    public String serverAddress = "";
    /**
     * Parallel to lBandSatelliteNames, so index i of one array matches index i of the other, and
     * both must keep equal length; e.g. id 110 is at index 0 and gives "Auto", and id 3 at index 9
     * gives "IOR".
     */
    private int[] lBandSatelliteNumbers = {110, 20, 21, 22, 23, 27, 28, 30, 31, 3, 5, 8, 9, 10, 11, 12, 14, 24, 25, 26};
    private String[] lBandSatelliteNames = {"Auto", "RTXIO", "RTXAE", "RTXEN", "RTXNA", "RTXWN",
        "RTXAP", "RTXSA", "RTXCN", "IOR", "POR", "AORET", "ESAT", "AORE",
        "AORW", "ASAT", "AUSAT", "MSVCN", "MSVEN", "MSVWN"};
    /**
     * Parallel to lBandModeNames in the same way; e.g. mode 11 sits at index 8 and gives "Trimble
     * RTX".
     */
    private int[] lBandModeNumbers = {0, 2, 3, 4, 5, 8, 9, 10, 11, 13, 14, 15, 16};
    private String[] lBandModeNames = {"Disabled", "Omnistar Auto", "Omnistar HP", "Omnistar XP",
        "Omnistar VBS", "Omnistar G2", "Omnistar HP+G2", "Omnistar HP+XP",
        "Trimble RTX", "Omnistar L1 Only", "Omnistar G4 Only",
        "Omnistar G2+ Only", "Omnistar G4+ Only"};
    /**
     * Linear search over the id table; an id that is not listed, such as 0, returns an empty
     * string rather than null.
     */
    public String lbandSatelliteName() {
        for (int i = 0; i < lBandSatelliteNumbers.length; ++i) {
            if (lBandSatelliteNumbers[i] == lbandSatelliteId)
                return lBandSatelliteNames[i];
        }
        return "";
    }
    /**
     * Same lookup for the mode; an unlisted mode such as 1 or 6 returns an empty string.
     */
    public String lbandModeName() {
        for (int i = 0; i < lBandModeNumbers.length; ++i) {
            if (lBandModeNumbers[i] == lbandMode)
                return lBandModeNames[i];
        }
        return "";
    }
    
	/**
	 * The flag fields are Boolean wrappers that would otherwise be null. Setting them all false
	 * lets toANPacket unbox them without a NullPointerException; the masks and L-band values stay
	 * 0.
	 */
	public ANPacket197() {
		gpsL1caEnabled = false;
        gpsL1cEnabled = false;
        gpsL1pEnabled = false;
        gpsL2cEnabled = false;
        gpsL2pEnabled = false;
        gpsL2mEnabled = false;
        gpsL5Enabled = false;
        glonassG1caEnabled = false;
        glonassG1pEnabled = false;
        glonassL1ocEnabled = false;
        glonassL1scEnabled = false;
        glonassG2caEnabled = false;
        glonassG2pEnabled = false;
        glonassL2ocEnabled = false;
        glonassL2scEnabled = false;
        glonassL3ocEnabled = false;
        glonassL3scEnabled = false;
        beidouB1Enabled = false;
        beidouB2Enabled = false;
        beidouB3Enabled = false;
        galileoE1Enabled = false;
        galileoE5aEnabled = false;
        galileoE5bEnabled = false;
        galileoE5abEnabled = false;
        galileoE6Enabled = false;
        qzssL1caEnabled = false;
        qzssL1saifEnabled = false;
        qzssL1cEnabled = false;
        qzssL2cEnabled = false;
        qzssL5Enabled = false;
        qzssLexEnabled = false;
        sbasL1caEnabled = false;
        
        sbasCorrectionsEnabled = false;
	}
	
	public ANPacket197(ANPacket packet) {
		// A 41-byte packet is the 002 device's port configuration: 9 fixed bytes then a 32-byte
		// server address; the fields of the other layout are left unset.
		if (packet.length == PORT_CONFIGURATION_LENGTH) {
			// Byte 0 carries two flags: bit 0 for port deletion and bit 1 for whether dataSource
			// is read as a code or as a device number.
			deletePort = (packet.data[0] & 0x01) != 0;
			dataSourceMask = (packet.data[0] & 0x02) != 0;
			portID = packet.data[1] & 0xFF;
			outputType = packet.data[2] & 0xFF;
			// Two bytes at offsets 3-4 are read unsigned, so dataSource is 0-65535.
			dataSource = TypeConversion.bytesToUInt16(packet.data, 3);
			portType = packet.data[5] & 0xFF;
			// Any non-zero byte counts as enabled.
			enabled = (packet.data[6] & 0xFF) > 0;
			portNumber = TypeConversion.bytesToUInt16(packet.data, 7);
			// trim drops the NUL padding after a shorter address. The bytes decode with the
			// platform default charset.
			serverAddress = new String(packet.data, 9, 32).trim();
			return;
		}
		// Each flag is one bit, and the signals run from bit 0 of byte 1 up to bit 7 of byte 4.
		// The byte is promoted to int before masking, so a set top bit still yields 0x80 (128),
		// and the "> 0" test holds for it.
		gpsL1caEnabled = (packet.data[1] & 0x01) > 0;
        gpsL1cEnabled = (packet.data[1] & 0x02) > 0;
        gpsL1pEnabled = (packet.data[1] & 0x04) > 0;
        gpsL2cEnabled = (packet.data[1] & 0x08) > 0;
        gpsL2pEnabled = (packet.data[1] & 0x10) > 0;
        gpsL2mEnabled = (packet.data[1] & 0x20) > 0;
        gpsL5Enabled = (packet.data[1] & 0x40) > 0;
        glonassG1caEnabled = (packet.data[1] & 0x80) > 0;
        glonassG1pEnabled = (packet.data[2] & 0x01) > 0;
        glonassL1ocEnabled = (packet.data[2] & 0x02) > 0;
        glonassL1scEnabled = (packet.data[2] & 0x04) > 0;
        glonassG2caEnabled = (packet.data[2] & 0x08) > 0;
        glonassG2pEnabled = (packet.data[2] & 0x10) > 0;
        glonassL2ocEnabled = (packet.data[2] & 0x20) > 0;
        glonassL2scEnabled = (packet.data[2] & 0x40) > 0;
        glonassL3ocEnabled = (packet.data[2] & 0x80) > 0;
        glonassL3scEnabled = (packet.data[3] & 0x01) > 0;
        beidouB1Enabled = (packet.data[3] & 0x02) > 0;
        beidouB2Enabled = (packet.data[3] & 0x04) > 0;
        beidouB3Enabled = (packet.data[3] & 0x08) > 0;
        galileoE1Enabled = (packet.data[3] & 0x10) > 0;
        galileoE5aEnabled = (packet.data[3] & 0x20) > 0;
        galileoE5bEnabled = (packet.data[3] & 0x40) > 0;
        galileoE5abEnabled = (packet.data[3] & 0x80) > 0;
        galileoE6Enabled = (packet.data[4] & 0x01) > 0;
        qzssL1caEnabled = (packet.data[4] & 0x02) > 0;
        qzssL1saifEnabled = (packet.data[4] & 0x04) > 0;
        qzssL1cEnabled = (packet.data[4] & 0x08) > 0;
        qzssL2cEnabled = (packet.data[4] & 0x10) > 0;
        qzssL5Enabled = (packet.data[4] & 0x20) > 0;
        qzssLexEnabled = (packet.data[4] & 0x40) > 0;
        sbasL1caEnabled = (packet.data[4] & 0x80) > 0;
        frequenciesCode = TypeConversion.bytesToInt64(packet.data, 1);
        
		// Each float takes 4 bytes (9-12 and 13-16), so bytes 5-8 reach only frequenciesCode.
		pdopMask = TypeConversion.bytesToFloat(packet.data, 9);
        tdopMask = TypeConversion.bytesToFloat(packet.data, 13);
        elevationMask = packet.data[17] & 0xff;
        snrMask = packet.data[18] & 0xff;
        
        // Any non-zero value in byte 19 enables SBAS corrections.
        sbasCorrectionsEnabled = packet.data[19] != 0;
        
        lbandMode = packet.data[20] & 0xff;
        // Four unsigned 32-bit fields sit back to back at 21, 25, 29 and 33, ending at byte 36
        // just before the satellite id.
        lbandFrequency = TypeConversion.bytesToUInt32(packet.data, 21);
        lbandBaud = TypeConversion.bytesToUInt32(packet.data, 25);
        primaryAntennaType = TypeConversion.bytesToUInt32(packet.data, 29);
        secondaryAntennaType = TypeConversion.bytesToUInt32(packet.data, 33);
        lbandSatelliteId = packet.data[37] & 0xff;
	}
	
	/**
	 * Serializes the signal and mask layout whatever layout the object was built from. Every
	 * Boolean flag must be non-null here, because each ternary unboxes it. Bit positions and
	 * offsets mirror the parsing constructor, so a decoded packet re-encodes to the same bytes 1-4
	 * and 9-37.
	 */
	public ANPacket toANPacket() {
		ANPacket packet = new ANPacket(LENGTH, 197);
		// The constructor never reads byte 0, so this value is written only on the way out.
		packet.data[0] = 1;
	    // Each flag ORs its bit into the byte, so all eight flags of one byte combine; e.g.
	    // gpsL1ca plus gpsL5 give 0x41.
	    packet.data[1] |= gpsL1caEnabled ? 0x01 : 0;
	    packet.data[1] |= gpsL1cEnabled ? 0x02 : 0;
	    packet.data[1] |= gpsL1pEnabled ? 0x04 : 0;
	    packet.data[1] |= gpsL2cEnabled ? 0x08 : 0;
	    packet.data[1] |= gpsL2pEnabled ? 0x10 : 0;
	    packet.data[1] |= gpsL2mEnabled ? 0x20 : 0;
	    packet.data[1] |= gpsL5Enabled ? 0x40 : 0;
	    packet.data[1] |= glonassG1caEnabled ? 0x80 : 0;
	    packet.data[2] |= glonassG1pEnabled ? 0x01 : 0;
	    packet.data[2] |= glonassL1ocEnabled ? 0x02 : 0;
	    packet.data[2] |= glonassL1scEnabled ? 0x04 : 0;
	    packet.data[2] |= glonassG2caEnabled ? 0x08 : 0;
	    packet.data[2] |= glonassG2pEnabled ? 0x10 : 0;
	    packet.data[2] |= glonassL2ocEnabled ? 0x20 : 0;
	    packet.data[2] |= glonassL2scEnabled ? 0x40 : 0;
	    packet.data[2] |= glonassL3ocEnabled ? 0x80 : 0;
	    packet.data[3] |= glonassL3scEnabled ? 0x01 : 0;
	    packet.data[3] |= beidouB1Enabled ? 0x02 : 0;
	    packet.data[3] |= beidouB2Enabled ? 0x04 : 0;
	    packet.data[3] |= beidouB3Enabled ? 0x08 : 0;
	    packet.data[3] |= galileoE1Enabled ? 0x10 : 0;
	    packet.data[3] |= galileoE5aEnabled ? 0x20 : 0;
	    packet.data[3] |= galileoE5bEnabled ? 0x40 : 0;
	    packet.data[3] |= galileoE5abEnabled ? 0x80 : 0;
	    packet.data[4] |= galileoE6Enabled ? 0x01 : 0;
	    packet.data[4] |= qzssL1caEnabled ? 0x02 : 0;
	    packet.data[4] |= qzssL1saifEnabled ? 0x04 : 0;
	    packet.data[4] |= qzssL1cEnabled ? 0x08 : 0;
	    packet.data[4] |= qzssL2cEnabled ? 0x10 : 0;
	    packet.data[4] |= qzssL5Enabled ? 0x20 : 0;
	    packet.data[4] |= qzssLexEnabled ? 0x40 : 0;
	    packet.data[4] |= sbasL1caEnabled ? 0x80 : 0;
        
        TypeConversion.floatToBytes(packet.data, 9, pdopMask);
        TypeConversion.floatToBytes(packet.data, 13, tdopMask);

        // The casts keep the low 8 bits; 200 is stored as byte -56 and read back as 200 through "&
        // 0xff".
        packet.data[17] = (byte)elevationMask;
        packet.data[18] = (byte)snrMask;

        packet.data[19] = (byte)(sbasCorrectionsEnabled ? 1 : 0);
        
        packet.data[20] = (byte)lbandMode;
        // Casting to int keeps the low 32 bits, so a value such as 4,000,000,000 becomes a
        // negative int with the same four bytes, and bytesToUInt32 restores it.
        TypeConversion.int32ToBytes(packet.data, 21, (int)lbandFrequency);
        TypeConversion.int32ToBytes(packet.data, 25, (int)lbandBaud);
        TypeConversion.int32ToBytes(packet.data, 29, (int)primaryAntennaType);
        TypeConversion.int32ToBytes(packet.data, 33, (int)secondaryAntennaType);
        packet.data[37] = (byte)lbandSatelliteId;
        
		return packet;
	}

    /**
     * Codes accepted by getOutputType.
     */
    public final static int ANPP = 0;
    public final static int NMEA = 1;

    public String getOutputType(int index)
    {
    	// Any other code yields "Error!".
    	switch(index)
    	{
    		case ANPP:
    			return "ANPP";

    		case NMEA:
    			return "NMEA";
    	}

    	return "Error!";
    }

    /**
     * Codes that getDataSource names when dataSourceMask is set.
     */
    public final static int INVALID = 0;
    public final static int ALL_DEVICES = 1;
    public final static int THIS_DEVICE = 2;

    /**
     * Codes accepted by getPortType; any other code yields "Error!".
     */
    public final static int TCP_SERVER = 0;
    public final static int TCP_CLIENT = 1;

    public String getPortType(int index)
    {
    	switch(index)
    	{
    		case TCP_SERVER:
    			return "TCP Server";

    		case TCP_CLIENT:
    			return "TCP Client";
    	}

    	return "Error!";
    }

    /**
     * Codes above 2 fall through to a numbered label; e.g. 7 gives "Device 7".
     */
    public String getDataSource(int index)
    {
    	switch(index)
    	{
	    	case INVALID:
				return "Invalid Device";

			case ALL_DEVICES:
				return "All Devices";

			case THIS_DEVICE:
				return "This Device";
    	}
    	return "Device " + index;
    }

    /**
     * Text of the 002 device's port configuration.
     */
    public String getTextOutput() {
    	// Builds the report by string concatenation with CRLF line endings, bracketed by identical
    	// header and footer lines.
    	String ret = "";

    	ret = ret + "--------------------------------- PORT CONFIGURATION --------------------------\r\n";
    	// Port ID 255 prints as "ANPP Logging" instead of a number.
    	ret = ret + "Port ID = " + ((portID == 255) ? "ANPP Logging" : portID) + "\r\n";
    	ret = ret + "Output Type = " + getOutputType(outputType) + "\r\n";
    	// With the mask flag clear, the raw number is always printed as a device, so 1 gives
    	// "Device 1"; with it set, 1 gives "All Devices".
    	if(!dataSourceMask){
    		ret = ret + "Data Source = " + "Device " + dataSource + "\r\n";
    	}else{
    		ret = ret + "Data Source = " + getDataSource(dataSource) + "\r\n";
    	}
    	ret = ret + "Port Type = " + getPortType(portType) + "\r\n";
    	ret = ret + "Enabled = " + (enabled?"true":"false") + "\r\n";
    	ret = ret + "Port Number = " + portNumber + "\r\n";
    	ret = ret + "Server Address = " + serverAddress + "\r\n";
    	ret = ret + "--------------------------------- PORT CONFIGURATION --------------------------\r\n\r\n";

    	return ret;
    }
}
