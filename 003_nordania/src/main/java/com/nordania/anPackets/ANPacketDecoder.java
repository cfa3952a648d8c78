/*
 * Turns a byte stream into packets and packets back into bytes. Each packet is a 5-byte header
 * followed by up to 255 payload bytes. The header holds an LRC byte, the id, the length, and the
 * CRC low byte then high byte. The caller appends received bytes at bufferLength, within
 * bufferSpace(), and then calls packetDecode until it returns null. The public counters add up
 * decoded, discarded and rejected bytes over the decoder's lifetime.
 */
package com.nordania.anPackets;

public class ANPacketDecoder {
	private static final int HEADER_LENGTH = 5;
	private static final int BUFFER_SIZE = 4096;

	public byte[] buffer;
	public int bufferLength;
	public int packetsDecoded;
	public int bytesDecoded;
	public int bytesDiscarded;
	public int lrcErrors;
	public int crcErrors;

	public ANPacketDecoder() {
		buffer = new byte[BUFFER_SIZE];
		bufferLength = 0;
	}

	public int bufferSpace() {
		return BUFFER_SIZE - bufferLength;
	}

	/**
	 * CRC-16-CCITT: polynomial 0x1021, initial value 0xFFFF.
	 */
	private static int crc16(byte[] bytes, int offset, int length) {
		// The CRC register starts at 0xFFFF and takes each byte into its high half, MSB first; an
		// empty payload gives 0xFFFF.
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (bytes[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	private static int lrc(int id, int length, int crc) {
		// Two's complement of the byte sum, so all four header bytes plus the LRC add to zero mod
		// 256. Example: id 1, length 1, crc 0x1234 gives a sum of 0x48, and the LRC is 0xB8.
		return (((id + length + (crc & 0xFF) + ((crc >> 8) & 0xFF)) ^ 0xFF) + 1) & 0xFF;
	}

	/**
	 * Returns the next whole packet in the buffer, or null when there is none. Consumed and
	 * discarded bytes are removed and the rest moved to the front of the buffer.
	 */
	public ANPacket packetDecode() {
		ANPacket packet = null;
		int index = 0;
		// An LRC or CRC mismatch moves the scan on by one byte, so the stream resynchronises on
		// the next valid header.
		while (index + HEADER_LENGTH <= bufferLength) {
			int id = buffer[index + 1] & 0xFF;
			int length = buffer[index + 2] & 0xFF;
			int crc = (buffer[index + 3] & 0xFF) | ((buffer[index + 4] & 0xFF) << 8);
			if ((buffer[index] & 0xFF) != lrc(id, length, crc)) {
				lrcErrors++;
				index++;
				continue;
			}
			// The header is valid but its payload hasn't fully arrived, so the bytes from index
			// onward are kept for the next call.
			if (index + HEADER_LENGTH + length > bufferLength) {
				break;
			}
			if (crc16(buffer, index + HEADER_LENGTH, length) != crc) {
				crcErrors++;
				index++;
				continue;
			}
			packet = new ANPacket(length, id);
			System.arraycopy(buffer, index + HEADER_LENGTH, packet.data, 0, length);
			packetsDecoded++;
			bytesDecoded += HEADER_LENGTH + length;
			// Bytes skipped before this packet count as discarded.
			bytesDiscarded += index;
			index += HEADER_LENGTH + length;
			break;
		}
		if (packet == null) {
			bytesDiscarded += index;
		}
		// Consumed bytes are dropped so the next append starts right after what is left.
		if (index > 0) {
			System.arraycopy(buffer, index, buffer, 0, bufferLength - index);
			bufferLength -= index;
		}
		return packet;
	}

	public static byte[] packetEncode(ANPacket packet) {
		byte[] bytes = new byte[packet.length + HEADER_LENGTH];
		int crc = crc16(packet.data, 0, packet.length);
		bytes[0] = (byte) lrc(packet.id, packet.length, crc);
		bytes[1] = (byte) packet.id;
		bytes[2] = (byte) packet.length;
		bytes[3] = (byte) crc;
		bytes[4] = (byte) (crc >> 8);
		System.arraycopy(packet.data, 0, bytes, HEADER_LENGTH, packet.length);
		return bytes;
	}
}
