/*
 * Checks that anPackets TypeConversion is little-endian at any offset, that signed and unsigned
 * reads of the same bytes differ as expected, and that floats and doubles round-trip.
 */
package com.nordania.anPackets;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TypeConversionTest {

	@Test
	void integersAreLittleEndianAtTheirOffset() {
		byte[] bytes = new byte[12];
		TypeConversion.uint32ToBytes(bytes, 1, 0xF1020304L);
		// 0xF1020304 written at offset 1 lands as 04 03 02 F1, and byte 0 is left untouched.
		assertArrayEquals(new byte[] {0, 4, 3, 2, (byte) 0xF1}, java.util.Arrays.copyOf(bytes, 5));
		assertEquals(0xF1020304L, TypeConversion.bytesToUInt32(bytes, 1));
		assertEquals(0xF1020304, TypeConversion.bytesToInt32(bytes, 1));

		TypeConversion.int32ToBytes(bytes, 0, -2);
		assertEquals(-2, TypeConversion.bytesToInt32(bytes, 0));
		assertEquals(0xFFFFFFFEL, TypeConversion.bytesToUInt32(bytes, 0));

		TypeConversion.int16ToBytes(bytes, 5, -300);
		assertEquals(-300, TypeConversion.bytesToInt16(bytes, 5));
		// Read unsigned, -300 becomes 65536 - 300 = 65236.
		assertEquals(65236, TypeConversion.bytesToUInt16(bytes, 5));

		bytes = new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) 0x80};
		assertEquals(0x8007060504030201L, TypeConversion.bytesToInt64(bytes, 0));
	}

	@Test
	void floatsAndDoublesRoundTrip() {
		byte[] bytes = new byte[12];
		TypeConversion.floatToBytes(bytes, 2, -1.5f);
		assertEquals(Float.floatToIntBits(-1.5f), TypeConversion.bytesToInt32(bytes, 2));
		assertEquals(-1.5f, TypeConversion.bytesToFloat(bytes, 2));
		TypeConversion.doubleToBytes(bytes, 3, Math.PI);
		assertEquals(Math.PI, TypeConversion.bytesToDouble(bytes, 3));
		// Offset 3 + 7 is the double's most significant byte, which holds the sign and top
		// exponent bits of PI.
		assertEquals(0x40, bytes[10]);
	}
}
