package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket71;

/**
 * Holds the north seeking status the device last reported (packet 71). Nothing opens a window for
 * it.
 */
public class NorthSeekingStatus {

	private Main main;
	/** Null until the first packet. */
	ANPacket71 anPacket71;

	public NorthSeekingStatus(Main main) {
		this.main = main;
	}

	public void update(ANPacket packet) {
		// Another id or length is ignored, so anPacket71 keeps the previous status.
		if (packet.id == 71 && packet.length == 28) {
			anPacket71 = new ANPacket71(packet);
		}
	}
}
