package com.nordania.anPackets;

public class ANPacket108 {

	public static final int PASS_THROUGH_DATA_MAXIMUM_LENGTH = 255;

	public byte[] passThroughData;

	public ANPacket108(byte[] passThroughData) {
		this.passThroughData = passThroughData;
	}

	public ANPacket108(ANPacket packet) {
		this.passThroughData = new byte[packet.data.length];
		for (int i = 0; i < packet.data.length; i++) {
			this.passThroughData[i] = packet.data[i];
		}
	}

	public ANPacket toANPacket() throws IndexOutOfBoundsException {
		// Array lengths are never negative, so only the upper bound of 255 bytes can trigger the
		// exception.
		if (passThroughData.length < 0 || passThroughData.length > PASS_THROUGH_DATA_MAXIMUM_LENGTH) {
			throw new IndexOutOfBoundsException();
		}

		// The packet ID is 108 whatever the length; passThroughData is copied into a new buffer, so
		// later edits to it do not change the returned packet.
		ANPacket packet = new ANPacket(passThroughData.length, 108);

		for (int i = 0; i < passThroughData.length; i++) {
			packet.data[i] = passThroughData[i];
		}

		return packet;
	}
}
