/*
 * Writes 16- and 32-bit integers at an offset, most significant byte first, keeping only the low
 * bits of the value.
 */
package com.nordania.trimblePackets;

/**
 * Big-endian conversions for the receiver's packets.
 */
public class TypeConversion {
	public static void int16ToBytes(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte) (value >> 8);
		bytes[offset + 1] = (byte) value;
	}

	public static void int32ToBytes(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte) (value >> 24);
		bytes[offset + 1] = (byte) (value >> 16);
		bytes[offset + 2] = (byte) (value >> 8);
		bytes[offset + 3] = (byte) value;
	}
}
