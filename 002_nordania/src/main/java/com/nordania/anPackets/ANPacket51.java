package com.nordania.anPackets;

public class ANPacket51 {

	/// Pulse count
	public int pulseCount;
	
	/// Distance (m)
	public float distance;
	
	/// Speed (m/s)
	public float speed;
	
	/// Slip (ratio)
	public float slip;
	
	/// Speed sensor is active / in use by the Kalman filter
	public Boolean active;
	
	public ANPacket51(ANPacket packet) {
		pulseCount = TypeConversion.bytesToInt32(packet.data, 0);
		distance = TypeConversion.bytesToFloat(packet.data, 4);
		speed = TypeConversion.bytesToFloat(packet.data, 8);
		slip = TypeConversion.bytesToFloat(packet.data, 12);
		// Offset 16 follows four 4-byte fields; any nonzero byte means active, so packet.data
		// needs 17 bytes.
		active = packet.data[16] != 0;
	}
	
}
