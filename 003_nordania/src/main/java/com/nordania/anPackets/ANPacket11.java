package com.nordania.anPackets;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ANPacket11 
{
	public boolean permanent;
	public boolean dhcpMode;
	public InetAddress ipAddress;
	public InetAddress netmask;
	public InetAddress gateway;
	public InetAddress dnsServer;
	private Integer targetDevice;
	
	public static final int LENGTH = 30;
	
	public ANPacket11 (ANPacket packet)
	{
		this(packet,null);
	}

	/**
	 * A target device of 19 reads addresses in byte order as sent; any other value, null included,
	 * reverses each 4-byte group.
	 */
	public ANPacket11 (ANPacket packet, Integer targetDevice )
	{
		this.targetDevice = targetDevice;
		permanent=(packet.data[0]!=0);
		dhcpMode=(packet.data[1]!=0);
		// On UnknownHostException the trace is printed and any address not yet parsed stays null.
		try {
			ipAddress = bytestoInetAddress( packet.data, 2, targetDevice );
			netmask = bytestoInetAddress( packet.data, 6, targetDevice );
			gateway = bytestoInetAddress( packet.data, 10, targetDevice );
			dnsServer = bytestoInetAddress( packet.data, 14, targetDevice );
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
		// getByName on a literal address does no lookup, so the exception is not expected here.
		try { //default all addresses to 0.0.0.0
			ipAddress = InetAddress.getByName("0.0.0.0");
			netmask = InetAddress.getByName("0.0.0.0");
			gateway = InetAddress.getByName("0.0.0.0");
			dnsServer = InetAddress.getByName("0.0.0.0");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Bytes 18-29 are written as zero, so only the first 18 carry the flags and four addresses.
	 */
	public ANPacket toANPacket()
	{
		ANPacket packet = new ANPacket( LENGTH, 11 );
		packet.data[0] = (byte)(permanent?1:0);
		packet.data[1] = (byte)(dhcpMode?1:0);
		iNetAddresstoBytes( ipAddress, packet.data, 2, targetDevice );
		iNetAddresstoBytes( netmask, packet.data, 6, targetDevice );
		iNetAddresstoBytes( gateway, packet.data, 10, targetDevice );
		iNetAddresstoBytes( dnsServer, packet.data, 14, targetDevice );
		// Zeroes the trailing 12 bytes of the 30-byte packet.
		for( int i=18;i<30;i++ ) packet.data[i]=0;
		return packet;
	}
	
	static public InetAddress bytestoInetAddress( byte[] buffer, int index ) throws UnknownHostException {
		return bytestoInetAddress( buffer, index, null );
	}
	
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
	
	/**
	 * Must mirror bytestoInetAddress for the same targetDevice, or a round trip reverses the
	 * address; IPv6 addresses would give the wrong bytes.
	 */
	static public void iNetAddresstoBytes( InetAddress inetAddress, byte[] buffer, int index, Integer targetDevice ) {
		if (targetDevice!=null && targetDevice==19)
		{
			System.arraycopy( inetAddress.getAddress(), 0, buffer, index, 4 );
		}
		else
		{
			byte[] ipv4bytes = inetAddress.getAddress();
			for( int i=0;i<4;++i )
				buffer[index+i] = ipv4bytes[3-i]; //un-big-endian
		}
	}
}
