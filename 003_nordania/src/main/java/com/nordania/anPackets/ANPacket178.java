package com.nordania.anPackets;

public class ANPacket178
{
	public boolean sledTempGood;
	public boolean sledMPDGood;
	public boolean sledITECGood;
	/**
	 * The 4-byte packet carries no streamer or axis counts: they stay 0 and their failure
	 * strings read "None".
	 */
	public int streamerErrorCount;
	public int[] axisErrorCount = new int[3];
	public static final int LENGTH = 4;
	/**
	 * A set bit means a fault, so a field is true when its bit is clear: status 5 gives
	 * temperature and ITEC bad, MPD good.
	 */
	public ANPacket178( ANPacket packet )
	{
		long sledStatus = TypeConversion.bytesToUInt32(packet.data,0);
		sledTempGood = (sledStatus & 1) == 0;
		sledMPDGood = (sledStatus & 2) == 0;
		sledITECGood = (sledStatus & 4) == 0;
	}

	public String streamerFailureString()
	{
		return "None";
	}

	public String axisFailureString(int axis)
	{
		return "None";
	}
}
