package com.nordania.spatialManager;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

/**
 * A Main without its main window: windows under test open on a plain shell, and every packet they
 * transmit is decoded into sent.
 */
class MainHarness extends Main {
	final List<ANPacket> sent = new ArrayList<>();

	MainHarness() {
		display = Display.getDefault();
		shell = new Shell(display);
		messages = ResourceBundle.getBundle("MessagesBundle");
	}

	@Override
	protected synchronized void transmitData(byte[] data) {
		// A fresh decoder on each call, so every call must carry whole packets; bytes of a packet
		// split across two calls are dropped.
		ANPacketDecoder decoder = new ANPacketDecoder();
		// Throws if data is longer than decoder.buffer.
		System.arraycopy(data, 0, decoder.buffer, 0, data.length);
		decoder.bufferLength = data.length;
		for (ANPacket packet = decoder.packetDecode(); packet != null; packet = decoder.packetDecode()) {
			sent.add(packet);
		}
	}

	/** Runs what update() queued with asyncExec. */
	void flush() {
		// readAndDispatch returns false once the queue is empty.
		while (display.readAndDispatch()) {
		}
	}

	/** The last packet sent with this id, or null. */
	ANPacket lastSent(int id) {
		// Searches from the end so the newest match wins.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).id == id) {
				return sent.get(i);
			}
		}
		return null;
	}
}
