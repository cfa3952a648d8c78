/*
 * Converts packet 69, a receiver and licence description, between the binary ANPacket payload and
 * public fields, and turns the decoded codes into readable text. The ANPacket constructor picks a
 * byte layout from the payload length. Lengths 42 and 48 share a short layout with a 10-byte
 * serial and no hardware version. Length 68 uses a long layout with a 24-byte serial. toANPacket
 * writes only the long layout. The description methods read the fields, and getLicense also parses
 * the softwareLicense hex string, so that field must be set before it is called.
 */
package com.nordania.anPackets;

import java.nio.charset.StandardCharsets;
import java.util.Date;

public class ANPacket69 {

	/**
	 * Manufacturer codes stored in payload byte 0; they decide which list of model codes below
	 * applies to gnssReceiverModel.
	 */
	public static final int GNSS_MANUFACTURER_UNKNOWN = 0;
	public static final int GNSS_MANUFACTURER_TRIMBLE = 1;
	public static final int GNSS_MANUFACTURER_UBLOX = 2;
	public static final int GNSS_MANUFACTURER_ADNAV = 3;

	public static final int GNSS_RECEIVER_MODEL_UNKNOWN = 0;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD920 = 1;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD930 = 2;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD982 = 3;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_MBONE = 4;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO = 5;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD940 = 6;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD992 = 7;

	/**
	 * These model codes reuse the values 1 to 4 from the list above, so a model number only has
	 * meaning together with gnssManufacturerID, as receiverModelDescription checks.
	 */
	public static final int GNSS_RECEIVER_MODEL_UBLOX_M8 = 1;
	public static final int GNSS_RECEIVER_MODEL_UBLOX_M8T = 2;
	public static final int GNSS_RECEIVER_MODEL_UBLOX_M8P = 3;
	public static final int GNSS_RECEIVER_MODEL_UBLOX_F9P = 4;

	public static final int GNSS_RECEIVER_MODEL_ADNAV_ARIES = 1;
	public static final int GNSS_RECEIVER_MODEL_ADNAV_ARIES_GC2 = 2;

	/**
	 * Codes read from the engine-mode byte and named by omnistarEngineModeDescription, which
	 * prints any other value together with its number.
	 */
	public static final int OMNISTAR_ENGINE_MODE_INACTIVE = 0;
	public static final int OMNISTAR_ENGINE_MODE_HP = 1;
	public static final int OMNISTAR_ENGINE_MODE_XP = 2;
	public static final int OMNISTAR_ENGINE_MODE_G2 = 3;
	public static final int OMNISTAR_ENGINE_MODE_HP_G2 = 4;
	public static final int OMNISTAR_ENGINE_MODE_HP_XP = 5;

	/**
	 * Codes read from the last payload byte used by either layout and named by
	 * rtkDitheringDescription, where 0 is shown as "None".
	 */
	public static final int RTK_ACCURACY_UNKNOWN = 0;
	public static final int RTK_ACCURACY_300_300 = 1; // 0.3m Horizontal, 0.3m Vertical
	public static final int RTK_ACCURACY_70_70 = 2;   // 0.1m Horizontal, 0.1m Vertical
	public static final int RTK_ACCURACY_70_20 = 3;    // 0.1m Horizontal, 0.02m Vertical
	public static final int RTK_ACCURACY_8_70 = 4;  // 0.008m Horizontal, 0.1m Vertical
	public static final int RTK_ACCURACY_8_20 = 5;      // 0.008m Horizontal, 0.02m Vertical

	/**
	 * Payload lengths accepted by the parsing constructor: the two short lengths share one layout,
	 * and the 68-byte length has its own; any other length leaves every field at its default.
	 */
	public static final int LENGTH_V0 = 42;
	public static final int LENGTH_V1 = 48;
    public static final int LENGTH = 68;

	/**
	 * Starts with unknown codes and an empty serial, while softwareLicense and both dates stay
	 * null, so those must be set before toANPacket or getLicense is called.
	 */
	public ANPacket69(){
		this.gnssManufacturerID = GNSS_MANUFACTURER_UNKNOWN;
		this.gnssReceiverModel = GNSS_RECEIVER_MODEL_UNKNOWN;
		this.gnssSerialNumber = "";
	}

    /**
     * Serializes the fields in the 68-byte layout, using the same offsets the parsing constructor
     * reads back for that length.
     */
    public ANPacket toANPacket() {
        ANPacket packet = new ANPacket(LENGTH, 69);

		packet.data[0] = (byte) this.gnssManufacturerID;
		packet.data[1] = (byte) this.gnssReceiverModel;

		// getBytes uses the platform default charset; only the first 24 bytes are copied, and
		// bytes past a shorter serial are not written here.
		byte[] serialNum = this.gnssSerialNumber.getBytes();
		for(int i = 0; i < Math.min(24, serialNum.length); i++){
			packet.data[2+i] = serialNum[i];
		}

        // Versions are sent as thousandths in a uint32, so 1.25 becomes 1250; the cast truncates,
        // so 1.2345 becomes 1234.
        TypeConversion.uint32ToBytes(packet.data, 26, (int) (firmwareVersion*1000));
        TypeConversion.uint32ToBytes(packet.data, 30, (int) (hardwareVersion*1000));

        // softwareLicense needs at least 24 hex digits; each group of 8 becomes one 32-bit word,
        // in the same order the parser's String.format produced them.
        TypeConversion.uint32ToBytes(packet.data, 34, Integer.parseInt(softwareLicense.substring(0,8), 16));
        TypeConversion.uint32ToBytes(packet.data, 38, Integer.parseInt(softwareLicense.substring(8,16), 16));
        TypeConversion.uint32ToBytes(packet.data, 42, Integer.parseInt(softwareLicense.substring(16,24), 16));

        TypeConversion.uint32ToBytes(packet.data, 46, this.omnistarSerialNumber);

        // Dates are sent as whole seconds since the Unix epoch, so any milliseconds are dropped.
        TypeConversion.uint32ToBytes(packet.data, 50, this.omnistarSubscriptionStart.getTime()/1000);
        TypeConversion.uint32ToBytes(packet.data, 54, this.omnistarSubscriptionExpiry.getTime()/1000);

		packet.data[58] = (byte) (this.omnistarEngineMode & 0xFF);

        packet.data[59] = (byte) (this.rtkAccuracy & 0xFF);

		return packet;
    }

	/**
	 * Fields not present in the layout chosen by length keep Java defaults; an unmatched length
	 * also leaves the strings and dates null, because the no-argument constructor is not run.
	 */
	public ANPacket69(ANPacket packet) {
		// A 48-byte payload is read with the 42-byte offsets, so its last six bytes are ignored.
		if(packet.length == LENGTH_V1 || packet.length == LENGTH_V0){ // They're very similar
			this.gnssManufacturerID = packet.data[0] & 0xFF;
			this.gnssReceiverModel = packet.data[1] & 0xFF;

			// Scans bytes 2 to 11 for a zero terminator; i stops at the first zero, or at 12 when
			// none is found, which gives a serial of 0 to 10 characters.
			int i = 2;
			for(; i < 12; i++){
				if(packet.data[i] == 0){
					break;
				}
			}

			this.gnssSerialNumber = new String(packet.data, 2, i-2, StandardCharsets.US_ASCII);

			this.firmwareVersion = TypeConversion.bytesToUInt32(packet.data, 12) / 1000.0f;

			long field8 = TypeConversion.bytesToUInt32(packet.data,  16);
			long field9 = TypeConversion.bytesToUInt32(packet.data,  20);
			long field10 = TypeConversion.bytesToUInt32(packet.data, 24);
			// Each word is printed as 8 upper-case hex digits, so 0x1A becomes 0000001A and the
			// licence string is always 24 characters long.
			this.softwareLicense = String.format("%08X%08X%08X", field8, field9, field10);

			this.omnistarSerialNumber = TypeConversion.bytesToUInt32(packet.data, 28);

			// The stored value counts seconds, and multiplying by 1000L gives the milliseconds
			// Date expects, so 60 becomes 60000 ms after the epoch.
			this.omnistarSubscriptionStart = new Date(TypeConversion.bytesToUInt32(packet.data, 32) * 1000L);
			this.omnistarSubscriptionExpiry = new Date(TypeConversion.bytesToUInt32(packet.data, 36) * 1000L);

			this.omnistarEngineMode = packet.data[40] & 0xFF;
			this.rtkAccuracy = packet.data[41] & 0xFF;

			// The short layout carries no hardware version, so it is reported as 0.
			this.hardwareVersion = 0;
		}
		else if(packet.length == LENGTH) {
			this.gnssManufacturerID = packet.data[0] & 0xFF;
			this.gnssReceiverModel = packet.data[1] & 0xFF;

			int i = 2;
			// Same terminator scan as above, but over the 24-byte serial field at bytes 2 to 25.
			for(; i < 26; i++){
				if(packet.data[i] == 0){
					break;
				}
			}

			this.gnssSerialNumber = new String(packet.data, 2, i-2, StandardCharsets.US_ASCII);

			this.firmwareVersion = TypeConversion.bytesToUInt32(packet.data, 26) / 1000.0f;
			this.hardwareVersion = TypeConversion.bytesToUInt32(packet.data, 30) / 1000.0f;

			long field8 = TypeConversion.bytesToUInt32(packet.data,  34);
			long field9 = TypeConversion.bytesToUInt32(packet.data,  38);
			long field10 = TypeConversion.bytesToUInt32(packet.data, 42);
			this.softwareLicense = String.format("%08X%08X%08X", field8, field9, field10);

			this.omnistarSerialNumber = TypeConversion.bytesToUInt32(packet.data, 46);

			this.omnistarSubscriptionStart = new Date(TypeConversion.bytesToUInt32(packet.data, 50) * 1000L);
			this.omnistarSubscriptionExpiry = new Date(TypeConversion.bytesToUInt32(packet.data, 54) * 1000L);

			this.omnistarEngineMode = packet.data[58] & 0xFF;
			this.rtkAccuracy = packet.data[59] & 0xFF;
		}
	}

	/**
	 * Dispatches on manufacturer first because model codes overlap between manufacturers; an
	 * unknown model of a known manufacturer still keeps that manufacturer's name in the text.
	 */
	public String receiverModelDescription(){
		if(this.gnssManufacturerID == GNSS_MANUFACTURER_TRIMBLE){
			switch (this.gnssReceiverModel){
				case GNSS_RECEIVER_MODEL_TRIMBLE_BD920:
					return "Trimble BD920";
				case GNSS_RECEIVER_MODEL_TRIMBLE_BD930:
					return "Trimble BD930";
				case GNSS_RECEIVER_MODEL_TRIMBLE_BD982:
					return "Trimble BD982";
				case GNSS_RECEIVER_MODEL_TRIMBLE_MBONE:
					return "Trimble MB-One";
				case GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO:
					return "Trimble MB-Two";
				case GNSS_RECEIVER_MODEL_TRIMBLE_BD940:
					return "Trimble BD940";
				case GNSS_RECEIVER_MODEL_TRIMBLE_BD992:
					return "Trimble BD992";
				default:
					return "Trimble Unknown";
			}
		}
		else if(this.gnssManufacturerID == GNSS_MANUFACTURER_UBLOX) {
			switch (this.gnssReceiverModel) {
				case GNSS_RECEIVER_MODEL_UBLOX_M8:
					return "Ublox ZED-M8";
				case GNSS_RECEIVER_MODEL_UBLOX_M8T:
					return "Ublox ZED-M8T";
				case GNSS_RECEIVER_MODEL_UBLOX_M8P:
					return "Ublox ZED-M8P";
				case GNSS_RECEIVER_MODEL_UBLOX_F9P:
					return "Ublox ZED-F9P";
				default:
					return "Ublox Unknown";
			}
		}
		else if(this.gnssManufacturerID == GNSS_MANUFACTURER_ADNAV) {
			switch (this.gnssReceiverModel) {
				case GNSS_RECEIVER_MODEL_ADNAV_ARIES:
					return "Advanced Navigation Aries";
				case GNSS_RECEIVER_MODEL_ADNAV_ARIES_GC2:
					return "Advanced Navigation Aries GC2";
				default:
					return "Advanced Navigation Unknown";
			}
		}
		return "Unknown";
	}

	public String receiverManufDescription(){
		switch (this.gnssManufacturerID){
			case GNSS_MANUFACTURER_TRIMBLE:
				return "Trimble";
			case GNSS_MANUFACTURER_UBLOX:
				return "UBlox";
			case GNSS_MANUFACTURER_ADNAV:
				return "Advanced Navigation";
			default:
				return "Unknown";
		}
	}

	public String omnistarEngineModeDescription(){
		switch (this.omnistarEngineMode){
			case OMNISTAR_ENGINE_MODE_INACTIVE:
				return "Not Active";
			case OMNISTAR_ENGINE_MODE_HP:
				return "HP";
			case OMNISTAR_ENGINE_MODE_XP:
				return "XP";
			case OMNISTAR_ENGINE_MODE_G2:
				return "G2";
			case OMNISTAR_ENGINE_MODE_HP_G2:
				return "HP+G2";
			case OMNISTAR_ENGINE_MODE_HP_XP:
				return "HP+XP";
			default:
				return "Unknown Mode " + this.omnistarEngineMode;
		}
	}

	/**
	 * Decodes licence bits for two groups of receiver models and builds a text such as "GPS +
	 * GLONASS, L1 + L2, 20Hz, 8mm RTK"; the group is chosen on gnssReceiverModel alone, and any
	 * model outside both groups gets the raw hex string back.
	 */
	public String getLicense(){

		// After the byte reversal, byte 0 holds the last two hex digits, so bit n counts from the
		// least significant bit of the last 8-digit word; bit 32 is the lowest bit of the middle
		// word.
		byte[] license = hexStringToByteArray(this.softwareLicense);

		String result = "";

		boolean isGLONASSOn = false;
		boolean isBEIDOUOn = false;
		boolean isGALILEOOn = false;

		boolean isL2On = false;
		boolean isL3On = false;
		boolean isL5On = false;

		boolean is10HzOn = false;
		boolean is20HzOn = false;
		boolean is50HzOn = false;

		boolean is8msRtkOn = false;
		boolean is10cmRtkOn = false;
		boolean is30cmRtkOn = false;

		if(this.gnssReceiverModel == ANPacket69.GNSS_RECEIVER_MODEL_TRIMBLE_BD920
				|| this.gnssReceiverModel == ANPacket69.GNSS_RECEIVER_MODEL_TRIMBLE_BD930
				|| this.gnssReceiverModel == ANPacket69.GNSS_RECEIVER_MODEL_TRIMBLE_BD982
				|| this.gnssReceiverModel == ANPacket69.GNSS_RECEIVER_MODEL_TRIMBLE_BD940
				|| this.gnssReceiverModel == ANPacket69.GNSS_RECEIVER_MODEL_TRIMBLE_BD992) {

			isGLONASSOn = isSet(license, 32);
			isBEIDOUOn = isSet(license, 52);
			isGALILEOOn = isSet(license, 55);

			isL2On = isSet(license, 21);
			isL5On = isSet(license, 29);

			is10HzOn = isSet(license, 9);
			is20HzOn = isSet(license, 10);
			// In this group, 50Hz is assumed whenever neither the 10Hz nor the 20Hz bit is set,
			// and 30cm RTK is always on, so this group never reports "No RTK".
			is50HzOn = !(isSet(license, 9) || isSet(license, 10));

			is8msRtkOn = isSet(license, 1) && isSet(license, 3);
			is30cmRtkOn = true;
		}
		else if (this.gnssReceiverModel == ANPacket69.GNSS_RECEIVER_MODEL_TRIMBLE_MBONE
				|| this.gnssReceiverModel == ANPacket69.GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO) {

			isGLONASSOn = isSet(license, 20);
			isBEIDOUOn = isSet(license, 18);
			isGALILEOOn = isSet(license, 19);

			isL2On = isSet(license, 16);
			isL3On = isSet(license, 24);

			is10HzOn = isSet(license, 2);
			is20HzOn = isSet(license, 14);
			is50HzOn = isSet(license, 1);

			is8msRtkOn = isSet(license, 13);
			is10cmRtkOn = isSet(license, 23);
			is30cmRtkOn = isSet(license, 22);
		}
		else{
			return this.softwareLicense;
		}

		result += "GPS";
		if(isGLONASSOn){
			result += " + GLONASS";
		}
		if(isBEIDOUOn){
			result += " + BEIDOU";
		}
		if(isGALILEOOn){
			result += " + GALILEO";
		}

		result += ", L1";
		if(isL2On){
			result += " + L2";
		}
		if(isL3On){
			result += " + L3";
		}
		if(isL5On){
			result += " + L5";
		}

		// Only the highest rate flag is printed, checked from 50Hz downward; with no flag set, the
		// text falls back to 5Hz.
		if(is50HzOn){
			result += ", 50Hz";
		}
		else if(is20HzOn){
			result += ", 20Hz";
		}
		else if(is10HzOn){
			result += ", 10Hz";
		}
		else {
			result += ", 5Hz";
		}

		// Likewise, only the finest RTK level is printed, checked from 8mm to 30cm, and "No" is
		// printed when none is set.
		if(is8msRtkOn){
			result += ", 8mm";
		}
		else if(is10cmRtkOn){
			result += ", 10cm";
		}
		else if(is30cmRtkOn){
			result += ", 30cm";
		}
		else {
			result += ", No";
		}
		result += " RTK";

		return result;
	}

	public String rtkDitheringDescription(){
		switch (this.rtkAccuracy) {
			case RTK_ACCURACY_UNKNOWN:
				return "None";
			case RTK_ACCURACY_300_300:
				return "0.3m Horizontal, 0.3m Vertical";
			case RTK_ACCURACY_70_70:
				return "0.1m Horizontal, 0.1m Vertical";
			case RTK_ACCURACY_70_20:
				return "0.1m Horizontal, 0.02m Vertical";
			case RTK_ACCURACY_8_70:
				return "0.008m Horizontal, 0.1m Vertical";
			case RTK_ACCURACY_8_20:
				return "0.008m Horizontal, 0.02m Vertical";
			default:
				return "Unknown";
		}
	}

	public int gnssManufacturerID;
	public int gnssReceiverModel;
	public String gnssSerialNumber;
	public float firmwareVersion;
	public float hardwareVersion;
	public String softwareLicense;
	public String partNumber;
	public long omnistarSerialNumber;
	public Date omnistarSubscriptionStart;
	public Date omnistarSubscriptionExpiry;
	public int omnistarEngineMode;
	public int rtkAccuracy;

	/**
	 * Fills the array from the end while parsing, so the last hex pair lands in byte 0; an
	 * odd-length string gets a leading zero, so "ABC" becomes {0xBC, 0x0A}.
	 */
	private static byte[] hexStringToByteArray(String s) {
		int len = s.length();

		if(len % 2 != 0){
			s = "0" + s;
			len = s.length();
		}

		byte[] data = new byte[len/2];
		int j = len/2 - 1;
		for (int i = 0; i < len; i += 2) {
			data[j] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
			j--;
		}
		return data;
	}

	/**
	 * Requires bit < 8 * arr.length; bit 55 reads byte 6 and shifts it right by 7, and masking
	 * with 1 after the shift makes sign extension of a negative byte harmless.
	 */
	private static boolean isSet(byte[] arr, int bit) {
		int index = bit / 8;  // get the index of the array for the byte with this bit
		int bitPosition = bit % 8;  // position of this bit in a byte

		return ((arr[index] >> bitPosition) & 1) == 1;
	}
}
