package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

/**
 * Holds the dual antenna configuration the device last reported (packet 196, 17 bytes: permanent
 * byte, options u16, automatic offset orientation byte, a reserved byte, manual offset X/Y/Z
 * floats). Nothing opens a window for it.
 */
public class DualAntennaConfiguration {

	private Main main;
	boolean permanent;
	int options;
	int automaticOffsetOrientation;
	float[] manualOffset = new float[3];

	public DualAntennaConfiguration(Main main) {
		this.main = main;
	}

	public void update(ANPacket packet) {
		// Other ids or lengths are ignored, and the held values stay as they were.
		if (packet.id == 196 && packet.length == 17) {
			permanent = packet.data[0] != 0;
			options = TypeConversion.bytesToUInt16(packet.data, 1);
			automaticOffsetOrientation = packet.data[3] & 0xFF;
			// Byte 4 is reserved and skipped. The floats sit at 5, 9 and 13.
			manualOffset = new float[] {TypeConversion.bytesToFloat(packet.data, 5), TypeConversion.bytesToFloat(packet.data, 9),
					TypeConversion.bytesToFloat(packet.data, 13)};
		}
	}
}
