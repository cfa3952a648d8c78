/*
 * Decodes a record holding a device address, four validity flags and four float readings (pressure
 * depth, water temperature, velocity of sound and internal temperature), and writes it as one CSV
 * row. The packet constructor reads everything at fixed offsets of packet.data. getCSV_Header and
 * getCSV_Data list the same nine columns in the same order, so a change to one needs the same
 * change in the other.
 */
package com.nordania.anPackets;

public class ANPacket29 {
	public int deviceAddress;
	
	// Valid flags
	public Boolean pressureDepthValid, waterTemperatureValid, velocityOfSoundValid, internalTemperatureValid;
	
	// Conditional return values
	public float pressureDepth, waterTemperature, velocityOfSound, internalTemperature;
	
	public ANPacket29() {
		this.deviceAddress = 0;
		
		this.pressureDepthValid = false;
		this.waterTemperatureValid = false;
		this.velocityOfSoundValid = false;
		this.internalTemperatureValid = false;
		
		this.pressureDepth = 0;
		this.waterTemperature = 0;
		this.velocityOfSound = 0;
		this.internalTemperature = 0;
	}
	
	/**
	 * Offset 0 holds the address, byte 2 holds the flag bits, byte 3 is never read, and the floats
	 * start at 4, spaced 4 apart. Values are read whatever their flags say.
	 */
	public ANPacket29(ANPacket packet)
	{
		this.deviceAddress = TypeConversion.bytesToUInt16(packet.data, 0);
		
		// The Boolean fields are boxed and would start null, so they are set to false to keep the
		// ternaries in getCSV_Data from throwing.
		this.pressureDepthValid = false;
		this.waterTemperatureValid = false;
		this.velocityOfSoundValid = false;
		this.internalTemperatureValid = false;
		
		// Bits 0 to 3 of byte 2 set the four flags in field order, so a byte of 5 (1+4) marks
		// pressure depth and velocity of sound valid.
		int offset = 2;
		if((packet.data[offset]&1)!=0) {this.pressureDepthValid = true;}
		if((packet.data[offset]&2)!=0) {this.waterTemperatureValid = true;}
		if((packet.data[offset]&4)!=0) {this.velocityOfSoundValid = true;}
		if((packet.data[offset]&8)!=0) {this.internalTemperatureValid = true;}
		
		this.pressureDepth = TypeConversion.bytesToFloat(packet.data, 4);
		this.waterTemperature = TypeConversion.bytesToFloat(packet.data, 8);
		this.velocityOfSound = TypeConversion.bytesToFloat(packet.data, 12);
		this.internalTemperature = TypeConversion.bytesToFloat(packet.data, 16);
	}
	
	public String getCSV_Header()
	{
		String header = "Device Address,";
		header += "Pressure Depth Valid,";
		header += "Water Temperature Valid,";
		header += "Velocity Of Sound Valid,";
		header += "Internal Temperature Valid,";
		header += "Pressure Depth,";
		header += "Water Temperature,";
		header += "Velocity Of Sound,";
		header += "Internal Temperature";
		
		return header;
	}
	
	/**
	 * Flags are written as 1 or 0 and floats unconverted, with no trailing comma, matching
	 * getCSV_Header.
	 */
	public String getCSV_Data()
	{
		String data = Integer.toString(this.deviceAddress) + ",";
		data += (this.pressureDepthValid ? 1 : 0) + ",";
		data += (this.waterTemperatureValid ? 1 : 0) + ",";
		data += (this.velocityOfSoundValid ? 1 : 0) + ",";
		data += (this.internalTemperatureValid ? 1 : 0) + ",";
		data += Float.toString(this.pressureDepth) + ",";
		data += Float.toString(this.waterTemperature) + ",";
		data += Float.toString(this.velocityOfSound) + ",";
		data += Float.toString(this.internalTemperature);
		return data;
	}
}
