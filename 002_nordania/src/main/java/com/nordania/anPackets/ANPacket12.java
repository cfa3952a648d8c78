package com.nordania.anPackets;

public class ANPacket12 {
	
	// Network Hostname
	// | Hostname (16 bytes) |
	public byte[] hostname_b;
	public String hostname;
	
	
	// Constructors
	public ANPacket12()
	{
		this.hostname_b = new byte[16];
		this.hostname = "";
	}
	
	// Constructor to conver from an ANPacket
		public ANPacket12(ANPacket packet) {
			
			// Frist 16 bytes is the hostname
			this.hostname_b = new byte[16];
			// Needs at least 16 data bytes; a shorter packet throws.
			System.arraycopy(packet.data,0,this.hostname_b,0,16);
			// The default charset decodes the bytes, and trim drops padding zero bytes and spaces
			// at both ends.
			this.hostname = new String(this.hostname_b).trim();
			
		}
		
		public String getTextOutput() {
			String ret = "";
			
			ret += "--------------------------------- HOSTNAME ------------------------------------\r\n";
			ret += "Hostname = "+ this.hostname +"\r\n";
			ret += "--------------------------------- HOSTNAME ------------------------------------\r\n";
			return ret;
		}

}
