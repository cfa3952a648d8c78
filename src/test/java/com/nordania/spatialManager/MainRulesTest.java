/*
 * Tests the spatialManager window's status rules through a MainHarness. Each test plants a
 * recording Indicator or builds the full contents. It then sets anPacket20's status or feeds
 * ANPacket objects to processPacket, and checks the shown text, the written log or the packets
 * sent back. The status helper packs a system word and a filter word into a four-byte packet 23,
 * and the heading helper adds a north velocity. The AfterEach disposes whatever main.shell holds
 * at the end, so tests that call createContents dispose the shell they started with themselves.
 */
package com.nordania.spatialManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket23;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

class MainRulesTest {
	/**
	 * JUnit makes a new test instance for each test method, so every test starts with a fresh
	 * harness and its own shell.
	 */
	private final MainHarness main = new MainHarness();

	/** An indicator that keeps the last text it was given. */
	private static class Indicator extends StatusIndicator {
		/**
		 * Null until the first setState call; the assertions read this rather than the widget.
		 */
		String text;

		Indicator(Composite parent) {
			super(parent, SWT.NONE);
		}

		@Override
		public void setState(int state, int colour, String text) {
			// The parent still gets the update first, so the widget itself behaves as in the
			// program.
			super.setState(state, colour, text);
			this.text = text;
		}
	}

	@AfterEach
	void dispose() {
		main.shell.dispose();
	}

	@Test
	void systemHealthShowsTheFirstAlarmByPriorityThenTheFilterState() {
		Indicator health = new Indicator(main.shell);
		main.systemHealthIndicator = health;
		main.deviceConnection = true;
		// System status bits in the order they win, each cleared in turn
		int[] bits = {0x0001, 0x001E, 0x0020, 0x3000, 0x0C00, 0x03C0, 0x8000, 0x4000};
		String[] keys = {"system_failure", "sensor_failure", "gnss_failure", "voltage_alarm", "temperature_alarm", "sensor_overrange", "data_overrun", "antenna_connection"};
		// Starts with every system bit set and clears each winning group after its check, so the
		// next key must win on what is left. For example, 0xFFFF shows system_failure; clearing
		// 0x0001 gives 0xFFFE, where sensor bits 0x001E still win.
		int system = 0xFFFF;
		for (int i = 0; i < bits.length; i++) {
			main.anPacket20.status = status(system, 0x0007);
			main.updateSystemHealthIndicator();
			assertEquals(main.messages.getString(keys[i]), health.text);
			system &= ~bits[i];
		}
		// With no alarms the filter word decides: 7 has bits 0x1, 0x2 and 0x4 and is healthy, 3
		// lacks 0x4 and gives heading_not_ready, and 1 also lacks 0x2 and gives filter_not_ready.
		String[][] filters = {{"7", "healthy"}, {"3", "heading_not_ready"}, {"1", "filter_not_ready"}};
		for (String[] filter : filters) {
			main.anPacket20.status = status(0, Integer.parseInt(filter[0]));
			main.updateSystemHealthIndicator();
			assertEquals(main.messages.getString(filter[1]), health.text);
		}
		// System failure is set, yet boot mode 0 must still show unknown, so the boot mode is
		// checked before any alarm.
		main.anPacket20.status = status(0x0001, 0x0007);
		main.bootMode = 0;
		main.updateSystemHealthIndicator();
		assertEquals(main.messages.getString("unknown"), health.text);
	}

	@Test
	void gnssFixIndicatorNamesEachFixType() {
		Indicator gnss = new Indicator(main.shell);
		main.gnssStatusIndicator = gnss;
		String[] keys = {"no_fix", "2d_fix", "3d_fix", "sbas_fix", "differential_fix", "omnistar_fix", "rtk_float_fix", "rtk_fixed_fix"};
		for (int type = 0; type < keys.length; type++) {
			// The fix type sits in filter bits 4 to 6: type 3 becomes 0x30, which names sbas_fix.
			main.anPacket20.status = status(0, type << 4);
			main.updateGnssFixIndicator();
			assertEquals(main.messages.getString(keys[type]), gnss.text);
		}
	}

	@Test
	void headingLocksOnAnActiveSourceAndCountsTheTimeSinceTheLastLock() {
		Indicator heading = new Indicator(main.shell);
		main.headingHealthIndicator = heading;
		main.deviceConnection = true;
		// heading initialised 0x0004 with magnetometers 0x0400, external heading 0x8000, or
		// velocity heading 0x0800 with a 3D fix (2 << 4) above 1.25 m/s
		int[][] locks = {{0x0404, 0}, {0x8004, 0}, {0x0824, 2}};
		for (int[] lock : locks) {
			// Cleared before each lock so that the check below proves the update itself stamped
			// the lock time.
			main.lastHeadingLockTime = 0;
			assertEquals("Heading\nLocked", heading(heading, lock[0], lock[1]));
			assertTrue(main.lastHeadingLockTime > 0);
		}
		long now = System.currentTimeMillis();
		// 0x0824 has a 3D fix, but a speed of 1 m/s is below 1.25, so this is unlocked with 30.5 s
		// elapsed, shown as "30s".
		main.lastHeadingLockTime = now - 30_500;
		assertEquals("Heading\nUnlocked\n30s", heading(heading, 0x0824, 1));
		main.lastHeadingLockTime = now - 90_500;
		// 0x0814 carries fix type 1, not a 3D fix, so 2 m/s does not lock. 90.5 s is shown as
		// whole minutes, "1m".
		assertEquals("Heading\nUnlocked\n1m", heading(heading, 0x0814, 2));
		// More than an hour since the last lock, and a lock time of 0 further down, both drop the
		// elapsed suffix.
		main.lastHeadingLockTime = now - 3_700_000;
		assertEquals("Heading\nUnlocked", heading(heading, 0x0004, 0));
		main.lastHeadingLockTime = 0;
		assertEquals("Heading\nUnlocked", heading(heading, 0x0004, 0));
		// Without the 0x0004 initialised bit, magnetometers alone give Invalid rather than
		// Unlocked.
		assertEquals("Heading\nInvalid", heading(heading, 0x0400, 0));
	}

	@Test
	void connectionLogStartsWithItsRecorderAndGetsATimestampWhereStateIdsStopRising(@TempDir Path folder) throws Exception {
		// logFilePath is static and shared, so it is pointed at the temp folder and restored in
		// the finally block.
		String logFilePath = Main.logFilePath;
		Main.logFilePath = folder.toString();
		main.logConverter = new LogConverter(main);
		main.configurationExport = new ConfigurationExport(main);
		main.deviceConnection = true;
		// the device clock runs 1.7e12 ms from the epoch
		main.timeOffset = System.currentTimeMillis() - 1_700_000_000_000L;
		try {
			main.startLogging();
			// Expected in the log: packet 21 before the first 28, and again before the second 28,
			// which follows the higher id 58. 60, 20, 23 and 3 get no 21 of their own.
			for (int id : new int[] {28, 58, 28, 60, 20, 23, 3}) {
				main.processPacket(new ANPacket(0, id));
			}
			main.stopLogging();
		} finally {
			Main.logFilePath = logFilePath;
		}
		File[] logs = folder.toFile().listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().matches("SpatialLog_\\d\\d-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.anpp"), logs[0].getName());
		byte[] bytes = Files.readAllBytes(logs[0].toPath());
		ANPacketDecoder decoder = new ANPacketDecoder();
		// The whole log is copied into the decoder buffer at once, so it must fit there.
		System.arraycopy(bytes, 0, decoder.buffer, 0, bytes.length);
		decoder.bufferLength = bytes.length;
		List<Integer> ids = new ArrayList<>();
		List<ANPacket> timestamps = new ArrayList<>();
		for (ANPacket packet = decoder.packetDecode(); packet != null; packet = decoder.packetDecode()) {
			ids.add(packet.id);
			if (packet.id == 6) {
				assertEquals("Recorded by " + Main.programTitle(), new String(packet.data));
			} else if (packet.id == 21) {
				timestamps.add(packet);
			}
		}
		assertEquals(List.of(6, 21, 28, 58, 21, 28, 60, 20, 23, 3), ids);
		long seconds = TypeConversion.bytesToUInt32(timestamps.get(0).data, 0);
		long microseconds = TypeConversion.bytesToUInt32(timestamps.get(0).data, 4);
		// A one-minute window around 1.7e9 s allows for the time the test takes. Microseconds that
		// are a multiple of 1000 show the timestamp comes from a millisecond clock.
		assertTrue(seconds >= 1_700_000_000L && seconds < 1_700_000_060L, "device seconds " + seconds);
		assertEquals(0, microseconds % 1000);
	}

	@Test
	void mainWindowFillsTheSatelliteTableFromPacket30AndResetsTheDevice() throws Exception {
		// createContents leaves a different shell in main.shell, so the first one is kept and
		// disposed here.
		Shell plain = main.shell;
		main.createContents();
		plain.dispose();
		main.deviceConnection = true;
		// Byte n of the 13-byte packet 30, from 8 upward, fills table row n - 8: data[12] = 1
		// lands in row 4.
		ANPacket packet30 = new ANPacket(13, 30);
		packet30.data[8] = 5;
		packet30.data[9] = 2;
		packet30.data[12] = 1;
		main.processPacket(packet30);
		main.flush();
		assertEquals("5", main.table.getItem(0).getText(1));
		assertEquals("2", main.table.getItem(1).getText(1));
		assertEquals("1", main.table.getItem(4).getText(1));

		// Configuration > Reset opens the dialog; its first two buttons send packet 5
		for (MenuItem cascade : main.shell.getMenuBar().getItems()) {
			for (MenuItem item : cascade.getMenu().getItems()) {
				if (item.getText().equals(main.messages.getString("reset"))) {
					item.notifyListeners(SWT.Selection, new Event());
				}
			}
		}
		// The dialog's first two direct children are taken to be the two reset buttons, in order.
		Control[] buttons = main.resetDialog.getChildren();
		buttons[0].notifyListeners(SWT.Selection, new Event());
		assertArrayEquals(new byte[] {0x7e, 0x7a, 0x05, 0x21}, main.lastSent(5).data);
		buttons[1].notifyListeners(SWT.Selection, new Event());
		assertArrayEquals(new byte[] {(byte) 0xb7, 0x38, 0x5d, (byte) 0x9a}, main.lastSent(5).data);
	}

	@Test
	void serialConnectToAPortThatCannotOpenLeavesTheWindowDisconnected(@TempDir Path folder) throws Exception {
		Shell plain = main.shell;
		main.createContents();
		plain.dispose();
		// A private preferences node, so the connect attempt does not write into the program's own
		// settings. It is removed in finally.
		main.preferences = Preferences.userRoot().node("/com/nordania/spatialManager/MainRulesTest");
		try {
			main.comboConnectionType.select(0);
			// An ordinary empty file gives a port name that exists but cannot be opened as a
			// serial port.
			main.comboPort.setText(Files.createFile(folder.resolve("not-a-port")).toString());
			main.comboBaudRate.setText("115200");
			main.connect();
			assertFalse(main.serialConnected);
			assertTrue(main.comboPort.getEnabled());
		} finally {
			main.preferences.removeNode();
		}
	}

	/**
	 * Sets the filter word and a purely northward speed, then returns what updateHeadingIndicator
	 * wrote.
	 */
	private String heading(Indicator indicator, int filter, float speed) {
		main.anPacket20.status = status(0, filter);
		main.anPacket20.velocity = new float[] {speed, 0, 0};
		main.updateHeadingIndicator();
		return indicator.text;
	}

	/**
	 * System status goes in bytes 0 to 1 and filter status in bytes 2 to 3, each as a 16-bit word.
	 */
	private static ANPacket23 status(int system, int filter) {
		ANPacket packet = new ANPacket(4, 23);
		TypeConversion.int16ToBytes(packet.data, 0, system);
		TypeConversion.int16ToBytes(packet.data, 2, filter);
		return new ANPacket23(packet);
	}
}
