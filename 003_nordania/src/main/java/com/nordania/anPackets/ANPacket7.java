/*
 * Encodes a transfer chunk with a 16-byte header. The header holds the unique ID, data index and
 * total size as uint32 at offsets 0, 4 and 8, then the encoding byte at 12, the metadata-type byte
 * at 13 and a 16-bit metadata length at 14. The metadata and then packetData follow. Both arrays
 * default to empty, so a header-only packet can be built without setting them.
 */
package com.nordania.anPackets;

public class ANPacket7 {

	public long uniqueId;
	public long dataIndex;
	public long totalSize;
	public int dataEncoding;
	public int metadataType;

	public byte[] metadata = new byte[0];
	public byte[] packetData = new byte[0];

	public static final int HEADER_LENGTH = 16;

	public static final int FILE_TRANSFER_ENCODING_BINARY = 0;
	public static final int FILE_TRANSFER_ENCODING_AES256 = 1;

	public static final int FILE_TRANSFER_METADATA_NONE = 0;
	public static final int FILE_TRANSFER_METADATA_EXTENDED_ANPP = 1;
	public static final int FILE_TRANSFER_METADATA_UTF8_FILENAME = 2;
	public static final int FILE_TRANSFER_METADATA_AN_FIRMWARE = 3;

	public static final int AN_FIRMWARE_METADATA_SIZE = 48;
	public static final int AN_FIRMWARE_PAYLOAD_SIZE = 224;



	public ANPacket toANPacket() {

		// With the firmware sizes, 48 bytes of metadata and 224 of payload, the length is 16 + 48
		// + 224 = 288.
		ANPacket packet = new ANPacket(HEADER_LENGTH + metadata.length + packetData.length, 9);

		TypeConversion.uint32ToBytes(packet.data, 0, uniqueId);
		TypeConversion.uint32ToBytes(packet.data, 4, dataIndex);
		TypeConversion.uint32ToBytes(packet.data, 8, totalSize);
		packet.data[12] = (byte) (dataEncoding & 0xFF);
		packet.data[13] = (byte) (metadataType & 0xFF);
		// Storing the metadata length lets a reader find where packetData starts, at 16 +
		// metadata.length.
		TypeConversion.int16ToBytes(packet.data, 14, metadata.length);
		for (int i = 0; i < metadata.length; i++) {
			packet.data[16 + i] = metadata[i];
		}
		for (int i = 0; i < packetData.length; i++) {
			packet.data[16 + metadata.length + i] = packetData[i];
		}

		return packet;
	}
}
