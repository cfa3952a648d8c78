package com.nordania.trimblePackets;

/**
 * The receiver's packet framing: STX, status, packet type, length, data, checksum, ETX. The
 * checksum is the sum of status, type, length and data bytes, modulo 256.
 */
public class TrimblePacketDecoder {
	private static final int STX = 0x02;
	private static final int ETX = 0x03;
	/**
	 * STX, status, type, length, checksum and ETX: six bytes around the data.
	 */
	private static final int OVERHEAD = 6;
	private static final int BUFFER_SIZE = 4096;

	public byte[] buffer;
	public int bufferLength;

	public TrimblePacketDecoder() {
		buffer = new byte[BUFFER_SIZE];
		bufferLength = 0;
	}

	private static int checksum(byte[] bytes, int offset, int length) {
		int sum = 0;
		for (int i = offset; i < offset + length; i++) {
			sum += bytes[i] & 0xFF;
		}
		return sum & 0xFF;
	}

	/**
	 * Returns the next whole packet in the buffer, or null when there is none. Consumed and
	 * discarded bytes are removed and the rest moved to the front of the buffer.
	 */
	public TrimblePacket packetDecode() {
		TrimblePacket packet = null;
		int index = 0;
		while (index + OVERHEAD <= bufferLength) {
			if ((buffer[index] & 0xFF) != STX) {
				index++;
				continue;
			}
			// One length byte, so a packet carries 0 to 255 data bytes.
			int length = buffer[index + 3] & 0xFF;
			// The frame is incomplete. Stop here and keep it from index, so the rest can be
			// appended.
			if (index + OVERHEAD + length > bufferLength) {
				break;
			}
			int end = index + 4 + length;
			// For length 2 at index 0, the data is at 4–5, the checksum at 6 and ETX at 7. The
			// checksum covers bytes 1 to 5 (length + 3).
			if ((buffer[end + 1] & 0xFF) != ETX || (buffer[end] & 0xFF) != checksum(buffer, index + 1, length + 3)) {
				// Only the STX byte is skipped, because a real frame may start inside the rejected
				// one.
				index++;
				continue;
			}
			packet = new TrimblePacket(length, buffer[index + 2] & 0xFF);
			System.arraycopy(buffer, index + 4, packet.data, 0, length);
			index = end + 2;
			break;
		}
		// Drops everything before index, which is garbage and any consumed packet. A partial frame
		// ends up at buffer[0].
		if (index > 0) {
			System.arraycopy(buffer, index, buffer, 0, bufferLength - index);
			bufferLength -= index;
		}
		return packet;
	}

	public static byte[] commPacketEncode(TrimblePacket packet) {
		byte[] bytes = new byte[packet.length + OVERHEAD];
		bytes[0] = STX;
		// The status byte is always sent as 0.
		bytes[1] = 0;
		bytes[2] = (byte) packet.id;
		// The length must fit one byte (0–255).
		bytes[3] = (byte) packet.length;
		System.arraycopy(packet.data, 0, bytes, 4, packet.length);
		bytes[packet.length + 4] = (byte) checksum(bytes, 1, packet.length + 3);
		bytes[packet.length + 5] = ETX;
		return bytes;
	}
}
