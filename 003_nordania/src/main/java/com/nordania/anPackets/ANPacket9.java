/*
 * Encodes a data chunk as packet 9. The unique ID and data index go in as uint32 at offsets 0 and
 * 4, and packetData is copied from byte 8 on.
 */
package com.nordania.anPackets;

public class ANPacket9 {

	public long uniqueId;
	public long dataIndex;

	public byte[] packetData = new byte[0];

	public static final int HEADER_LENGTH = 8;

	public ANPacket toANPacket() {

		ANPacket packet = new ANPacket(HEADER_LENGTH + packetData.length, 9);

		TypeConversion.uint32ToBytes(packet.data, 0, uniqueId);
		TypeConversion.uint32ToBytes(packet.data, 4, dataIndex);
		for (int i = 0; i < packetData.length; i++) {
			packet.data[HEADER_LENGTH + i] = packetData[i];
		}

		return packet;
	}
}
