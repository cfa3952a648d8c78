/*
 * Reads and writes numbers as little-endian bytes at any offset in a byte array. Signed, float and
 * double forms reuse the unsigned helpers and reinterpret the raw bits.
 */
package com.nordania.anPackets;

/**
 * Little-endian conversions between packet bytes and numbers.
 */
public class TypeConversion {
	private static long bytesToUnsigned(byte[] bytes, int offset, int count) {
		long value = 0;
		// Starts at the last, most significant byte and shifts each earlier one in; bytes {0x34,
		// 0x12} give 0x1234.
		for (int i = count - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[offset + i] & 0xFF);
		}
		return value;
	}

	private static void unsignedToBytes(byte[] bytes, int offset, int count, long value) {
		for (int i = 0; i < count; i++) {
			// Writes the low byte first; bits above 8 * count are dropped.
			bytes[offset + i] = (byte) (value >> (8 * i));
		}
	}

	public static float bytesToFloat(byte[] bytes, int offset) {
		return Float.intBitsToFloat(bytesToInt32(bytes, offset));
	}

	public static double bytesToDouble(byte[] bytes, int offset) {
		return Double.longBitsToDouble(bytesToInt64(bytes, offset));
	}

	public static long bytesToUInt32(byte[] bytes, int offset) {
		return bytesToUnsigned(bytes, offset, 4);
	}

	public static int bytesToUInt16(byte[] bytes, int offset) {
		return (int) bytesToUnsigned(bytes, offset, 2);
	}

	public static int bytesToInt32(byte[] bytes, int offset) {
		// The int cast keeps the bit pattern, so bytes FF FF FF FF give -1, while bytesToUInt32
		// gives 4294967295.
		return (int) bytesToUnsigned(bytes, offset, 4);
	}

	public static int bytesToInt16(byte[] bytes, int offset) {
		// The short cast sign-extends, so bytes FF FF give -1, while bytesToUInt16 gives 65535.
		return (short) bytesToUnsigned(bytes, offset, 2);
	}

	public static long bytesToInt64(byte[] bytes, int offset) {
		return bytesToUnsigned(bytes, offset, 8);
	}

	public static void int32ToBytes(byte[] bytes, int offset, int value) {
		unsignedToBytes(bytes, offset, 4, value);
	}

	public static void uint32ToBytes(byte[] bytes, int offset, long value) {
		unsignedToBytes(bytes, offset, 4, value);
	}

	public static void int16ToBytes(byte[] bytes, int offset, int value) {
		unsignedToBytes(bytes, offset, 2, value);
	}

	public static void floatToBytes(byte[] bytes, int offset, float value) {
		int32ToBytes(bytes, offset, Float.floatToIntBits(value));
	}

	public static void doubleToBytes(byte[] bytes, int offset, double value) {
		unsignedToBytes(bytes, offset, 8, Double.doubleToLongBits(value));
	}
}
