/*
 * Builds a CapturingMain on the Swing thread before each test, feeds it packets through
 * processPacket and reads widgets and private fields by reflection. Outgoing frames are decoded
 * and kept instead of being transmitted, so tests can check what was sent. processPacket queues
 * window work, so tests flush or call invokeAndWait before reading anything. The NTRIP tests run a
 * local caster on port 2101 that answers successive connections with canned replies. Preferences
 * go to a temporary folder and the locale is English, so saved settings and number formats do not
 * depend on the machine.
 */
package com.nordania.ppspManager;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket185;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

/**
 * Drives ppspManager's window (DISPLAY needed) with packets as the device sends them and reads back
 * what it shows and what it transmits.
 */
class MainTest {
	/**
	 * Two STR entries; after a successful listing the second entry, BASE, is the first item in the
	 * mountpoint combo.
	 */
	static final String SOURCETABLE = "STR;NEAR;Here;RTCM 3.2;1004(1);2;GPS;NET;DNK;55.68;12.57;0;0;sNTRIP;none;N;N;9600;x\r\n"
			+ "STR;BASE;There;RTCM 3.2;1004(1);2;GPS;NET;DNK;55.00;12.00;0;0;sNTRIP;none;N;N;9600;x\r\n"
			+ "ENDSOURCETABLE\r\n";

	CapturingMain main;

	/** A Main whose transmitted packets are decoded into sent. */
	static class CapturingMain extends Main {
		/**
		 * Iterating a synchronized list needs its lock, which sent(id) takes.
		 */
		final List<ANPacket> sent = Collections.synchronizedList(new ArrayList<>());

		/**
		 * Each call must carry one whole frame that fits the decoder buffer; only the first frame
		 * in the data is kept.
		 */
		@Override
		protected synchronized void transmitData(byte[] data) {
			ANPacketDecoder decoder = new ANPacketDecoder();
			System.arraycopy(data, 0, decoder.buffer, 0, data.length);
			decoder.bufferLength = data.length;
			sent.add(decoder.packetDecode());
		}

		List<ANPacket> sent(int id) {
			List<ANPacket> packets = new ArrayList<>();
			synchronized (sent) {
				for (ANPacket packet : sent) {
					if (packet.id == id) {
						packets.add(packet);
					}
				}
			}
			return packets;
		}

		ANPacket last(int id) {
			List<ANPacket> packets = sent(id);
			return packets.isEmpty() ? null : packets.get(packets.size() - 1);
		}
	}

	@BeforeAll
	static void setUpAll() throws Exception {
		// The window stores its serial port and NTRIP settings: keep them out of the user's preferences
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("ppspPrefs").toString());
		Locale.setDefault(Locale.ENGLISH);
	}

	@BeforeEach
	void setUp() throws Exception {
		// Main builds Swing widgets, so it is created on the event thread.
		SwingUtilities.invokeAndWait(() -> main = new CapturingMain());
	}

	/** Runs what processPacket queued for the window. */
	static void flush() throws Exception {
		// The event queue runs in order, so this empty task returns only after everything queued
		// before it has run.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) throws Exception {
		Class<?> c = object.getClass();
		while (true) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(object);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	String text(String name) throws Exception {
		Object widget = field(main, name);
		if (widget instanceof StatusIndicator) {
			// StatusIndicator lines are joined with newlines, which is why the expected texts
			// contain \n.
			return String.join("\n", (String[]) field(widget, "text"));
		}
		return ((JLabel) widget).getText();
	}

	/**
	 * Breadth-first search of the frame's content pane for an exact text match; returns null when
	 * nothing matches.
	 */
	AbstractButton button(String text) throws Exception {
		List<Component> components = new ArrayList<>();
		components.add(((JFrame) field(main, "frame")).getContentPane());
		for (int i = 0; i < components.size(); i++) {
			Component component = components.get(i);
			if (component instanceof AbstractButton && ((AbstractButton) component).getText().equals(text)) {
				return (AbstractButton) component;
			}
			if (component instanceof Container) {
				Collections.addAll(components, ((Container) component).getComponents());
			}
		}
		return null;
	}

	/** Packet 20 of the 100-byte layout; motion is velocity N, E, D, roll, pitch, heading, yaw rate. */
	static ANPacket systemState(int systemStatus, int filterStatus, float... motion) {
		// Motion values not given stay zero.
		ANPacket packet = new ANPacket(100, 20);
		TypeConversion.int16ToBytes(packet.data, 0, systemStatus);
		TypeConversion.int16ToBytes(packet.data, 2, filterStatus);
		int[] offsets = {36, 40, 44, 64, 68, 72, 84};
		for (int i = 0; i < motion.length; i++) {
			TypeConversion.floatToBytes(packet.data, offsets[i], motion[i]);
		}
		return packet;
	}

	/**
	 * setText fires no key events, so the key listeners are called directly to make the beam value
	 * take effect.
	 */
	@Test
	void showsLiveValuesFromTheDevicePackets() throws Exception {
		JTextField beam = field(main, "textBeam");
		SwingUtilities.invokeAndWait(() -> {
			beam.setText("20");
			for (KeyListener listener : beam.getKeyListeners()) {
				listener.keyReleased(new KeyEvent(beam, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_0, '0'));
			}
		});
		// Velocities N -3 and E -3 give COG 225 and 4.243 m/s, shown as 008.2 kts. Heading 1.5 rad
		// is 85.9°, a yaw rate of 0.01 rad/s is 34.4°/min, and roll -0.1 rad is -5.7°, which is
		// 1.00 m at half of the 20 m beam.
		main.processPacket(systemState(0, 0x8477, -3, -3, 0, -0.1f, 0.05f, 1.5f, 0.01f));
		ANPacket satellites = new ANPacket(13, 30);
		for (int i = 0; i < 5; i++) {
			// The five bytes 8, 6, 4, 2 and 0 add up to the 20 satellites shown.
			satellites.data[8 + i] = (byte) (8 - 2 * i);
		}
		main.processPacket(satellites);
		ANPacket heave = new ANPacket(16, 58);
		TypeConversion.floatToBytes(heave.data, 0, -1.25f);
		main.processPacket(heave);
		flush();

		assertEquals("Connected", text("connectionIndicator"));
		assertEquals("Healthy", text("systemStatusIndicator"));
		assertEquals("RTK Fix", text("gnssFixStatusIndicator"));
		assertEquals("Satellites: 20", text("lblSatellites"));
		assertEquals("085.9 \u00B0", text("textHeading"));
		assertEquals("225.0 \u00B0", text("textCOG"));
		assertEquals("008.2 kts", text("textSOG"));
		assertEquals("+034.4 \u00B0/m", text("textROT"));
		assertEquals("-05.7 \u00B0 1.00 m", text("textRoll"));
		assertEquals("A02.9 \u00B0 6.26 m", text("textPitch"));
		assertEquals("07.26 m", text("textDraftIncrease"));
		assertEquals("-1.25 m", text("textHeave"));
		assertEquals("External Heading:Active", text("lblExternalHeading"));
		// The window has requested packet 3 by sending a packet 1.
		ANPacket request = main.last(1);
		assertEquals(3, request.data[0]);
	}

	@Test
	void healthShowsTheMostSevereCondition() throws Exception {
		Object[][] cases = {
				{0x0021, 0, "System\nFailure"},
				{0x1022, 0, "Sensor\nFailure"},
				{0x1020, 0, "GNSS\nFailure"},
				{0x2400, 0, "Voltage\nAlarm"},
				{0x0840, 0, "Temperature\nAlarm"},
				{0xC200, 0, "Sensor\nOverrange"},
				{0xC000, 0, "Data\nOverrun"},
				{0x4000, 0x0407, "Antenna\nConnection"},
				{0, 0x0405, "Filter\nNot\nReady"},
				{0, 0x0007, "Heading\nNot\nReady"},
				{0, 0x0407, "Healthy"}};
		// Each case gets its own packet; the indicator is refreshed on the Swing thread before it
		// is read.
		for (Object[] c : cases) {
			main.processPacket(systemState((Integer) c[0], (Integer) c[1]));
			SwingUtilities.invokeAndWait(main::updateSystemHealthIndicator);
			assertEquals(c[2], text("systemStatusIndicator"));
		}
		// Without a connection the indicator reads Unknown, whatever the last packet was.
		main.deviceConnection = false;
		SwingUtilities.invokeAndWait(main::updateSystemHealthIndicator);
		assertEquals("Unknown", text("systemStatusIndicator"));
	}

	@Test
	void fixIndicatorNamesTheFixType() throws Exception {
		String[] texts = {"No Fix", "2D Fix", "3D Fix", "SBAS\nFix", "Differential\nFix", "Omnistar\nFix", "RTK Float\nFix", "RTK Fix"};
		for (int type = 0; type < texts.length; type++) {
			// The fix type goes into bits 4 and up, so type 3 is 0x30.
			main.processPacket(systemState(0, type << 4));
			SwingUtilities.invokeAndWait(main::updateGnssFixIndicator);
			assertEquals(texts[type], text("gnssFixStatusIndicator"));
		}
	}

	@Test
	void rotIsAveragedOverTheWindow() {
		// Window of 3: 1, 2 and 3 average 2.0; adding 6 drops the 1, giving (2 + 3 + 6) / 3.
		MovingAverage average = new MovingAverage(3);
		average.addValue(1);
		average.addValue(2);
		assertEquals(2.0, average.addValueGetAverage(3));
		assertEquals(11.0 / 3, average.addValueGetAverage(6));
	}

	@Test
	void antennaOrientationSetsTheHeadingOffsetAndReadBackRestoresIt() throws Exception {
		JComboBox<?> orientation = field(main, "comboBoxAntennaOrientation");
		// Selecting index 2 sends packet 196, a non-permanent alignment packet 185 whose third
		// Euler angle is PI/2, and a request for packet 185.
		SwingUtilities.invokeAndWait(() -> orientation.setSelectedIndex(2));

		assertEquals(2, main.last(196).data[3]);
		ANPacket185 alignment = new ANPacket185(main.last(185));
		assertFalse(alignment.permanent);
		assertEquals(Math.PI / 2, alignment.dcmToEuler()[2], 1e-6);
		assertEquals((byte) 185, main.last(1).data[0]);

		// A read-back without the offset sends it again, one with it does not
		main.sent.clear();
		main.processPacket(new ANPacket185().toANPacket());
		flush();
		assertEquals(Math.PI / 2, new ANPacket185(main.last(185)).dcmToEuler()[2], 1e-6);
		main.sent.clear();
		main.processPacket(alignment.toANPacket());
		flush();
		assertNull(main.last(185));
	}

	@Test
	void zeroRollAndPitchSendsTheCommandAndReadsTheAlignmentBack() throws Exception {
		// Packet 193 must carry 0 in its first byte and exactly this 32-bit value at data offset
		// 1.
		SwingUtilities.invokeAndWait(button("Zero Roll & Pitch")::doClick);
		ANPacket command = main.last(193);
		assertEquals(0, command.data[0]);
		assertEquals(0x9A4E8055, TypeConversion.bytesToInt32(command.data, 1));
		assertEquals((byte) 185, main.last(1).data[0]);
	}

	@Test
	void logHoldsEachPacketWhileConnected() throws Exception {
		// Connecting opens the log and disconnecting closes it, so the file holds exactly the one
		// encoded heave frame.
		SwingUtilities.invokeAndWait(() -> main.setConnected(true));
		ANPacket heave = new ANPacket(16, 58);
		main.processPacket(heave);
		SwingUtilities.invokeAndWait(() -> main.setConnected(false));

		File log = new File(main.logFilename);
		assertTrue(log.getName().matches("SpatialLog_\\d\\d-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.anpp"));
		try {
			assertArrayEquals(ANPacketDecoder.packetEncode(heave), Files.readAllBytes(log.toPath()));
		} finally {
			log.delete();
		}
	}

	/** A caster on port 2101 answering each connection in turn with the next reply. */
	static ServerSocket caster(String... replies) throws Exception {
		// Bound to loopback with a backlog of 5. Any exception ends the thread, including the one
		// raised when the test closes the server.
		ServerSocket server = new ServerSocket(2101, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			for (String reply : replies) {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					String request = "";
					// Reads the request one byte at a time, up to the blank line that ends the
					// headers.
					while (!request.endsWith("\r\n\r\n")) {
						request += (char) in.read();
					}
					socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
					socket.shutdownOutput();
					// Half-closing and then draining lets the client read to the end. The 5 s
					// timeout throws if the client never closes, which ends the thread.
					socket.setSoTimeout(5000);
					while (in.read() >= 0) {
					}
				} catch (Exception e) {
					return;
				}
			}
		}).start();
		return server;
	}

	String getMountpoints() throws Exception {
		SwingUtilities.invokeAndWait(button("Get Mountpoints")::doClick);
		Thread requester = field(main, "MountpointsRequesterThread");
		// The field stays null when no request thread was started, as with an empty host.
		if (requester != null) {
			requester.join(10000);
		}
		flush();
		return text("ntripStatusIndicator");
	}

	@Test
	void ntripCasterRepliesGiveTheirStatus() throws Exception {
		assertEquals("Host\nRequired", getMountpoints());
		JTextField host = field(main, "textNtripHost");
		SwingUtilities.invokeAndWait(() -> host.setText("127.0.0.1"));
		// The four replies answer the four calls in order: 401, an HTML page, an unsupported
		// version and a proper sourcetable.
		try (ServerSocket server = caster("HTTP/1.1 401 Unauthorized\r\n\r\n",
				"HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n<html></html>\r\n",
				"HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/3.0\r\n\r\n",
				"HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/2.0\r\nContent-Type: gnss/sourcetable\r\n\r\n" + SOURCETABLE)) {
			assertEquals("Unauthorized", getMountpoints());
			assertEquals("Invalid\nHost", getMountpoints());
			assertEquals("Unsupported\nNTRIP\nversion", getMountpoints());
			assertEquals("Mountpoints\nReceived", getMountpoints());
		}
		JComboBox<?> mountpoints = field(main, "comboNtripMountpoint");
		assertEquals(2, mountpoints.getItemCount());
		assertEquals("BASE", mountpoints.getItemAt(0));
	}

	@Test
	void ntripStreamIsForwardedAsPacket55() throws Exception {
		JTextField host = field(main, "textNtripHost");
		SwingUtilities.invokeAndWait(() -> host.setText("127.0.0.1"));
		AbstractButton connect = field(main, "btnNtripConnect");
		// Connect before Get Mountpoints knows no mountpoint and leaves the panel ready to connect
		SwingUtilities.invokeAndWait(connect::doClick);
		assertEquals("Invalid\nMountpoint", text("ntripStatusIndicator"));
		assertEquals("Connect", connect.getText());
		assertTrue(host.isEnabled());
		// The bytes 0 to 255 followed by 0 to 43. ISO-8859-1 maps each byte to the char with the
		// same value, so the reply carries them unchanged.
		byte[] rtcm = new byte[300];
		for (int i = 0; i < rtcm.length; i++) {
			rtcm[i] = (byte) i;
		}
		// The first connection serves Get Mountpoints; the second serves the stream, with the data
		// right after the status line.
		try (ServerSocket server = caster("SOURCETABLE 200 OK\r\n\r\n" + SOURCETABLE, "ICY 200 OK\r\n" + new String(rtcm, StandardCharsets.ISO_8859_1))) {
			assertEquals("Mountpoints\nReceived", getMountpoints());
			// a host that does not resolve leaves the panel ready to connect
			SwingUtilities.invokeAndWait(() -> host.setText("caster.invalid"));
			SwingUtilities.invokeAndWait(connect::doClick);
			assertEquals("Invalid\nHost", text("ntripStatusIndicator"));
			assertEquals("Connect", connect.getText());
			assertTrue(host.isEnabled());
			SwingUtilities.invokeAndWait(() -> host.setText("127.0.0.1"));
			SwingUtilities.invokeAndWait(connect::doClick);
			ByteArrayOutputStream forwarded = new ByteArrayOutputStream();
			// Polls up to 100 × 50 ms, rebuilding all packet 55 payloads in order each time, so
			// the stream may be split over several packets.
			for (int i = 0; i < 100 && forwarded.size() < rtcm.length; i++) {
				Thread.sleep(50);
				forwarded.reset();
				for (ANPacket packet : main.sent(55)) {
					forwarded.write(packet.data, 0, packet.length);
				}
			}
			assertArrayEquals(rtcm, forwarded.toByteArray());
		} finally {
			// Clicking again disconnects, which sets the button back to Connect.
			SwingUtilities.invokeAndWait(connect::doClick);
		}
		assertEquals("Connect", connect.getText());
	}
}
