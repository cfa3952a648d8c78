/*
 * Extends the ANPacket3 device information with a device subtype. The decoder reads seven unsigned
 * 32-bit words at offsets 0–27: software version, device ID, hardware revision, three serial words
 * and the subtype. deviceIdString uses the subtype to name the variants of device ID 26 and defers
 * to ANPacket3 for everything else.
 */
package com.nordania.anPackets;

public class ANPacket13 extends ANPacket3
{
	public long deviceSubType;
	static public final int DEVICE_SUBTYPE_ID_UNKNOWN=255;
	static public final int DEVICE_SUBTYPE_ID_CERTUS=0;
	static public final int DEVICE_SUBTYPE_ID_CERTUS_EVO=1;
	static public final int DEVICE_SUBTYPE_ID_CERTUS_OEM=2;
	static public final int DEVICE_SUBTYPE_ID_CERTUS_EVO_OEM=3;
	
	public static final int LENGTH = 36;
	
	public ANPacket13()
	{	
		softwareVersion = 0;
		deviceID = 0;
		hardwareRevision = 0;
		serialNumber = new long[3];
		serialNumber[0] = 0;
		serialNumber[1] = 0;
		serialNumber[2] = 0;
		// An unknown subtype (255) makes deviceIdString defer to ANPacket3 even for device ID 26.
		deviceSubType = DEVICE_SUBTYPE_ID_UNKNOWN;
	}
	
	public ANPacket13 (ANPacket packet)
	{		
		softwareVersion = TypeConversion.bytesToUInt32(packet.data, 0);
		deviceID = TypeConversion.bytesToUInt32(packet.data, 4);
		hardwareRevision = TypeConversion.bytesToUInt32(packet.data, 8);
		serialNumber = new long[3];
		serialNumber[0] = TypeConversion.bytesToUInt32(packet.data, 12);
		serialNumber[1] = TypeConversion.bytesToUInt32(packet.data, 16);
		serialNumber[2] = TypeConversion.bytesToUInt32(packet.data, 20);
		deviceSubType = TypeConversion.bytesToUInt32(packet.data, 24);
	}
	
	@Override
	public String deviceIdString()
	{
		// The int cast keeps the low 32 bits; ID 26 with subtype 1 returns the
		// DEVICE_SUBTYPE_ID_CERTUS_EVO name, and any other pair goes to the superclass.
		switch((int)deviceID)
		{
		case 26:
			switch((int)deviceSubType)
			{
			case DEVICE_SUBTYPE_ID_CERTUS: return "Certus";
			case DEVICE_SUBTYPE_ID_CERTUS_EVO: return "Certus Evo";
			case DEVICE_SUBTYPE_ID_CERTUS_OEM: return "Certus OEM";
			case DEVICE_SUBTYPE_ID_CERTUS_EVO_OEM: return "Certus Evo OEM";
			default: return super.deviceIdString();
			}
		default: return super.deviceIdString();
		}
	}

}
