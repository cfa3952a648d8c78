/*
 * Holds one packet: its id, its payload length and a payload array of exactly that length.
 */
package com.nordania.anPackets;

public class ANPacket {
	public int id;
	public int length;
	public byte[] data;

	public ANPacket(int length, int id) {
		this.length = length;
		this.id = id;
		data = new byte[length];
	}
}
