/*
 * Holds Ethernet network settings. The decoder reads a permanent flag, a DHCP byte, four IPv4
 * addresses and, in a 30-byte packet, three serial-number words; toANPacket writes the settings
 * back as a 30-byte packet with ID 11. Addresses pass through bytestoInetAddress and
 * iNetAddresstoBytes, which keep the wire byte order when targetDevice is 19 and reverse it
 * otherwise, so decoding and encoding with the same target round-trip. The decoder also fills a
 * second set of fields, the DHCP bits, the link mode and the *_s addresses, that only
 * getTextOutput and linkString read.
 */
package com.nordania.anPackets;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;

public class ANPacket11 
{
	public boolean permanent;
	public boolean dhcpMode;
	public InetAddress ipAddress;
	public InetAddress netmask;
	public InetAddress gateway;
	public InetAddress dnsServer;
	/**
	 * Null selects the default reversed byte order and 19 selects wire order in every address
	 * conversion; it is kept so toANPacket writes addresses the same way they were read.
	 */
	private Integer targetDevice;
	
	// The 002 device's reading of the same bytes, for getTextOutput: byte 1 holds DHCP enable (bit
	// 0), automatic DNS (bit 1) and the link mode (bits 2-4); addresses are taken in byte order as
	// sent, and the serial number words follow at 18 in a 30-byte packet.
	public boolean dhcp_enable;
	public boolean automatic_dns;
	public int link_mode;
	public long[] serialNumber = new long[3];
	InetAddress static_ip_address_s;
	InetAddress static_netmask_s;
	InetAddress static_gateway_s;
	InetAddress static_dns_server_s;
	
	public static final int LENGTH = 30;
	
	// Mode enumeration
	public static final int LINK_AUTO = 0;
	public static final int LINK_100MB_FULL = 1;
	public static final int LINK_100MB_HALF = 2;
	public static final int LINK_10MB_FULL = 3;
	public static final int LINK_10MB_HALF = 4;
	
	public ANPacket11 (ANPacket packet)
	{
		this(packet,null);
	}

	public ANPacket11 (ANPacket packet, Integer targetDevice )
	{
		this.targetDevice = targetDevice;
		permanent=(packet.data[0]!=0);
		dhcpMode=(packet.data[1]!=0);
		// dhcpMode is true for any nonzero byte 1, while these fields split that byte: 0b00010101
		// gives dhcp_enable true, automatic_dns false and link_mode (0b10100 >>> 2) = 5.
		dhcp_enable = (packet.data[1] & 0b00000001) != 0;
		automatic_dns = (packet.data[1] & 0b00000010) != 0;
		link_mode = (packet.data[1] & 0b00011100) >>> 2;
		// Serial words are read only from a full 30-byte packet; otherwise serialNumber stays all
		// zero.
		if(packet.length==30) {
			serialNumber[0] = TypeConversion.bytesToUInt32(packet.data, 18);
			serialNumber[1] = TypeConversion.bytesToUInt32(packet.data, 22);
			serialNumber[2] = TypeConversion.bytesToUInt32(packet.data, 26);
		}
		// InetAddress.getByAddress raises UnknownHostException only for an array of illegal
		// length, and every array passed here has four bytes.
		try {
			ipAddress = bytestoInetAddress( packet.data, 2, targetDevice );
			netmask = bytestoInetAddress( packet.data, 6, targetDevice );
			gateway = bytestoInetAddress( packet.data, 10, targetDevice );
			dnsServer = bytestoInetAddress( packet.data, 14, targetDevice );
			// These copies always take bytes 2–17 in wire order, whatever targetDevice is, unlike
			// ipAddress and the others, which reverse them unless the target is 19.
			static_ip_address_s = InetAddress.getByAddress( Arrays.copyOfRange( packet.data, 2, 6 ) );
			static_netmask_s = InetAddress.getByAddress( Arrays.copyOfRange( packet.data, 6, 10 ) );
			static_gateway_s = InetAddress.getByAddress( Arrays.copyOfRange( packet.data, 10, 14 ) );
			static_dns_server_s = InetAddress.getByAddress( Arrays.copyOfRange( packet.data, 14, 18 ) );
			}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
	}
	
	public ANPacket11()
	{
		this((Integer)null);
	}
	
	public ANPacket11( Integer targetDevice ) {
		this.targetDevice = targetDevice;
		permanent = true;
		dhcpMode = true;
		try { //default all addresses to 0.0.0.0
			ipAddress = InetAddress.getByName("0.0.0.0");
			netmask = InetAddress.getByName("0.0.0.0");
			gateway = InetAddress.getByName("0.0.0.0");
			dnsServer = InetAddress.getByName("0.0.0.0");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	public ANPacket toANPacket()
	{
		ANPacket packet = new ANPacket( LENGTH, 11 );
		packet.data[0] = (byte)(permanent?1:0);
		// Byte 1 is written as 0 or 1, so decoding the result gives dhcp_enable equal to dhcpMode,
		// automatic_dns false and link_mode 0.
		packet.data[1] = (byte)(dhcpMode?1:0);
		iNetAddresstoBytes( ipAddress, packet.data, 2, targetDevice );
		iNetAddresstoBytes( netmask, packet.data, 6, targetDevice );
		iNetAddresstoBytes( gateway, packet.data, 10, targetDevice );
		iNetAddresstoBytes( dnsServer, packet.data, 14, targetDevice );
		// Bytes 18–29, where a decoded packet carries the serial words, are sent as zeros.
		for( int i=18;i<30;i++ ) packet.data[i]=0;
		return packet;
	}
	
	static public InetAddress bytestoInetAddress( byte[] buffer, int index ) throws UnknownHostException {
		return bytestoInetAddress( buffer, index, null );
	}
	
	/**
	 * Reads buffer[index] to buffer[index+3], so index+3 must lie within the buffer.
	 */
	static public InetAddress bytestoInetAddress( byte[] buffer, int index, Integer targetDevice ) throws UnknownHostException {
		byte[] ipv4bytes;
		if (targetDevice!=null && targetDevice==19)
		{
			ipv4bytes = new byte[] {buffer[index], buffer[index+1], buffer[index+2], buffer[index+3]};
		}
		else
		{
			ipv4bytes = new byte[]{buffer[index+3], buffer[index+2], buffer[index+1], buffer[index]}; //bigendian
		}

		return InetAddress.getByAddress(ipv4bytes);
	}
	
	static public void iNetAddresstoBytes( InetAddress inetAddress, byte[] buffer, int index ) {
		iNetAddresstoBytes(inetAddress, buffer, index, null);
	}
	
	static public void iNetAddresstoBytes( InetAddress inetAddress, byte[] buffer, int index, Integer targetDevice ) {
		// Both branches write exactly four bytes starting at index, so inetAddress is expected to
		// be an IPv4 address.
		if (targetDevice!=null && targetDevice==19)
		{
			System.arraycopy( inetAddress.getAddress(), 0, buffer, index, 4 );
		}
		else
		{
			byte[] ipv4bytes = inetAddress.getAddress();
			// Writes the address bytes reversed, the inverse of the default branch of
			// bytestoInetAddress.
			for( int i=0;i<4;++i )
				buffer[index+i] = ipv4bytes[3-i]; //un-big-endian
		}
	}
	
	public String serialNumberString() {
		// Each word prints as eight upper-case hex digits, 24 characters in all; a packet shorter
		// than 30 bytes gives all zeros.
		return String.format(Locale.ENGLISH, "%08X%08X%08X", serialNumber[0], serialNumber[1], serialNumber[2]);
	}
	
	public String linkString() {
		// link_mode holds three bits (0–7), so values 5–7 fall through to the Auto Negotiation
		// default.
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
	
	/**
	 * Only for a decoded packet: the addresses it prints are null otherwise.
	 */
	public String getTextOutput() {
		String ret = "";
		
		ret += "--------------------------------- NETWORK SETTINGS ----------------------------\r\n";
		ret += "Permanent = "+ (this.permanent ? "true":"false") +"\r\n";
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
