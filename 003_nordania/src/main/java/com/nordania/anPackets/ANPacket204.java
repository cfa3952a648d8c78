/*
 * Holds the packet 204 device-name setting: a permanent-flag byte, a 32-byte UTF-8 name and 32
 * reserved bytes, 65 in all. An instance comes either from a received packet or from the empty
 * constructor. setDeviceName fills the name buffer, and toANPacket writes the flag and name bytes
 * but never the reserved ones.
 */
package com.nordania.anPackets;

import java.nio.charset.StandardCharsets;

public class ANPacket204 {
	public boolean permanent;

	private byte[] deviceName;

	public final static int DEVICE_NAME_LENGTH = 32;
	public final static int RESERVED_BYTES = 32;
	public final static int LENGTH = 1 + DEVICE_NAME_LENGTH + RESERVED_BYTES;

	public ANPacket204(ANPacket packet) {
		// Any other payload length leaves permanent false and deviceName null.
		if (packet.data.length == LENGTH) {
			permanent = (packet.data[0] != 0);
			deviceName = new byte[DEVICE_NAME_LENGTH];
			for (int i = 0; i < DEVICE_NAME_LENGTH; i++) {
				deviceName[i] = packet.data[i + 1];

			}
		}
	}

	public ANPacket204() {
		permanent = true;
		deviceName = new byte[DEVICE_NAME_LENGTH];
	}

	public boolean setDeviceName(String name) {
		byte[] newName = name.getBytes(StandardCharsets.UTF_8);
		// A name over 32 encoded bytes returns false and leaves the buffer unchanged. A shorter
		// name is zero-padded, so getDeviceName then returns trailing U+0000 characters; "abc"
		// gives 3 letters and 29 of them.
		if (newName.length <= DEVICE_NAME_LENGTH) {
			int i;
			for (i = 0; i < newName.length; i++) {
				deviceName[i] = newName[i];
			}
			for (; i < DEVICE_NAME_LENGTH; i++) {
				deviceName[i] = 0;
			}
			return true;
		} else {
			return false;
		}
	}

	public String getDeviceName() {
		return new String(deviceName, StandardCharsets.UTF_8);
	}

	public ANPacket toANPacket() {
		ANPacket packet = new ANPacket(LENGTH, 204);

		packet.data[0] = (byte) (permanent ? 1 : 0);
		for (int i = 0; i < DEVICE_NAME_LENGTH; i++) {
			packet.data[i + 1] = deviceName[i];
		}

		return packet;
	}

}
