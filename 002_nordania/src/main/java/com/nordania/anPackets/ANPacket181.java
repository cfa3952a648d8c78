/*
 * Holds a list of packet period settings, each a port ID, packet ID and rate code, plus a flag for
 * clearing the existing configuration. One constructor allocates empty arrays for a given count so
 * the caller can fill them. The other decodes them from an ANPacket whose first data byte is the
 * clear flag, followed by one three-byte group per setting. getTextOutput then prints each
 * setting, using the name and rate lookups below.
 */
package com.nordania.anPackets;

public class ANPacket181 {
	
	// Packet Periods related packet
	// | Clear existing configuration | Port ID 1 | Packet ID 1 | Packet Period 1| Port ID 2 | Packet ID 2 | Packet Period 2| | Port ID 3 | Packet ID 3 | Packet Period 3 | ...
	public Boolean clearExisting;
	public int[] portID;
	public int[] packetID;
	public int[] packetRate;
	/**
	 * Count of settings; the three arrays are sized to it and every loop runs up to it.
	 */
	public int settings = 0;
	
	//Packet periods definitions
	public static final int DISABLED = 0;
	/**
	 * Rate codes kept in packetRate; RateString turns 1 to 9 into frequencies and any other code,
	 * DISABLED included, into "Disabled".
	 */
	public static final int HZ01 = 1;
	public static final int HZ02 = 2;
	public static final int HZ05 = 3;
	public static final int HZ1 = 4;
	public static final int HZ2 = 5;
	public static final int HZ5 = 6;
	public static final int HZ10 = 7;
	public static final int HZ25 = 8;
	public static final int HZ50 = 9;
	
	
	
	// Constructors
	public ANPacket181(int packetSetings) {
		
		// Number of settings, zero when out of range
		if(packetSetings>0 && packetSetings<84) {
			// Only counts 1 to 83 are kept; any other count gives empty arrays and an empty
			// getTextOutput.
			settings = packetSetings;
		} else {
			settings = 0;
		}
		this.clearExisting = false;
		this.portID = new int[this.settings];
		this.packetID = new int[this.settings];
		this.packetRate = new int[this.settings];
	}
	
	// Constructor to convert from an ANPacket
	public ANPacket181(ANPacket packet) {
		
		// Whether the existing configuration is cleared
		this.clearExisting = ((int)packet.data[0] & 0xFF) > 0;
		
		// For example, a length of 7 gives (7-1)/3 = 2 settings from bytes 1 to 6, while a length
		// of 8 still gives 2 and leaves the last byte unread.
		this.settings = (packet.length - 1)/3;
		
		// The arrays are sized before the range check below, so a count of 84 or more leaves them
		// all zero.
		this.portID = new int[this.settings];
		this.packetID = new int[this.settings];
		this.packetRate = new int[this.settings];
		
		
		
		// Read the rest of the packet
		if (this.settings>0 && this.settings<84) {
			
			// pos starts past the clear flag, so setting i reads bytes 1+3i, 2+3i and 3+3i.
			int pos = 1;
			for( int i=0; i<this.settings; i++) {	
				this.portID[i] = (int)packet.data[pos] & 0xFF;
				pos++;
				this.packetID[i] = (int)packet.data[pos] & 0xFF;
				pos++;
				this.packetRate[i] = (int)packet.data[pos] & 0xFF;
				pos++;
			}
			
		}
		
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
	 * For these IDs getTextOutput prints N/A in place of the stored rate code.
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
