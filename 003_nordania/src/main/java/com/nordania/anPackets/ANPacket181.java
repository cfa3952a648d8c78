package com.nordania.anPackets;

public class ANPacket181
{
	public boolean  permanent;
	public boolean  clearExistingPacketPeriods;
	public int[]   packetID;       /**< Packet ID to set the period for */
	public long[] packetPeriod;   /**< Packet period for each packet ID */

	public ANPacket181 (boolean permanent, boolean clearExistingPacketPeriods, int[] packetID, long[] packetPeriod)
	{
		this.permanent = permanent;
		this.clearExistingPacketPeriods = clearExistingPacketPeriods;
		this.packetID = packetID;
		this.packetPeriod = packetPeriod;
	}

	/**
	 * After two flag bytes each entry is 5 bytes, an ID byte and a uint32 period; a partial
	 * trailing entry is ignored, so length 14 gives 2 entries.
	 */
	public ANPacket181 (ANPacket packet)
	{
		permanent=(packet.data[0]!=0);
		clearExistingPacketPeriods=(packet.data[1]!=0);

		packetID = new int[(packet.length-2)/5];
		packetPeriod = new long[packetID.length];

		int data_start = 2;
		for(int i=0;i<packetID.length;i++)
		{
			packetID[i] = packet.data[data_start] & 0xff;
			packetPeriod[i] = TypeConversion.bytesToUInt32(packet.data,data_start+1);
			data_start = data_start + 5;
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
}
