/*
 * Decodes bytes 0 to 41 of a packet's data into receiver identity fields, and all the parsing
 * happens once in the constructor. It reads single unsigned bytes for the manufacturer, model,
 * engine mode and accuracy codes, a 10-byte ASCII serial, a scaled firmware number, three 32-bit
 * words joined into one hex license string, a serial number and two timestamps. The description
 * methods only read the stored fields and map numeric codes to display text. getPartNumber
 * compares the license string with fixed strings chosen per model, and returns the raw hex when
 * nothing matches.
 */
package com.nordania.anPackets;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;

/**
 * Packet #69
 */
public class ANPacket69 {
	
	// GNSS manufacturer IDs
	public static final int GNSS_MANUFACTURER_UNKNOWN = 0;
	public static final int GNSS_MANUFACTURER_TRIMBLE = 1;

	// GNSS receiver model IDs
	public static final int GNSS_RECEIVER_MODEL_UNKNOWN        = 0;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD920  = 1;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD930  = 2;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD982  = 3;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_MBONE  = 4;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO  = 5;
	
	// OmniStar engine modes
	public static final int OMNISTAR_ENGINE_MODE_INACTIVE = 0;
	public static final int OMNISTAR_ENGINE_MODE_HP = 1;
	public static final int OMNISTAR_ENGINE_MODE_XP = 2;
	public static final int OMNISTAR_ENGINE_MODE_G2 = 3;
	public static final int OMNISTAR_ENGINE_MODE_HP_G2 = 4;
	public static final int OMNISTAR_ENGINE_MODE_HP_XP = 5;
	
	// RTK dithering values
	public static final int RTK_ACCURACY_UNKNOWN    = 0;
	public static final int RTK_ACCURACY_300_300    = 1;
	public static final int RTK_ACCURACY_70_70      = 2;
	public static final int RTK_ACCURACY_70_20      = 3;
	public static final int RTK_ACCURACY_8_70       = 4;
	public static final int RTK_ACCURACY_8_20       = 5;
	
	// Underlying data structures
	public int gnssManufacturerID;
	public int gnssReceiverModel;
	public String gnssSerialNumber;
	public float firmwareVersion;
	public String softwareLicense;
	public String partNumber;
	/**
	 * Held as a long because an unsigned 32-bit value can go above Integer.MAX_VALUE.
	 */
	public long omnistarSerialNumber;
	public Date omnistarSubscriptionStart;
	public Date omnistarSubscriptionExpiry;
	public int omnistarEngineMode;
	public int rtkAccuracy;
	
	/**
	 * The packet's data must hold at least 42 bytes, because the last reads are at indexes 40 and
	 * 41; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public ANPacket69(ANPacket packet){
		// Masking with 0xFF reads the byte as unsigned in the range 0 to 255, so a raw byte 0xFF
		// gives 255 rather than -1.
		gnssManufacturerID = (packet.data[0] & 0x000000FF);
		gnssReceiverModel = (packet.data[1] & 0x000000FF);

		try {
			// Takes the ten bytes at indexes 2 to 11 as they are; padding bytes are kept in the
			// string, not trimmed.
			gnssSerialNumber = new String(packet.data,2,10,"US-ASCII");
		} catch (UnsupportedEncodingException e) {
			gnssSerialNumber = "";
		}
		
		// The unsigned word is divided by 1000, so a raw value of 4850 gives 4.85f.
		firmwareVersion = TypeConversion.bytesToUInt32(packet.data, 12)/1000.0f;
		
		long l1 = TypeConversion.bytesToUInt32(packet.data, 16);
		long l2 = TypeConversion.bytesToUInt32(packet.data, 20);
		long l3 = TypeConversion.bytesToUInt32(packet.data, 24);
		// Each word is printed as eight zero-padded uppercase hex digits, giving 24 characters;
		// for example l1 = 4 gives "00000004". getPartNumber compares against exactly this format,
		// so changing the width or the case breaks every match.
		softwareLicense = String.format(Locale.ENGLISH, "%08X%08X%08X", l1, l2, l3);
		
		omnistarSerialNumber = TypeConversion.bytesToUInt32(packet.data, 28);
		// The word counts seconds since the Unix epoch and Date wants milliseconds, hence the
		// 1000L multiply done in long arithmetic; a raw value of 86400 gives one day after the
		// epoch.
		omnistarSubscriptionStart = new Date(TypeConversion.bytesToUInt32(packet.data, 32)*1000L);
		omnistarSubscriptionExpiry = new Date(TypeConversion.bytesToUInt32(packet.data, 36)*1000L);
		omnistarEngineMode = (packet.data[40]& 0x000000FF);
		rtkAccuracy = (packet.data[41]& 0x000000FF);
	}
	
	public String receiverModelDescription(){
		// Model names are given only when the manufacturer code is 1; any other manufacturer
		// returns "Unknown" whatever the model byte holds.
		if(gnssManufacturerID == GNSS_MANUFACTURER_TRIMBLE){
			switch(gnssReceiverModel){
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
			default:
				return "Trimble Unknown";
			}
		}
		return "Unknown";
	}
	
	public String omnistarEngineModeDescription(){
		// Codes 1 to 5 have names; code 0 and any unlisted value fall to "Not Active".
		switch(omnistarEngineMode){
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
			return "Not Active";
		}
	}
	
	public String getPartNumber(){
		// The branch is chosen by the model byte alone, with no check of the manufacturer. The
		// comparisons are exact and case-sensitive, and a license with no match comes back
		// unchanged as its hex string.
		if(gnssReceiverModel==GNSS_RECEIVER_MODEL_TRIMBLE_BD920){ // bd920
			if(softwareLicense.equals("000000040001800005082000")){
				return "60920-01";
			}
			else if(softwareLicense.equals("000000040001800300086680")){
				return "60920-23";
			}
			else if(softwareLicense.equals("00000004120180020008608F")){
				return "60920-04";
			}
			else{
				return softwareLicense;
			}
		}
		else if(gnssReceiverModel==GNSS_RECEIVER_MODEL_TRIMBLE_BD930){ // bd930
			if(softwareLicense.equals("000000040001800005082000")){
				return "90930-01";
			}
			else if(softwareLicense.equals("00000004121180032020678F")){
				return "90930-59";
			}
			else if(softwareLicense.equals("00000004129980032020678F")){
				return "90930-77";
			}
			else{
				return softwareLicense;
			}
		}
		else if(gnssReceiverModel==GNSS_RECEIVER_MODEL_TRIMBLE_BD982){ // bd982
			// Two licenses that differ only in their first eight hex digits map to the same part
			// number.
			if(softwareLicense.equals("000000040001804370206785") || softwareLicense.equals("000000000001804370206785")) {
				return "77911-03";
			}
			else if(softwareLicense.equals("00000000120180036020678F") || softwareLicense.equals("00000004120180036020678F")) {
				return "77911-00";
			}
			else if(softwareLicense.equals("00000000121180036020678F")){
				return "77911-00 + BeiDou";
			}
			else if(softwareLicense.equals("00000000400180C200096280")){
				return "77911-01";
			}
			else {
				return softwareLicense;
			}
		}
		else if(gnssReceiverModel==GNSS_RECEIVER_MODEL_TRIMBLE_MBONE){ // mbone
			// The two models in this and the next branch share the same two license strings and
			// the same results.
			if(softwareLicense.equals("00000000000000000032C400")){
				return "Standard (No RTK)";
			}
			else if(softwareLicense.equals("0000000000000000003FE400")){
				return "SFD-LIC-8MM (RTK)";
			}
			else {
				return softwareLicense;
			}
		}
		else if(gnssReceiverModel==GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO){ // mbtwo
			if(softwareLicense.equals("00000000000000000032C400")){
				return "Standard (No RTK)";
			}
			else if(softwareLicense.equals("0000000000000000003FE400")){
				return "SFD-LIC-8MM (RTK)";
			}
			else {
				return softwareLicense;
			}
		}
		else{
			return softwareLicense;
		}
	}
	
	public String rtkDitheringDescription(){
		// Codes 1 to 5 give accuracy text; code 0 matches its own case, and any value outside 0 to
		// 5 reaches the trailing return. Both paths give "Unknown".
		switch(rtkAccuracy){
		case RTK_ACCURACY_UNKNOWN:
			return "Unknown";
		case RTK_ACCURACY_300_300:
			return "0.3m Horizontal, 0.3m Vertical";
		case RTK_ACCURACY_70_70:
			return "0.07m Horizontal, 0.07m Vertical";
		case RTK_ACCURACY_70_20:
			return "0.07m Horizontal, 0.02m Vertical";
		case RTK_ACCURACY_8_70:
			return "0.008m Horizontal, 0.07m Vertical";
		case RTK_ACCURACY_8_20:
			return "0.008m Horizontal, 0.02m Vertical";
		}
		return "Unknown";
	}

}
