/*
 * Checks ANPacketDecoder's encoding and decoding, including the frame layout, resynchronisation
 * after bad bytes and the waiting on a partial frame. Bytes go straight into the decoder's public
 * buffer and length.
 */
package com.nordania.anPackets;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ANPacketDecoderTest {

	/**
	 * The length comes from the number of bytes. Each int is cut to a byte, so 0xFF and 0x80 are
	 * stored as -1 and -128.
	 */
	private static ANPacket packet(int id, int... bytes) {
		ANPacket packet = new ANPacket(bytes.length, id);
		for (int i = 0; i < bytes.length; i++) {
			packet.data[i] = (byte) bytes[i];
		}
		return packet;
	}

	/**
	 * The bytes must fit into the space left in the buffer, otherwise arraycopy throws.
	 */
	private static void append(ANPacketDecoder decoder, byte[] bytes) {
		System.arraycopy(bytes, 0, decoder.buffer, decoder.bufferLength, bytes.length);
		decoder.bufferLength += bytes.length;
	}

	@Test
	void encodedPacketDecodesBack() {
		ANPacket sent = packet(200, 1, 2, 0xFF, 0x80);
		byte[] frame = ANPacketDecoder.packetEncode(sent);
		// The frame has a check byte, the id, the length, two CRC bytes and then the data, so it
		// has five header bytes.
		assertArrayEquals(new byte[] {(byte) 200, 4}, new byte[] {frame[1], frame[2]});
		// the CRC-16-CCITT of the data, low byte first: 0x29B1 is the check value of "123456789"
		byte[] check = "123456789".getBytes();
		ANPacket checkPacket = new ANPacket(check.length, 20);
		checkPacket.data = check;
		byte[] checkFrame = ANPacketDecoder.packetEncode(checkPacket);
		assertArrayEquals(new byte[] {(byte) 0xB1, 0x29}, new byte[] {checkFrame[3], checkFrame[4]});
		// Worked example: 20 + 9 + 177 + 41 = 247, which inverted gives 8, plus one gives 9, so
		// the check byte is the negated sum of the other header bytes.
		assertEquals((byte) (((20 + 9 + 0xB1 + 0x29) ^ 0xFF) + 1), checkFrame[0]);

		ANPacketDecoder decoder = new ANPacketDecoder();
		append(decoder, frame);
		ANPacket received = decoder.packetDecode();
		assertEquals(200, received.id);
		assertEquals(4, received.length);
		assertArrayEquals(sent.data, received.data);
		assertEquals(0, decoder.bufferLength);
		assertNull(decoder.packetDecode());
		assertEquals(1, decoder.packetsDecoded);
		// 9 bytes are 5 header bytes plus 4 data bytes.
		assertEquals(9, decoder.bytesDecoded);
	}

	@Test
	void encodesOnlyThePacketLength() {
		ANPacket sent = packet(20, 7, 8, 9);
		sent.length = 2;
		assertEquals(7, ANPacketDecoder.packetEncode(sent).length);
	}

	@Test
	void resyncsAfterGarbageAndCorruptFrames() {
		ANPacketDecoder decoder = new ANPacketDecoder();
		byte[] corrupt = ANPacketDecoder.packetEncode(packet(3, 10, 20, 30));
		// Byte 6 is the second data byte, so the CRC of this frame fails while its header stays
		// valid.
		corrupt[6] ^= 0x55;
		append(decoder, new byte[] {0x11, 0x22, 0x33});
		append(decoder, corrupt);
		append(decoder, ANPacketDecoder.packetEncode(packet(28, 5)));

		ANPacket received = decoder.packetDecode();
		assertEquals(28, received.id);
		assertEquals(5, received.data[0]);
		// The error counters only need to be at least one, because scanning through the garbage
		// may hit several false headers. The discarded count is exact: 3 garbage bytes plus the
		// 8-byte corrupt frame.
		assertTrue(decoder.crcErrors >= 1);
		assertTrue(decoder.lrcErrors >= 1);
		assertEquals(11, decoder.bytesDiscarded);
		assertEquals(0, decoder.bufferLength);
	}

	@Test
	void partialFrameWaitsAtTheFrontForTheRest() {
		ANPacketDecoder decoder = new ANPacketDecoder();
		byte[] frame = ANPacketDecoder.packetEncode(packet(1, 20, 28));
		append(decoder, new byte[] {0x7F});
		// The garbage byte plus four frame bytes, which is less than the five-byte header, so
		// decoding has to wait.
		append(decoder, java.util.Arrays.copyOf(frame, 4));
		assertNull(decoder.packetDecode());
		// The garbage byte is dropped and the four frame bytes are moved to the front, ready for
		// the rest.
		assertEquals(4, decoder.bufferLength);
		assertEquals(frame[0], decoder.buffer[0]);
		append(decoder, java.util.Arrays.copyOfRange(frame, 4, frame.length));
		assertEquals(1, decoder.packetDecode().id);
	}
}
