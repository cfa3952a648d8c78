/*
 * Converts between a raw byte payload and packet 109. The byte-array constructor keeps the
 * caller's array as it is. The ANPacket constructor copies the packet's data, and toANPacket
 * copies it again into a new packet.
 */
package com.nordania.anPackets;

public class ANPacket109 {

	public static final int PASS_THROUGH_DATA_MAXIMUM_LENGTH = 255;

	public byte[] passThroughData;

	public ANPacket109(byte[] passThroughData) {
		this.passThroughData = passThroughData;
	}

	public ANPacket109(ANPacket packet) {
		this.passThroughData = new byte[packet.data.length];
		for (int i = 0; i < packet.data.length; i++) {
			this.passThroughData[i] = packet.data[i];
		}
	}

	public ANPacket toANPacket() throws IndexOutOfBoundsException {
		// A payload over 255 bytes throws IndexOutOfBoundsException before any packet is built.
		if (passThroughData.length < 0 || passThroughData.length > PASS_THROUGH_DATA_MAXIMUM_LENGTH) {
			throw new IndexOutOfBoundsException();
		}

		// The packet ID is 109.
		ANPacket packet = new ANPacket(passThroughData.length, 109);

		for (int i = 0; i < passThroughData.length; i++) {
			packet.data[i] = passThroughData[i];
		}

		return packet;
	}
}
