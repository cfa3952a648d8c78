/*
 * Splits a packet into 24-byte device-information records, decodes each one with ANPacket3, and
 * compares two such lists record by record.
 */
package com.nordania.anPackets;

import java.util.Arrays;

public class ANPacket14
{
	private final int SUBCOMPONENT_LENGTH = 24; //length of each packet 3 subcomponent
	private final int MAX_SUBCOMPONENTS = 10; //upper limit on the number of subcomponents accepted
	public ANPacket3[] subcomponents;
	
	public ANPacket14()
	{
	}
	
	public ANPacket14 (ANPacket packet)
	{
		// A length that is not a multiple of 24, or more than ten records (over 240 bytes), leaves
		// subcomponents null, which isPacketValid reports as invalid; length 0 gives a valid empty
		// array.
		if( packet.length % SUBCOMPONENT_LENGTH != 0 ) return;
		int total_subcomponents = packet.length/SUBCOMPONENT_LENGTH;
		if( total_subcomponents>MAX_SUBCOMPONENTS ) return;
		subcomponents = new ANPacket3[total_subcomponents];
		for( int i=0; i<total_subcomponents; i++ )
			subcomponents[i] = new ANPacket3(Arrays.copyOfRange(packet.data, i*SUBCOMPONENT_LENGTH, (i+1)*SUBCOMPONENT_LENGTH));
	}
	
	public Boolean isPacketValid()
	{
		if( subcomponents == null ) return false;
		return true;
	}
	
	public int totalSubcomponents()
	{
		if( subcomponents == null ) return 0;
		return subcomponents.length;
	}
	
	public int compareTo( ANPacket14 packet )
	{
		// Returns 1 on any difference in count or in a record, as judged by ANPacket3.compareTo
		// returning 1, and 0 only when every record matches.
		if( subcomponents == null || packet.subcomponents.length != subcomponents.length ) return 1;
		for(int i=0; i< subcomponents.length; i++ )
			if( subcomponents[i].compareTo(packet.subcomponents[i])==1 ) return 1;
		return 0;
	}
}
