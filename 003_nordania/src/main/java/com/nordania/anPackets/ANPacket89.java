/*
 * Decodes a 48-byte payload into three blocks of four floats: surge at bytes 0–15, sway at 16–31
 * and heave at 32–47. Element i sits 4·i bytes into its block.
 */
package com.nordania.anPackets;

public class ANPacket89 {

	public final static int LENGTH = 48;

	public float[] surgePoints = new float[4];
	public float[] swayPoints = new float[4];
	public float[] heavePoints = new float[4];

	public ANPacket89(ANPacket packet) {
		for (int i = 0; i < 4; i++) {
			surgePoints[i] = TypeConversion.bytesToFloat(packet.data, 4 * i);
			swayPoints[i] = TypeConversion.bytesToFloat(packet.data, 16 + 4 * i);
			heavePoints[i] = TypeConversion.bytesToFloat(packet.data, 32 + 4 * i);
		}
	}

}
