/*
 * Carries pass-through data: one route byte followed by up to 254 payload bytes. It is either
 * decoded from a received packet or built from fields, then encoded back as packet ID 10.
 */
package com.nordania.anPackets;

import java.util.Arrays;

public class ANPacket10 
{
	public int passThroughRoute;
	public byte [] passThroughData;

	static public final int PRIMARY=0;
	static public final int GPIO_1_AND_2=1;
	static public final int AUXILIARY_RS232=2;
	static public final int GPIO_EMULATION=3;
	static public final int AUXILIARY_EMULATION=4;
	static public final int GNSS_RECEIVER_1=5;
	static public final int GNSS_RECEIVER_2=6;
	static public final int PASS_THROUGH_ROUTE_MAXIMUM=6;
	static public final int PASS_THROUGH_DATA_MAXIMUM_LENGTH=254;
	
	public ANPacket10(int passThroughRoute, byte [] passThroughData)
	{
		this.passThroughRoute=passThroughRoute;
		this.passThroughData=passThroughData;
	}
	
	public ANPacket10 (ANPacket packet)
	{
		if( packet==null || packet.length<1 )
		{
			// A null or empty packet gives route -1, which toANPacket rejects, so such an instance
			// cannot be re-encoded.
			passThroughRoute=-1;
			passThroughData=new byte[0];
		}
		else
		{
			passThroughRoute=((int)packet.data[0] & 0xFF);
			// A 1-byte packet leaves an empty payload; longer packets copy every byte after the
			// route.
			passThroughData = Arrays.copyOfRange(packet.data, 1, packet.length);
		}
	}
	
	public ANPacket toANPacket() throws IndexOutOfBoundsException
	{
		if(passThroughData.length<0 || passThroughData.length>254)
		{
			throw new IndexOutOfBoundsException();
		}
		if(passThroughRoute<0||passThroughRoute>6)
		{
			throw new IndexOutOfBoundsException();
		}
		// The packet is one byte longer than the payload to hold the route byte, so 254 data bytes
		// give length 255.
		ANPacket packet=new ANPacket(passThroughData.length+1,10 );
		packet.data[0]=(byte)(passThroughRoute & 0xFF);
		for(int i=0;i<passThroughData.length;i++)
		{
			packet.data[1+i]=passThroughData[i];
		}
		
		return packet;
	}
}
