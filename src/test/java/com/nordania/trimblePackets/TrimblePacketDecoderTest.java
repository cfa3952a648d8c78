package com.nordania.trimblePackets;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TrimblePacketDecoderTest {

	private static void append(TrimblePacketDecoder decoder, byte[] bytes, int offset, int length) {
		System.arraycopy(bytes, offset, decoder.buffer, decoder.bufferLength, length);
		decoder.bufferLength += length;
	}

	@Test
	void encodedPacketDecodesBack() {
		TrimblePacket sent = new TrimblePacket(8, 0x9B);
		TypeConversion.int32ToBytes(sent.data, 0, 0x12345678);
		TypeConversion.int16ToBytes(sent.data, 4, 0xABCD);
		sent.length = 6;
		byte[] frame = TrimblePacketDecoder.commPacketEncode(sent);
		// STX, status, type, length, data (big-endian fields), checksum of status to data, ETX
		assertArrayEquals(new byte[] {2, 0, (byte) 0x9B, 6, 0x12, 0x34, 0x56, 0x78, (byte) 0xAB, (byte) 0xCD, 0x2D, 3}, frame);

		// a stray byte first, and the frame arriving in two parts
		TrimblePacketDecoder decoder = new TrimblePacketDecoder();
		decoder.buffer[decoder.bufferLength++] = 0x55;
		append(decoder, frame, 0, 5);
		assertNull(decoder.packetDecode());
		append(decoder, frame, 5, frame.length - 5);
		TrimblePacket received = decoder.packetDecode();
		assertEquals(0x9B, received.id);
		assertEquals(6, received.length);
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78, (byte) 0xAB, (byte) 0xCD}, received.data);
		assertEquals(0, decoder.bufferLength);
	}

	@Test
	void corruptFrameIsSkipped() {
		TrimblePacket packet = new TrimblePacket(3, 0x9F);
		packet.data[0] = 6;
		packet.data[1] = 2;
		byte[] bad = TrimblePacketDecoder.commPacketEncode(packet);
		bad[5]++;
		byte[] good = TrimblePacketDecoder.commPacketEncode(packet);
		TrimblePacketDecoder decoder = new TrimblePacketDecoder();
		append(decoder, bad, 0, bad.length);
		append(decoder, good, 0, good.length);
		TrimblePacket received = decoder.packetDecode();
		assertArrayEquals(packet.data, received.data);
		assertNull(decoder.packetDecode());
	}
}
