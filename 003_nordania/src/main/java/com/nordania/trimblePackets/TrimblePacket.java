/*
 * Holds a receiver packet's type id, length and length-sized data array.
 */
package com.nordania.trimblePackets;

public class TrimblePacket {
	public int id;
	public int length;
	public byte[] data;

	public TrimblePacket(int length, int id) {
		this.length = length;
		this.id = id;
		data = new byte[length];
	}
}
