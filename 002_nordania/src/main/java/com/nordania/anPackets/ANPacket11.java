package com.nordania.anPackets;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;

public class ANPacket11 {
	
	// Ethernet network settings packet
	// | Permanent | DHCP Enable | Automatic DNS | Link Mode | Reserved | Static IP (4 bytes) | Static Netmask (4 bytes) | Static Gateway (4 bytes) | Static DNS Server (4 bytes) |
	public int permanent;
	public Boolean dhcp_enable;
	public Boolean automatic_dns;
	public int link_mode;
	public int reserved;
	public long static_ip_address;
	public long static_netmask;
	public long static_gateway;
	public long static_dns_server;
	/**
	 * Three 32-bit words, filled only from a 30-byte packet and left at zero otherwise.
	 */
	public long[] serialNumber;
	
	/**
	 * Address objects used by getTextOutput; if one cannot be built it stays null and the text
	 * output throws.
	 */
	InetAddress static_ip_address_s;
	InetAddress static_netmask_s;
	InetAddress static_gateway_s;
	InetAddress static_dns_server_s;
	
	byte[] static_ip_address_b;
	byte[] static_netmask_b;
	byte[] static_gateway_b;
	byte[] static_dns_server_b;
	
	// Mode enumeration
	public static final int LINK_AUTO = 0;
	public static final int LINK_100MB_FULL = 1;
	public static final int LINK_100MB_HALF = 2;
	public static final int LINK_10MB_FULL = 3;
	public static final int LINK_10MB_HALF = 4;
	
	
	// Constructors
	public ANPacket11() {
		
		this.permanent = 0;
		this.dhcp_enable = false;
		this.automatic_dns = false;
		this.link_mode = LINK_AUTO;
		this.reserved = 0;
		this.static_ip_address = 0;
		this.static_netmask = 0;
		this.static_gateway = 0;
		this.static_dns_server = 0;
		
		
		this.serialNumber = new long[3];
		this.serialNumber[0] = 0L;
		this.serialNumber[1] = 0L;
		this.serialNumber[2] = 0L;
		
		this.static_ip_address_b = new byte[4];
		this.static_netmask_b = new byte[4];
		this.static_gateway_b = new byte[4];
		this.static_dns_server_b = new byte[4];
		
		Arrays.fill(static_ip_address_b, (byte)0x00);
		Arrays.fill(static_netmask_b, (byte)0x00);
		Arrays.fill(static_gateway_b, (byte)0x00);
		Arrays.fill(static_dns_server_b, (byte)0x00);
		
		try {
			static_ip_address_s = InetAddress.getByAddress(this.static_ip_address_b);
			static_netmask_s = InetAddress.getByAddress(this.static_netmask_b);
			static_gateway_s = InetAddress.getByAddress(this.static_gateway_b);
			static_dns_server_s = InetAddress.getByAddress(this.static_dns_server_b);
		} catch(UnknownHostException e) {
			// Four-byte arrays are always valid for getByAddress, so this catch is not reached
			// with these arrays.
			e.printStackTrace();
		}
	}
	
	// Constructor to convert from an ANPacket
	public ANPacket11(ANPacket packet) {
		
		// Whether the configuration is permanent
		this.permanent = (int)packet.data[0];
		
		this.dhcp_enable = false;
		this.automatic_dns  = false;
		
		// Read the first bit of the second byte into dhcp enable
		if( (packet.data[1] & 0b00000001) != 0) {
			this.dhcp_enable = true;
		}
		
		// Read the second bit of the second byte into automatic dns
		if( (packet.data[1] & 0b00000010) != 0) {
			this.automatic_dns = true;
		}
		
		// Read the second byte into Link Mode
		this.link_mode = (packet.data[1] & 0b00011100) >>> 2;
		
		// Read the second byte into Reserved
		this.reserved = (packet.data[1] & 0b11100000) >>> 5;
		
		// Read bytes 3 to 6 into into Static IP
		this.static_ip_address = TypeConversion.bytesToUInt32(packet.data,2);
		
		// Read bytes 7 to 10 into into Static Netmask
		this.static_netmask = TypeConversion.bytesToUInt32(packet.data,6);
		
		// Read bytes 11 to 14 into into Static Gateway
		this.static_gateway = TypeConversion.bytesToUInt32(packet.data,10);
		
		// Read bytes 15 to 18 into into Static DNS Server
		this.static_dns_server = TypeConversion.bytesToUInt32(packet.data,14);
		
		// Put the IP address bytes into an array to create an inetaddress
		this.static_ip_address_b = new byte[4];
		this.static_netmask_b = new byte[4];
		this.static_gateway_b = new byte[4];
		this.static_dns_server_b = new byte[4];
		
		// The same bytes as the long fields, kept in wire order for InetAddress, so 192, 168, 0, 1
		// shows as 192.168.0.1.
		System.arraycopy(packet.data, 2, this.static_ip_address_b, 0, 4);
		System.arraycopy(packet.data, 6, this.static_netmask_b, 0, 4);
		System.arraycopy(packet.data, 10, this.static_gateway_b, 0, 4);
		System.arraycopy(packet.data, 14, this.static_dns_server_b, 0, 4);
		
		this.serialNumber = new long[3];
		// Any length other than 30 leaves the serial number at zero, including lengths over 30.
		if(packet.length==30) {
			this.serialNumber[0] = TypeConversion.bytesToUInt32(packet.data, 18);
			this.serialNumber[1] = TypeConversion.bytesToUInt32(packet.data, 22);
			this.serialNumber[2] = TypeConversion.bytesToUInt32(packet.data, 26);
		}
		
		//Try to make inetAddress
		try {
			static_ip_address_s = InetAddress.getByAddress(this.static_ip_address_b);
			static_netmask_s = InetAddress.getByAddress(this.static_netmask_b);
			static_gateway_s = InetAddress.getByAddress(this.static_gateway_b);
			static_dns_server_s = InetAddress.getByAddress(this.static_dns_server_b);
		} catch(Exception e) {
			System.out.println(e.getMessage());
		}
		
	}
	
	public String serialNumberString() {

		// Each word becomes 8 hex digits, giving 24 in all; for example 0x1A prints as 0000001A.
		return String.format(Locale.ENGLISH, "%08X%08X%08X", serialNumber[0], serialNumber[1], serialNumber[2]);
		
	}
	
	public String linkString() {
		// Values 5 to 7 from the three mode bits fall through to the auto text.
		switch(link_mode) {
			case LINK_AUTO:
				return "Auto Negotiation";
			case LINK_100MB_FULL:
				return "100 Mbps Full Duplex";
			case LINK_100MB_HALF:
				return "100 Mbps Half Duplex";
			case LINK_10MB_FULL:
				return "10 Mbps Full Duplex";
			case LINK_10MB_HALF:
				return "10 Mbps Half Duplex";
		}
		return "Auto Negotiation";
	}
	
	public String getTextOutput() {
		String ret = "";
		
		ret += "--------------------------------- NETWORK SETTINGS ----------------------------\r\n";
		ret += "Permanent = "+ (this.permanent!=0 ? "true":"false") +"\r\n";
		ret += "DHCP Enabled = "+ (this.dhcp_enable ? "true":"false") +"\r\n";
		ret += "Automatic DNS = "+ (this.automatic_dns ? "true":"false") +"\r\n";
		ret += "Link Mode = "+ this.linkString() +"\r\n";
		ret += "Static IP = "+ this.static_ip_address_s.getHostAddress() +"\r\n";
		ret += "Static Netmask = "+ this.static_netmask_s.getHostAddress() +"\r\n";
		ret += "Static Gateway = "+ this.static_gateway_s.getHostAddress() +"\r\n";
		ret += "Static DNS Server = "+ this.static_dns_server_s.getHostAddress() +"\r\n";
		ret += "--------------------------------- NETWORK SETTINGS ----------------------------\r\n";
		return ret;
	}

}
