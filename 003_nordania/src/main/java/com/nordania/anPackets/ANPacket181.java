package com.nordania.anPackets;

public class ANPacket181
{
	public boolean  permanent;
	public boolean  clearExistingPacketPeriods;
	public int[]   packetID;       /**< Packet ID to set the period for */
	public long[] packetPeriod;   /**< Packet period for each packet ID */
	// The 002 device's entries: port and rate code beside each packet ID
	public int[] portID;
	public int[] packetRate;
	public int settings = 0;

	public ANPacket181 (boolean permanent, boolean clearExistingPacketPeriods, int[] packetID, long[] packetPeriod)
	{
		this.permanent = permanent;
		this.clearExistingPacketPeriods = clearExistingPacketPeriods;
		this.packetID = packetID;
		this.packetPeriod = packetPeriod;
	}

	/**
	 * The 001/003 device's layout: after two flag bytes each entry is 5 bytes, an ID byte and a
	 * uint32 period; a partial trailing entry is ignored, so length 14 gives 2 entries. Its lengths
	 * overlap the 002 device's layout, so the caller picks this entry rather than the constructor.
	 */
	public static ANPacket181 fromPacketPeriods (ANPacket packet)
	{
		int[] packetID = new int[(packet.length-2)/5];
		long[] packetPeriod = new long[packetID.length];

		int data_start = 2;
		for(int i=0;i<packetID.length;i++)
		{
			packetID[i] = packet.data[data_start] & 0xff;
			packetPeriod[i] = TypeConversion.bytesToUInt32(packet.data,data_start+1);
			data_start = data_start + 5;
		}
		return new ANPacket181(packet.data[0]!=0, packet.data[1]!=0, packetID, packetPeriod);
	}

	/**
	 * The 002 device's layout: a clear flag byte, then 3-byte entries of port, packet ID and rate
	 * code; leftover bytes are ignored, so length 10 gives 3 entries. packetPeriod stays null.
	 */
	public ANPacket181 (ANPacket packet)
	{
		clearExistingPacketPeriods = (packet.data[0] & 0xFF) > 0;
		settings = (packet.length - 1)/3;
		portID = new int[settings];
		packetID = new int[settings];
		packetRate = new int[settings];
		int pos = 1;
		for( int i=0; i<settings; i++) {
			portID[i] = packet.data[pos] & 0xFF;
			packetID[i] = packet.data[pos+1] & 0xFF;
			packetRate[i] = packet.data[pos+2] & 0xFF;
			pos += 3;
		}
	}

	/**
	 * Both arrays must be the same length; periods are cast to int, so values up to 0xFFFFFFFF
	 * still fit in four bytes.
	 */
	public ANPacket toANPacket() throws IndexOutOfBoundsException
	{
		ANPacket packet = new ANPacket( 2+5*packetID.length, 181 );

		packet.data[0] = (byte)(permanent?1:0);
		packet.data[1] = (byte)(clearExistingPacketPeriods?1:0);

		int data_start = 2;
		for(int i=0;i<packetID.length;i++)
		{
			// Negative IDs throw, but IDs above 255 are cut to their low byte.
			if(packetID[i]<0) throw new IndexOutOfBoundsException();
			packet.data[data_start] = (byte) (packetID[i] & 0xff);
			TypeConversion.int32ToBytes(packet.data,data_start+1,(int) packetPeriod[i]);
			data_start = data_start + 5;
		}

		return packet;
	}

	public String RateString(int rate) {
		switch(rate) {
		case 1: 
			return "0.1 Hz";
		case 2: 
			return "0.2 Hz";
		case 3: 
			return "0.5 Hz";
		case 4: 
			return "1.0 Hz";
		case 5: 
			return "2.0 Hz";
		case 6: 
			return "5.0 Hz";
		case 7: 
			return "10.0 Hz";
		case 8: 
			return "25.0 Hz";
		case 9: 
			return "50.0 Hz";
		// 0 and any unknown rate both print as disabled.
		default: 
			return "Disabled";
		}
	}

	public String getPacketName(int id) {
		switch(id) {
		case 20: 
			return "20 (System State Packet)";
		case 21: 
			return "21 (Unix Time Packet)";
		case 22: 
			return "22 (Formatted Time Packet)";
		case 23: 
			return "23 (Status Packet)";
		case 24: 
			return "24 (Remote Track Packet)";
		case 25: 
			return "25 (Remote System State Packet)";
		case 28: 
			return "28 (Raw Sensors Packet)";
		case 29: 
			return "29 (Remote Raw Sensors Packet)";
		case 42: 
			return "42 (Angular Velocity Packet)";
		case 43: 
			return "43 (Angular Accelearation Packet)";
		case 66: 
			return "66 (Modem Status Packets)";
		case 68: 
			return "68 (Modem Data Packets)";
		case 210: 
			return "210 (Debug Packets)";
		default: 
			return "Error!";
		}
	}

	/**
	 * For these IDs the text output shows the rate as N/A in place of the stored value.
	 */
	public boolean is_aperiodic(int id) {
		switch(id) {
			case 24: //Remote Track Packet
			case 25: //Remote System State Packet
			case 29: //Remote Raw Sensors Packet
			case 210: //Debug Packets:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Text of the 002 device's entries; empty for an instance without them.
	 */
	public String getTextOutput() {
		String ret = "";
		if(settings>0) {
			ret += "--------------------------------- PACKET PERIODS ------------------------------\r\n";
			for(int i = 0; i< this.settings; i++)
			{
				ret += "Port ID = "+this.portID[i] +",Packet Name = "+ this.getPacketName(this.packetID[i]) + (this.is_aperiodic(this.packetID[i]) ? ", Packet Rate  = N/A" : ", Packet Rate  = "+ RateString(this.packetRate[i]))+"\r\n";
			}
			ret += "--------------------------------- PACKET PERIODS ------------------------------\r\n\r\n";
		}
		return ret;
	}
}
