/*
 * Decodes one device-information packet payload into public fields, then turns the numeric codes
 * in those fields into display text. The constructor reads fixed byte offsets 0 to 41 of
 * packet.data through TypeConversion. It must run before any description method, since those
 * methods only read the fields it fills. receiverModelDescription, omnistarEngineModeDescription
 * and rtkDitheringDescription each map one code to a label and fall back to a default for codes
 * outside the constants. getPartNumber matches the receiver model and the assembled license string
 * against a fixed table.
 */
package com.nordania.anPackets;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;

public class ANPacket69
{
	/**
	 * Manufacturer codes stored in byte 0; only code 1 lets receiverModelDescription name a
	 * specific model.
	 */
	public static final int GNSS_MANUFACTURER_UNKNOWN			= 0;
	public static final int GNSS_MANUFACTURER_TRIMBLE			= 1;
	
	/**
	 * Receiver model codes from byte 1; they pick the branch in both receiverModelDescription and
	 * getPartNumber.
	 */
	public static final int GNSS_RECEIVER_MODEL_UNKNOWN			= 0;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD920	= 1;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD930	= 2;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD982	= 3;
	public static final int GNSS_RECEIVER_MODEL_TRIMBLE_MBONE	= 4;
	
	/**
	 * Engine mode codes from byte 40, turned into labels by omnistarEngineModeDescription.
	 */
	public static final int OMNISTAR_ENGINE_MODE_INACTIVE		= 0;
	public static final int OMNISTAR_ENGINE_MODE_HP				= 1;
	public static final int OMNISTAR_ENGINE_MODE_XP				= 2;
	public static final int OMNISTAR_ENGINE_MODE_G2				= 3;
	public static final int OMNISTAR_ENGINE_MODE_HP_G2			= 4;
	public static final int OMNISTAR_ENGINE_MODE_HP_XP			= 5;
	
	/**
	 * Accuracy codes from byte 41, turned into text by rtkDitheringDescription; the number pairs
	 * in the names are the horizontal and vertical figures in millimetres, so 70_20 reads as 0.07
	 * m and 0.02 m.
	 */
	public static final int RTK_ACCURACY_UNKNOWN				= 0;
	public static final int RTK_ACCURACY_300_300				= 1;
	public static final int RTK_ACCURACY_70_70					= 2;
	public static final int RTK_ACCURACY_70_20					= 3;
	public static final int RTK_ACCURACY_8_70					= 4;
	public static final int RTK_ACCURACY_8_20					= 5;
	
	public int gnssManufacturerID;
	public int gnssReceiverModel;
	public String gnssSerialNumber;
	public float firmwareVersion;
	public String softwareLicense;
	public String partNumber;
	public long omnistarSerialNumber;
	public Date omnistarSubscriptionStart;
	public Date omnistarSubscriptionExpiry;
	public int omnistarEngineMode;
	public int rtkAccuracy;
	
	public ANPacket69(ANPacket packet)
	{
		// Masking with 0xff reads the byte as unsigned, so codes span 0 to 255 instead of going
		// negative above 127.
		gnssManufacturerID = (int)packet.data[0] & 0xff;
		gnssReceiverModel = (int)packet.data[1] & 0xff;
		try 
		{
			// Takes exactly ten bytes from offset 2; nothing is trimmed, so any zero or padding
			// bytes in that range stay in the string as characters.
			gnssSerialNumber = new String(packet.data, 2, 10, "US-ASCII");
		}
		catch(UnsupportedEncodingException e)
		{
			// US-ASCII is a charset every Java platform must support, so this branch is not
			// expected to run; it leaves an empty serial rather than null.
			gnssSerialNumber = "";
		}
		// The raw unsigned word is in thousandths, so a stored 4630 becomes 4.63.
		firmwareVersion = (float)TypeConversion.bytesToUInt32(packet.data, 12) / 1000.0F;
		long licence_word_1 = (long)TypeConversion.bytesToUInt32(packet.data, 16);
		long licence_word_2 = (long)TypeConversion.bytesToUInt32(packet.data, 20);
		long licence_word_3 = (long)TypeConversion.bytesToUInt32(packet.data, 24);
		// Each word prints as eight uppercase hex digits with leading zeros, giving 24 characters;
		// words 255, 0 and 16 give 000000FF0000000000000010. Locale.ENGLISH keeps the digits ASCII
		// whatever the default locale, and getPartNumber compares against this exact text.
		softwareLicense = String.format(Locale.ENGLISH, "%08X%08X%08X", licence_word_1, licence_word_2, licence_word_3);
		omnistarSerialNumber = (long)TypeConversion.bytesToUInt32(packet.data, 28);
		// The value is whole seconds since the Unix epoch; the cast to long before multiplying by
		// 1000 keeps the milliseconds that Date expects from overflowing int.
		omnistarSubscriptionStart = new Date((long)TypeConversion.bytesToUInt32(packet.data, 32) * 1000);
		omnistarSubscriptionExpiry = new Date((long)TypeConversion.bytesToUInt32(packet.data, 36) * 1000);
		omnistarEngineMode = (int)packet.data[40] & 0xff;
		rtkAccuracy = (int)packet.data[41] & 0xff;
	}
	
	public String receiverModelDescription()
	{
		String model = "Unknown";
		// Model codes are only interpreted for manufacturer code 1; any other manufacturer returns
		// Unknown whatever its model byte holds.
		if(gnssManufacturerID == GNSS_MANUFACTURER_TRIMBLE)
		{
			switch(gnssReceiverModel)
			{
			case GNSS_RECEIVER_MODEL_TRIMBLE_BD920:
				model = "Trimble BD920";
				break;
			case GNSS_RECEIVER_MODEL_TRIMBLE_BD930:
				model = "Trimble BD930";
				break;
			case GNSS_RECEIVER_MODEL_TRIMBLE_BD982:
				model = "Trimble BD982";
				break;
			case GNSS_RECEIVER_MODEL_TRIMBLE_MBONE:
				model = "Trimble MB-One";
				break;
			default:
				model = "Trimble Unknown";
				break;
			}
		}
		return model;
	}
	
	public String omnistarEngineModeDescription()
	{
		// Code 0 and any value not listed below keep this default, since the switch has no default
		// branch.
		String mode = "Not Active";
		
		switch(omnistarEngineMode)
		{
		case OMNISTAR_ENGINE_MODE_HP:
			mode = "HP";
			break;
		case OMNISTAR_ENGINE_MODE_XP:
			mode = "XP";
			break;
		case OMNISTAR_ENGINE_MODE_G2:
			mode = "G2";
			break;
		case OMNISTAR_ENGINE_MODE_HP_G2:
			mode = "HP+G2";
			break;
		case OMNISTAR_ENGINE_MODE_HP_XP:
			mode = "HP+XP";
			break;
		}
		
		return mode;
	}  
	
	public String getPartNumber()
	{
		// Only the model byte picks the table, not the manufacturer; within a model the license
		// string must match exactly, including case and leading zeros.
		if(gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD920)
		{
			if(softwareLicense.equals("000000040001800005082000")) return "60920-01";
			if(softwareLicense.equals("000000040001800300086680")) return "60920-23";
			if(softwareLicense.equals("00000004120180020008608F")) return "60920-04";
		}
		else if(gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD930)
		{
			if(softwareLicense.equals("000000040001800005082000")) return "90930-01";
			if(softwareLicense.equals("00000004121180032020678F")) return "90930-59";
			if(softwareLicense.equals("00000004129980032020678F")) return "90930-77";
		}
		else if(gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD982)
		{
			if(softwareLicense.equals("000000040001804370206785")) return "77911-03";
			if(softwareLicense.equals("000000000001804370206785")) return "77911-03";
			if(softwareLicense.equals("00000000120180036020678F")) return "77911-00";
			if(softwareLicense.equals("00000000121180036020678F")) return "77911-00 + BeiDou";
			if(softwareLicense.equals("00000000400180C200096280")) return "77911-01";
		}
		else if(gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_MBONE)
		{
			if(softwareLicense.equals("00000000000000000032C400")) return "Standard (No RTK)";
			if(softwareLicense.equals("0000000000000000003FE400")) return "SFD-LIC-8MM (RTK)";
		}
		
		// With no match the license hex string itself is returned, so after construction the
		// result is never null.
		return softwareLicense;
	}
		
	public String rtkDitheringDescription()
	{
		// Code 0 and unlisted codes keep Unknown.
		String description = "Unknown";
		switch(rtkAccuracy)
		{
		case RTK_ACCURACY_300_300:
			description = "0.3m Horizontal, 0.3m Vertical";
			break;
		case RTK_ACCURACY_70_70:
			description = "0.07m Horizontal, 0.07m Vertical";
			break;
		case RTK_ACCURACY_70_20:
			description = "0.07m Horizontal, 0.02m Vertical";
			break;
		case RTK_ACCURACY_8_70:
			description = "0.008m Horizontal, 0.07m Vertical";
			break;
		case RTK_ACCURACY_8_20:
			description = "0.008m Horizontal, 0.02m Vertical";
			break;
		}
		return description;
	}

}
