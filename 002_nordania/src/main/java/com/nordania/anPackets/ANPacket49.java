package com.nordania.anPackets;

public class ANPacket49 {

	/// System time. Seconds elapsed since the IMU was powered on (seconds)
	public long runningTimeSeconds;
	
	/// System time. Microseconds of the current second (microseconds)
	public long microseconds;
	
	public ANPacket49() {
		runningTimeSeconds = 0;
		microseconds = 0;
	}
	
	/**
	 * Both values are unsigned 32-bit words held in long, so they never come out negative.
	 */
	public ANPacket49(ANPacket packet) {
		runningTimeSeconds = TypeConversion.bytesToUInt32(packet.data, 0);
		microseconds = TypeConversion.bytesToUInt32(packet.data, 4);
	}
	
}
