/*
 * Decodes one device-configuration packet into public fields and renders them as a labelled text
 * block. The byte constructor reads a fixed header, then picks a per-device-type byte layout
 * through a switch on deviceType. For each optional value it reads, it sets a paired has_ flag.
 * getTextOutput later prints only the flagged values, using the lookup helpers to turn numeric
 * codes into labels. The no-op int constructor gives an empty object in which every has_ flag is
 * false.
 */
package com.nordania.anPackets;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * One instance holds a single device entry. Its values are plain public fields, so callers read
 * them directly after construction and should check the matching has_ flag first.
 */
public class ANPacket196
{
	/**
	 * Builds an empty entry with all has_ flags false and a three-element zero serial array, so
	 * serialNumberString would print twenty-four zeros.
	 */
	public ANPacket196(int settings_in)
	{
		serialNumber = new long[3];
	}

	/**
	 * Device type codes compared against deviceType, both in the decoding switch and in
	 * getDeviceType; several codes share a branch when their layouts match.
	 */
	public static final int NO_DEVICE = 0;
	public static final int ADVANCED_NAVIGATION_SUBSONUS = 1;
	public static final int ADVANCED_NAVIGATION_TAG = 2;
	public static final int ADVANCED_NAVIGATION_GNSS_COMPASS = 3;
	public static final int ADVANCED_NAVIGATION_INS = 4;
	public static final int FIXED_TONE_PINGER_GENERIC = 5;
	public static final int FIXED_TONE_TRANSPONDER_GENERIC = 6;
	public static final int FIXED_TONE_TRANSPONDER_BENTHOWAVE = 7;
	public static final int WAYPOINT = 8;
	public static final int FIXED_TONE_PINGER_EMERGENCY = 9;
	public static final int HEMISPHERE_GNSS_COMPASS = 10;
	public static final int WB2_TRANSPONDER = 11;
	public static final int GENERIC_NMEA_GNSS_COMPASS = 12;
	public static final int MICRON_TRANSPONDER = 13;
	public static final int ADVANCED_NAVIGATION_SPATIAL = 14;
	public static final int ADVANCED_NAVIGATION_FOG = 15;
	public static final int ADVANCED_NAVIGATION_DUAL = 16;
	public static final int ADVANCED_NAVIGATION_FOG_DUAL = 17;
	public static final int GENERIC_NMEA_DEPTH_SENSOR = 18;
    public static final int GENERIC_ANPP = 19;

	/**
	 * Device key codes recognised by getDeviceKey; any other key value is printed as its bare
	 * number.
	 */
	public static final int NEW_DEVICE = 0;
	public static final int THIS_DEVICE = 1;
	public static final int DEVICE_ADDRESS = 2;

	/**
	 * Header fields that every packet fills, whatever its device type.
	 */
	public int deviceType = 0;
	public int deviceKey = 0;
	public int deviceAddress = 0;

	public String displayName = "";
	public int activeFlag = 0;
	/**
	 * Each optional value has a has_ flag that starts false and is set only by the switch branch
	 * that reads that value.
	 */
	public Boolean has_port = false;
	public int port = 0;
	public static final int HOSTNAME_SIZE = 32;
	public Boolean has_hostname = false;
	public String hostname = "";
	public Boolean has_tracked = false;
	public int tracked = 0;
	public Boolean has_externalINS = false;
	public int externalINS = 0;
	public Boolean has_enabled = false;
	public int enabled = 0;
	public Boolean has_operationMode = false;
	public long operationMode = 0;
	public Boolean has_serialNumber = false;
	/**
	 * Three 32-bit words. The byte constructor assigns this array only in branches that decode a
	 * serial number, so for other types it stays null; call serialNumberString only when
	 * has_serialNumber is true.
	 */
	public long[] serialNumber;
	public Boolean has_offset = false;
	public float offsetX = 0.0f;
	public float offsetY = 0.0f;
	public float offsetZ = 0.0f;
	public Boolean has_alignment = false;
	public float alignmentX = 0.0f;
	public float alignmentY = 0.0f;
	public float alignmentZ = 0.0f;
	public Boolean has_position = false;
	/**
	 * Latitude and longitude are printed after multiplying by 180/π, so they are held in radians;
	 * height is printed in meters.
	 */
	public double latitude = 0.0;
	public double longitude = 0.0;
	public double height = 0.0;
	public float transmitFrequency = 0.0f;
	public Boolean has_transmitFrequency = false;
	public float transmitDuration = 0.0f;
	public Boolean has_transmitDuration = false;
	public float acousticEchoTime = 0.0f;
	public Boolean has_acousticEchoTime = false;
	public float interrogationFrequency = 0.0f;
	public Boolean has_interrogationFrequency = false;
	public float interrogationDuration = 0.0f;
	public Boolean has_interrogationDuration = false;
	public float interrogationPeriod = 0.0f;
	public Boolean has_interrogationPeriod = false;
	public int interrogationCode = 0;
	public Boolean has_interrogationCode = false;
	public int replyCode = 0;
	public Boolean has_replyCode = false;
	public float replyDelay = 0.0f;
	public Boolean has_replyDelay = false;
	public Boolean oneWayDelay = false;
	public Boolean has_oneWayDelay = false;
	public int wakeEnable = 0;
	public Boolean has_wakeEnable = false;

	// constructor from bytes
	public ANPacket196(ANPacket packet)
	{
		// A packet whose data array is shorter than its type's layout throws an index exception,
		// which is caught below; fields decoded before the failing read keep their values.
		try
		{
			// The header packs three two-byte fields back to back at offsets 0, 2 and 4, so the
			// display name starts at byte 6.
			deviceType = TypeConversion.bytesToUInt16(packet.data, 0);
			deviceKey = TypeConversion.bytesToUInt16(packet.data, 2);
			deviceAddress = TypeConversion.bytesToUInt16(packet.data, 4);

			// The display name is a 16-byte field, bytes 6 to 21. trim removes code points at or
			// below space, which includes the NUL padding of shorter names.
			byte[] t = new byte[16];
			System.arraycopy(packet.data, 6, t, 0, 16);
			displayName = (new String(t)).trim();
			// Masking with 0xff turns the signed Java byte into 0 to 255, so a stored 0x80 reads
			// as 128 rather than -128.
			activeFlag = packet.data[22] & 0xff;

			// Scratch buffer shared by every branch that reads the 32-byte hostname at offsets 25
			// to 56.
			byte[] hn = new byte[32];

			// All type-specific data begins at byte 23, straight after the active flag. A type
			// code with no case leaves only the header fields set.
			switch (deviceType)
			{
				case NO_DEVICE: break;
				// Subsonus layout: port at 23 (2 bytes), hostname 25–56, tracked byte 57,
				// operation mode 58–61, then three serial words at 62, 66 and 70, which end at
				// byte 73.
				case ADVANCED_NAVIGATION_SUBSONUS:
					port = TypeConversion.bytesToUInt16(packet.data, 23);
					has_port = true;
					System.arraycopy(packet.data, 25, hn, 0, 32);
					hostname = (new String(hn)).trim();
					has_hostname = true;
					tracked = packet.data[57] & 0xff;
					has_tracked = true;
					operationMode = TypeConversion.bytesToInt32(packet.data, 58);
					has_operationMode = true;
					// A fresh array is allocated here, so a decoded object never shares serial
					// storage with another.
					serialNumber = new long[3];
					serialNumber[0] = TypeConversion.bytesToUInt32(packet.data, 62);
					serialNumber[1] = TypeConversion.bytesToUInt32(packet.data, 66);
					serialNumber[2] = TypeConversion.bytesToUInt32(packet.data, 70);
					has_serialNumber = true;

					// optional data
					if (packet.length > 74)
					{
						interrogationPeriod = TypeConversion.bytesToFloat(packet.data, 74);
						has_interrogationPeriod = true;
					}
					break;
				// Tag layout has no port or hostname: tracked at 23, serial words at 24, 28 and
				// 32, interrogation period at 36.
				case ADVANCED_NAVIGATION_TAG:
					tracked = packet.data[23] & 0xff;
					has_tracked = true;
					serialNumber = new long[3];
					serialNumber[0] = TypeConversion.bytesToUInt32(packet.data, 24);
					serialNumber[1] = TypeConversion.bytesToUInt32(packet.data, 28);
					serialNumber[2] = TypeConversion.bytesToUInt32(packet.data, 32);
					has_serialNumber = true;
					interrogationPeriod = TypeConversion.bytesToFloat(packet.data, 36);
					has_interrogationPeriod = true;
					break;
				// GNSS compass layout: port, hostname, serial words at 57, 61 and 65, enabled byte
				// 69, then offsets X/Y/Z as floats at 70, 74 and 78.
				case ADVANCED_NAVIGATION_GNSS_COMPASS:
					port = TypeConversion.bytesToUInt16(packet.data, 23);
					has_port = true;
					System.arraycopy(packet.data, 25, hn, 0, 32);
					hostname = (new String(hn)).trim();
					has_hostname = true;
					serialNumber = new long[3];
					serialNumber[0] = TypeConversion.bytesToUInt32(packet.data, 57);
					serialNumber[1] = TypeConversion.bytesToUInt32(packet.data, 61);
					serialNumber[2] = TypeConversion.bytesToUInt32(packet.data, 65);
					has_serialNumber = true;
					enabled = packet.data[69] & 0xff;
					has_enabled = true;
					offsetX = TypeConversion.bytesToFloat(packet.data, 70);
					offsetY = TypeConversion.bytesToFloat(packet.data, 74);
					offsetZ = TypeConversion.bytesToFloat(packet.data, 78);
					has_offset = true;
					break;
				// Like the compass layout, except an external-INS byte at 69 shifts the enabled
				// flag to 70 and the offsets to 71, 75 and 79.
				case ADVANCED_NAVIGATION_INS:
				case ADVANCED_NAVIGATION_DUAL:
				case ADVANCED_NAVIGATION_FOG_DUAL:
					port = TypeConversion.bytesToUInt16(packet.data, 23);
					has_port = true;
					System.arraycopy(packet.data, 25, hn, 0, 32);
					hostname = (new String(hn)).trim();
					has_hostname = true;
					serialNumber = new long[3];
					serialNumber[0] = TypeConversion.bytesToUInt32(packet.data, 57);
					serialNumber[1] = TypeConversion.bytesToUInt32(packet.data, 61);
					serialNumber[2] = TypeConversion.bytesToUInt32(packet.data, 65);
					has_serialNumber = true;
					externalINS = packet.data[69] & 0xff;
					has_externalINS = true;
					enabled = packet.data[70] & 0xff;
					has_enabled = true;
					offsetX = TypeConversion.bytesToFloat(packet.data, 71);
					offsetY = TypeConversion.bytesToFloat(packet.data, 75);
					offsetZ = TypeConversion.bytesToFloat(packet.data, 79);
					has_offset = true;
					break;
				// Pinger layout: tracked at 23, then transmit frequency and duration as floats at
				// 24 and 28.
				case FIXED_TONE_PINGER_GENERIC:
					tracked = packet.data[23] & 0xff;
					has_tracked = true;
					transmitFrequency = TypeConversion.bytesToFloat(packet.data, 24);
					has_transmitFrequency = true;
					transmitDuration = TypeConversion.bytesToFloat(packet.data, 28);
					has_transmitDuration = true;

					// optional data
					if (packet.length > 32)
					{
						acousticEchoTime = TypeConversion.bytesToFloat(packet.data, 32);
						has_acousticEchoTime = true;
					}
					break;
				// Generic transponder layout: tracked at 23, then six consecutive floats from 24
				// to 47 in the order period, duration, interrogation frequency, transmit
				// frequency, transmit duration and reply delay.
				case FIXED_TONE_TRANSPONDER_GENERIC:
					tracked = packet.data[23] & 0xff;
					has_tracked = true;
					interrogationPeriod = TypeConversion.bytesToFloat(packet.data, 24);
					has_interrogationPeriod = true;
					interrogationDuration = TypeConversion.bytesToFloat(packet.data, 28);
					has_interrogationDuration = true;
					interrogationFrequency = TypeConversion.bytesToFloat(packet.data, 32);
					has_interrogationFrequency = true;
					transmitFrequency = TypeConversion.bytesToFloat(packet.data, 36);
					has_transmitFrequency = true;
					transmitDuration = TypeConversion.bytesToFloat(packet.data, 40);
					has_transmitDuration = true;
					replyDelay = TypeConversion.bytesToFloat(packet.data, 44);
					has_replyDelay = true;
					break;
				// Same six floats as the generic transponder, plus a one-way-delay byte at 48.
				case FIXED_TONE_TRANSPONDER_BENTHOWAVE:
					tracked = packet.data[23] & 0xff;
					has_tracked = true;
					interrogationPeriod = TypeConversion.bytesToFloat(packet.data, 24);
					has_interrogationPeriod = true;
					interrogationDuration = TypeConversion.bytesToFloat(packet.data, 28);
					has_interrogationDuration = true;
					interrogationFrequency = TypeConversion.bytesToFloat(packet.data, 32);
					has_interrogationFrequency = true;
					transmitFrequency = TypeConversion.bytesToFloat(packet.data, 36);
					has_transmitFrequency = true;
					transmitDuration = TypeConversion.bytesToFloat(packet.data, 40);
					has_transmitDuration = true;
					replyDelay = TypeConversion.bytesToFloat(packet.data, 44);
					has_replyDelay = true;
					// Any nonzero byte counts as true; 0x01 and 0xFF both give true.
					oneWayDelay = (packet.data[48] & 0xff) > 0;
					has_oneWayDelay = true;
					break;
				// Waypoint layout: three 8-byte doubles at 23, 31 and 39, ending at byte 46; it
				// has no tracked flag.
				case WAYPOINT:
					latitude = TypeConversion.bytesToDouble(packet.data, 23);
					longitude = TypeConversion.bytesToDouble(packet.data, 31);
					height = TypeConversion.bytesToDouble(packet.data, 39);
					has_position = true;
					break;
				// Emergency pinger carries only the tracked byte after the header.
				case FIXED_TONE_PINGER_EMERGENCY:
					tracked = packet.data[23] & 0xff;
					has_tracked = true;
					break;
				// These compass types have no serial number, so enabled sits at 57, straight after
				// the hostname, with offsets at 58, 62 and 66.
				case HEMISPHERE_GNSS_COMPASS:
				case GENERIC_NMEA_GNSS_COMPASS:
					port = TypeConversion.bytesToUInt16(packet.data, 23);
					has_port = true;
					System.arraycopy(packet.data, 25, hn, 0, 32);
					hostname = (new String(hn)).trim();
					has_hostname = true;
					enabled = packet.data[57] & 0xff;
					has_enabled = true;
					offsetX = TypeConversion.bytesToFloat(packet.data, 58);
					offsetY = TypeConversion.bytesToFloat(packet.data, 62);
					offsetZ = TypeConversion.bytesToFloat(packet.data, 66);
					has_offset = true;
					break;
                // WB2 layout: tracked 23, wake-enable 24, reply code 25–26, interrogation code
                // 27–28, then period and reply delay as floats at 29 and 33.
                case WB2_TRANSPONDER:
                    tracked = packet.data[23] & 0xff;
                    has_tracked = true;
                    wakeEnable = packet.data[24] & 0xff;
                    has_wakeEnable = true;
                    replyCode = TypeConversion.bytesToUInt16(packet.data, 25);
                    has_replyCode = true;
                    interrogationCode = TypeConversion.bytesToUInt16(packet.data, 27);
                    has_interrogationCode = true;
                    interrogationPeriod = TypeConversion.bytesToFloat(packet.data, 29);
                    has_interrogationPeriod = true;
                    replyDelay = TypeConversion.bytesToFloat(packet.data, 33);
                    has_replyDelay = true;
                    break;
				// Micron layout: tracked at 23, a two-byte interrogation code at 24, and the
				// period float at 26.
				case MICRON_TRANSPONDER:
					tracked = packet.data[23] & 0xff;
					has_tracked = true;
					interrogationCode = TypeConversion.bytesToUInt16(packet.data, 24);
					has_interrogationCode = true;
					interrogationPeriod = TypeConversion.bytesToFloat(packet.data, 26);
					has_interrogationPeriod = true;
					break;
				// Spatial and FOG share the INS layout up to the external-INS byte at 69 but carry
				// no enabled byte, so their offsets start at 70, not 71.
				case ADVANCED_NAVIGATION_SPATIAL:
				case ADVANCED_NAVIGATION_FOG:
					port = TypeConversion.bytesToUInt16(packet.data, 23);
					has_port = true;
					System.arraycopy(packet.data, 25, hn, 0, 32);
					hostname = (new String(hn)).trim();
					has_hostname = true;
					serialNumber = new long[3];
					serialNumber[0] = TypeConversion.bytesToUInt32(packet.data, 57);
					serialNumber[1] = TypeConversion.bytesToUInt32(packet.data, 61);
					serialNumber[2] = TypeConversion.bytesToUInt32(packet.data, 65);
					has_serialNumber = true;
					externalINS = packet.data[69] & 0xff;;
					has_externalINS = true;
					offsetX = TypeConversion.bytesToFloat(packet.data, 70);
					offsetY = TypeConversion.bytesToFloat(packet.data, 74);
					offsetZ = TypeConversion.bytesToFloat(packet.data, 78);
					has_offset = true;
					break;
				// Depth sensor layout has no serial number or enabled byte: offsets start at 57,
				// right after the hostname.
				case GENERIC_NMEA_DEPTH_SENSOR:
					port = TypeConversion.bytesToUInt16(packet.data, 23);
					has_port = true;
					System.arraycopy(packet.data, 25, hn, 0, 32);
					hostname = (new String(hn)).trim();
					has_hostname = true;
					offsetX = TypeConversion.bytesToFloat(packet.data, 57);
					offsetY = TypeConversion.bytesToFloat(packet.data, 61);
					offsetZ = TypeConversion.bytesToFloat(packet.data, 65);
					has_offset = true;
					break;
				// Same as the NMEA compass layout, plus alignment X/Y/Z floats at 70, 74 and 78,
				// which getTextOutput treats as radians.
				case GENERIC_ANPP:
					port = TypeConversion.bytesToUInt16(packet.data, 23);
					has_port = true;
					System.arraycopy(packet.data, 25, hn, 0, 32);
					hostname = (new String(hn)).trim();
					has_hostname = true;
					enabled = packet.data[57] & 0xff;
					has_enabled = true;
					offsetX = TypeConversion.bytesToFloat(packet.data, 58);
					offsetY = TypeConversion.bytesToFloat(packet.data, 62);
					offsetZ = TypeConversion.bytesToFloat(packet.data, 66);
					has_offset = true;
					alignmentX = TypeConversion.bytesToFloat(packet.data, 70);
					alignmentY = TypeConversion.bytesToFloat(packet.data, 74);
					alignmentZ = TypeConversion.bytesToFloat(packet.data, 78);
					has_alignment = true;
					break;
            }
		}
		catch(Exception exception)
		{
			// The exception is only printed to standard error and the constructor still returns,
			// so callers get a partly filled object whose has_ flags mark what was read.
			System.err.println(exception.toString());
		}
	}

	/**
	 * Maps a device type code to its label; any value outside 0 to 19 gives "Error!".
	 */
	public String getDeviceType(int index)
	{
		switch (index)
		{
			case NO_DEVICE: return "No Device";
			case ADVANCED_NAVIGATION_SUBSONUS: return "Advanced Navigation Subsonus";
			case ADVANCED_NAVIGATION_TAG: return "Advanced Navigation Tag";
			case ADVANCED_NAVIGATION_GNSS_COMPASS: return "Advanced Navigation GNSS Compass";
			case ADVANCED_NAVIGATION_INS: return "Advanced Navigation INS";
			case FIXED_TONE_PINGER_GENERIC: return "Fixed Tone Pinger Generic";
			case FIXED_TONE_TRANSPONDER_GENERIC: return "Fixed Tone Transponder Generic";
			case FIXED_TONE_TRANSPONDER_BENTHOWAVE: return "Fixed Tone Transponder Benthowave";
			case WAYPOINT: return "Waypoint";
			case FIXED_TONE_PINGER_EMERGENCY: return "Fixed Tone Pinger Emergency";
			case HEMISPHERE_GNSS_COMPASS: return "Hemisphere GNSS Compass";
			case GENERIC_NMEA_GNSS_COMPASS: return "Generic NMEA GNSS Compass";
			case WB2_TRANSPONDER: return "WB2 Transponder";
			case MICRON_TRANSPONDER: return "Micron Transponder";
			case ADVANCED_NAVIGATION_SPATIAL: return "Advanced Navigation Spatial";
			case ADVANCED_NAVIGATION_FOG: return "Advanced Navigation FOG";
			case ADVANCED_NAVIGATION_DUAL: return "Advanced Navigation Dual";
			case ADVANCED_NAVIGATION_FOG_DUAL: return "Advanced Navigation FOG Dual";
            case GENERIC_NMEA_DEPTH_SENSOR: return "Generic NMEA Depth Sensor";
            case GENERIC_ANPP: return "Generic ANPP";
            default: return "Error!";
		}
	}

	/**
	 * Known keys get a label with the number in brackets, so 1 gives "This Device (1)"; other
	 * keys, such as 7, give just "7".
	 */
	public String getDeviceKey(int index)
	{
		switch (index)
		{
			case NEW_DEVICE: return "New Device (" + index + ")";
			case THIS_DEVICE: return "This Device (" + index + ")";
			case DEVICE_ADDRESS: return "Device By Address (" + index + ")";
			default: return "" + (index);
		}
	}

	/**
	 * The switch uses the value cast to int, while the brackets show the full long. For example, 1
	 * gives "Subsea (1)" and 2 gives just "2".
	 */
	public String getOperationMode(long index)
	{
        int st = (int) index;
		switch (st)
		{
			case 0: return "Surface (" + index + ")";
			case 1: return "Subsea (" + index + ")";
			default: return "" + (index);
		}
	}

	/**
	 * Each word prints as eight uppercase hex digits, zero-padded, so words 0x1A, 0 and 0xFF give
	 * "0000001A0000000000000FF". The ENGLISH locale keeps the output independent of the default
	 * locale.
	 */
	public String serialNumberString()
	{
		return String.format(Locale.ENGLISH, "%08X%08X%08X", serialNumber[0], serialNumber[1], serialNumber[2]);
	}

	/**
	 * Builds a CRLF-terminated report between two banner lines. Header fields always appear; each
	 * optional line appears only when its has_ flag is set by the byte constructor.
	 */
	public String getTextOutput()
	{
		// Latitude and longitude get up to 12 fraction digits and other measurements up to 4. Both
		// formatters use the default locale, so separators and grouping follow it.
		DecimalFormat dp = new DecimalFormat();
		dp.setMaximumFractionDigits(12);

		DecimalFormat sp = new DecimalFormat();
		sp.setMaximumFractionDigits(4);

		String ret = "";
		ret += "--------------------------------- DEVICE CONFIGURATION ------------------------\r\n";

		ret += "Device Type = " + getDeviceType(deviceType) + "\r\n";
		ret += "Device Key = " + getDeviceKey(deviceKey) + "\r\n";
		ret += "Device Address = " + deviceAddress + "\r\n";
		ret += "Display Name = " + displayName + "\r\n";
		// Flag bytes print as true for any value above zero, since the masked bytes are never
		// negative.
		ret += "Active = " + (activeFlag > 0 ? "true" : "false") + "\r\n";
		if (has_port) ret += "Port = " + port + "\r\n";
		if (has_hostname) ret += "Hostname/Address = " + hostname + "\r\n";
		if (has_tracked) ret += "Tracked = " + (tracked > 0 ? "true" : "false") + "\r\n";
		if (has_externalINS) ret += "External INS = " + (externalINS > 0 ? "true" : "false") + "\r\n";
		if (has_enabled) ret += "Enabled = " + (enabled > 0 ? "true" : "false") + "\r\n";
		if (has_operationMode) ret += "Operation Mode = " + (getOperationMode(operationMode)) + "\r\n";
		if (has_serialNumber) ret += "Serial Number = " + (serialNumberString()) + "\r\n";
		if (has_offset) ret += "Offset X = " + (sp.format(offsetX)) + " meters\r\n";
		if (has_offset) ret += "Offset Y = " + (sp.format(offsetY)) + " meters\r\n";
		if (has_offset) ret += "Offset Z = " + (sp.format(offsetZ)) + " meters\r\n";
		// Radians become degrees; an alignment of 1.5707963 prints as "90" with four-digit
		// rounding.
		if (has_alignment) ret += "Alignment X = " + (sp.format(alignmentX * 180.0 / Math.PI)) + " degrees\r\n";
		if (has_alignment) ret += "Alignment Y = " + (sp.format(alignmentY * 180.0 / Math.PI)) + " degrees\r\n";
		if (has_alignment) ret += "Alignment Z = " + (sp.format(alignmentZ * 180.0 / Math.PI)) + " degrees\r\n";
		if (has_position) ret += "Latitude = " + (dp.format(latitude * 180.0 / Math.PI)) + " degrees\r\n";
		if (has_position) ret += "Longitude = " + (dp.format(longitude * 180.0 / Math.PI)) + " degrees\r\n";
		if (has_position) ret += "Height = " + (sp.format(height)) + " meters\r\n";
		if (has_transmitFrequency) ret += "Transmit Frequency = " + (sp.format(transmitFrequency)) + " Hz\r\n";
		if (has_transmitDuration) ret += "Transmit Duration = " + (sp.format(transmitDuration)) + " Seconds\r\n";
		if (has_acousticEchoTime) ret += "Acoustic Echo Time = " + (sp.format(acousticEchoTime)) + " Seconds\r\n";
		if (has_interrogationFrequency) ret += "Interrogation Frequency = " + (sp.format(interrogationFrequency)) + " Hz\r\n";
		if (has_interrogationDuration) ret += "Interrogation Duration = " + (sp.format(interrogationDuration)) + " Seconds\r\n";
		// A period of zero or less prints "Fastest" in place of a number of seconds.
		if (has_interrogationPeriod) ret += "Interrogation Period = " + (interrogationPeriod > 0 ? (sp.format(interrogationPeriod) + " Seconds") : "Fastest") + "\r\n";
        if (has_interrogationCode) ret += "Interrogation Code = " + interrogationCode + "\r\n";
        if (has_replyCode) ret += "Reply Code = " + replyCode + "\r\n";
		// The reply delay skips the formatter and uses Java's float-to-string form, so 0.5f prints
		// "0.5".
		if (has_replyDelay) ret += "Reply Delay = " + (replyDelay) + " Seconds\r\n";
		if (has_oneWayDelay) ret += "One Way Delay = " + (oneWayDelay ? "true" : "false") + "\r\n";
		if (has_wakeEnable) ret += "Wake Enable = " + (wakeEnable > 0 ? "true" : "false") + "\r\n";

		// The closing banner is followed by an extra blank line, which separates consecutive
		// reports when several are joined.
		ret += "--------------------------------- DEVICE CONFIGURATION ------------------------\r\n\r\n";

		return ret;
	}
}
