/*
 * Holds a device found at a network address with its packet 3 information and the time it was last
 * seen, which UpdateTimestamp replaces.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket3;

import java.net.InetAddress;
import java.util.Date;

public class DiscoveredDevice {
	public InetAddress address;
	public ANPacket3 deviceInfo;
	public Date last_update;

	public DiscoveredDevice(InetAddress address_in, ANPacket3 deviceInfo_in,
			Date last_update_in) {
		address = address_in;
		deviceInfo = deviceInfo_in;
		last_update = last_update_in;
	}

	public void UpdateTimestamp(Date timestamp) {
		last_update = timestamp;
	}

}
