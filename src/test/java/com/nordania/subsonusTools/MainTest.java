/*
 * Runs subsonusTools' Swing window end to end on the event thread, taking the private frame by
 * reflection. It pulls out widgets by type and caption with a depth-first component search. The
 * connect test plays the device with a loopback ServerSocket that streams packet 24. It checks the
 * shown track, a failed connect beforehand, and the first packet of the log written. The convert
 * tests write an .anpp file of hand-built packets and read back the Configuration.txt and the
 * one-row CSV files made beside it. Every window opened during a test is disposed after it.
 */
package com.nordania.subsonusTools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

/**
 * Drives subsonusTools' window (DISPLAY needed): connect to a device on 127.0.0.1:16718, convert a
 * log, About.
 */
class MainTest {
	Main main;
	JFrame frame;
	List<Window> before;

	@BeforeEach
	void open() throws Exception {
		// Windows that already existed are recorded so the AfterEach disposes only those this test
		// opened.
		before = Arrays.asList(Window.getWindows());
		SwingUtilities.invokeAndWait(() -> main = new Main());
		// frame is a private field of Main, read by reflection.
		Field field = Main.class.getDeclaredField("frame");
		field.setAccessible(true);
		frame = (JFrame) field.get(main);
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				if (!before.contains(window)) {
					window.dispose();
				}
			}
		});
	}

	@Test
	void connectShowsRemoteTrackAndLogsIt() throws Exception {
		ANPacket track = new ANPacket(211, 24);
		// Range 50 at offset 103, azimuth 0.5 rad at 107 and elevation -0.25 rad at 111. The
		// window shows the angles in degrees, 28.6479 and -14.3239.
		TypeConversion.floatToBytes(track.data, 103, 50.0f);
		TypeConversion.floatToBytes(track.data, 107, 0.5f);
		TypeConversion.floatToBytes(track.data, 111, -0.25f);
		// Backlog 1 on the loopback address, at the port the window connects to.
		try (ServerSocket server = new ServerSocket(16718, 1, InetAddress.getLoopbackAddress())) {
			Thread device = new Thread(() -> {
				try (Socket socket = server.accept()) {
					// Each packet gets the next second at offset 15. The loop ends only when a
					// write fails after the program disconnects.
					for (int second = 100; ; second++) {
						TypeConversion.uint32ToBytes(track.data, 15, second);
						socket.getOutputStream().write(ANPacketDecoder.packetEncode(track));
						Thread.sleep(50);
					}
				} catch (Exception e) {
					// The program disconnected
				}
			});
			device.start();
			JComboBox<?> address = find(JComboBox.class, null);
			// Nothing listens on 127.0.0.2: the failed connect closes its log and the window can connect again
			SwingUtilities.invokeAndWait(() -> {
				address.setSelectedItem("127.0.0.2");
				button("Connect").doClick();
			});
			// A failed connect must bring the Connect button back and re-enable the address box,
			// and leave no log stream open.
			waitFor(() -> button("Connect") != null && address.isEnabled());
			assertNull(main.logFileStream);
			// The failed attempt still created its log file, which is removed so the later
			// logFilename names the successful connection's log.
			Files.delete(Path.of(main.logFilename));
			SwingUtilities.invokeAndWait(() -> {
				address.setSelectedItem("127.0.0.1");
				button("Connect").doClick();
			});
			JLabel range = valueOf("Range:");
			waitFor(() -> range.getText().equals("50.0") && valueOf("Last Update:").getText().equals("1"));
			assertEquals(28.6479, Float.parseFloat(valueOf("Azimuth:").getText()), 1e-3);
			assertEquals(-14.3239, Float.parseFloat(valueOf("Elevation:").getText()), 1e-3);

			SwingUtilities.invokeAndWait(() -> button("Disconnect").doClick());
			// Waits up to 5 s for the device thread to see the disconnect and end.
			device.join(5000);
			// The network thread's own call after Disconnect
			assertDoesNotThrow(main::connectionClosed);
		}
		Path log = Path.of(main.logFilename);
		try {
			assertTrue(log.getFileName().toString().matches("SubsonusLog_.*\\.anpp"));
			assertEquals(main.logFilename, filePath().getText());
			ANPacketDecoder decoder = new ANPacketDecoder();
			byte[] bytes = Files.readAllBytes(log);
			// The copy is capped at the decoder's free space, so a long log cannot overrun the
			// buffer; only the first packet is checked.
			System.arraycopy(bytes, 0, decoder.buffer, 0, Math.min(bytes.length, decoder.bufferSpace()));
			decoder.bufferLength = Math.min(bytes.length, decoder.bufferSpace());
			ANPacket logged = decoder.packetDecode();
			assertEquals(24, logged.id);
			assertEquals(50.0f, TypeConversion.bytesToFloat(logged.data, 103));
		} finally {
			Files.delete(log);
		}
	}

	@Test
	void convertWritesConfigurationAndOneCsvPerKind(@TempDir Path dir) throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		ANPacket information = new ANPacket(24, 3);
		// Device id 14 should be named Subsonus. The three serial words are written as eight hex
		// digits each, so 0x107 gives "00000107" followed by two zero words.
		TypeConversion.uint32ToBytes(information.data, 0, 2100);
		TypeConversion.uint32ToBytes(information.data, 4, 14);
		TypeConversion.uint32ToBytes(information.data, 12, 0x107);
		log.write(ANPacketDecoder.packetEncode(information));
		ANPacket state = new ANPacket(116, 20);
		// The time at offset 8 is 1000 and velocity north at 40 is 1.5. RawSensors.csv expects
		// Unix Time 1000 though packet 28 carries no time, so raw rows take the last state's time.
		TypeConversion.uint32ToBytes(state.data, 8, 1000);
		TypeConversion.floatToBytes(state.data, 40, 1.5f);
		log.write(ANPacketDecoder.packetEncode(state));
		// Another device's 100-byte packet 20: dispatched by length, it is not the 116-byte state
		log.write(ANPacketDecoder.packetEncode(new ANPacket(100, 20)));
		ANPacket status = new ANPacket(8, 23);
		status.data[0] = 1;
		// Byte 4 starts the filter word, and 0x20 puts 2 in the fix-type bits, which is why GNSS
		// Fix Type reads 2.
		status.data[4] = 0x20;
		log.write(ANPacketDecoder.packetEncode(status));
		// Addresses 1 and 2 must land in separate RemoteTrack files, with ranges 10 and 20.
		for (int address = 1; address <= 2; address++) {
			ANPacket track = new ANPacket(211, 24);
			track.data[0] = (byte) address;
			TypeConversion.floatToBytes(track.data, 103, 10.0f * address);
			log.write(ANPacketDecoder.packetEncode(track));
		}
		ANPacket remoteState = new ANPacket(130, 25);
		remoteState.data[0] = 1;
		log.write(ANPacketDecoder.packetEncode(remoteState));
		ANPacket rawSensors = new ANPacket(52, 28);
		TypeConversion.floatToBytes(rawSensors.data, 0, 9.5f);
		log.write(ANPacketDecoder.packetEncode(rawSensors));
		ANPacket remoteRawSensors = new ANPacket(20, 29);
		remoteRawSensors.data[0] = 1;
		TypeConversion.floatToBytes(remoteRawSensors.data, 4, 20.5f);
		log.write(ANPacketDecoder.packetEncode(remoteRawSensors));
		Path file = dir.resolve("Log.anpp");
		Files.write(file, log.toByteArray());

		convert(file.toString());

		// Output goes to a folder named after the log without its extension.
		Path out = dir.resolve("Log");
		String configuration = Files.readString(out.resolve("Configuration.txt"));
		assertTrue(configuration.contains("Device = Subsonus\r\n"), configuration);
		assertTrue(configuration.contains("Serial Number = 000001070000000000000000\r\n"), configuration);
		assertEquals("1.5", row(out.resolve("State.csv")).get("Velocity North"));
		assertEquals("1", row(out.resolve("Status.csv")).get("System Failure"));
		assertEquals("2", row(out.resolve("Status.csv")).get("GNSS Fix Type"));
		assertEquals("10.0", row(out.resolve("RemoteTrack_1.csv")).get("Remote Range"));
		assertEquals("20.0", row(out.resolve("RemoteTrack_2.csv")).get("Remote Range"));
		assertEquals("9.5", row(out.resolve("RawSensors.csv")).get("Accelerometer X"));
		assertEquals("1000", row(out.resolve("RawSensors.csv")).get("Unix Time"));
		assertEquals("1", row(out.resolve("RemoteState_1.csv")).get("Device Address"));
		assertEquals("20.5", row(out.resolve("RemoteRawSensors_1.csv")).get("Pressure Depth"));
	}

	@Test
	void convertReportsAMissingFile(@TempDir Path dir) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		// stderr is captured to see the error report, then restored in finally even if convert
		// fails.
		System.setErr(new PrintStream(report, true));
		try {
			convert(dir.resolve("Missing.anpp").toString());
		} finally {
			System.setErr(err);
		}
		assertTrue(report.toString().contains("Missing.anpp"), report.toString());
	}

	@Test
	void aboutOpens() throws Exception {
		// The first item of the Help menu opens About.
		SwingUtilities.invokeAndWait(() -> find(frame.getJMenuBar(), JMenu.class, "Help").getItem(0).doClick());
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JFrame && "About".equals(((JFrame) window).getTitle()) && window.isShowing()) {
					return find((JFrame) window, JLabel.class, "Subsonus Tools Version: 2.4") != null;
				}
			}
			return false;
		});
	}

	/** Types the path into the converter, presses Convert and waits until the button is back. */
	void convert(String path) throws Exception {
		AbstractButton convert = button("Convert");
		SwingUtilities.invokeAndWait(() -> {
			filePath().setText(path);
			convert.doClick();
		});
		// Relies on Convert being disabled while a conversion runs.
		waitFor(convert::isEnabled);
	}

	/** The header and the single data row of a CSV file, checked to have as many columns. */
	static Map<String, String> row(Path csv) throws Exception {
		List<String> lines = Files.readAllLines(csv);
		// Exactly a header line and one data line.
		assertEquals(2, lines.size(), csv + ": " + lines);
		// Limit -1 keeps trailing empty fields, so an empty last column still counts.
		String[] header = lines.get(0).split(",", -1);
		String[] data = lines.get(1).split(",", -1);
		assertEquals(header.length, data.length, csv.toString());
		Map<String, String> row = new HashMap<>();
		for (int i = 0; i < header.length; i++) {
			row.put(header[i], data[i]);
		}
		return row;
	}

	JTextField filePath() {
		for (Component component : all(frame.getContentPane())) {
			// An editable JComboBox holds its editor text field inside itself, so that field is
			// skipped.
			if (component instanceof JTextField && !(component.getParent() instanceof JComboBox)) {
				return (JTextField) component;
			}
		}
		return null;
	}

	AbstractButton button(String text) {
		return find(AbstractButton.class, text);
	}

	/** The value label that follows a caption label. */
	JLabel valueOf(String caption) {
		// Throws NullPointerException if no label has the caption. Returns null if the caption is
		// the last child of its parent.
		JLabel label = find(JLabel.class, caption);
		Container parent = label.getParent();
		for (int i = 0; i < parent.getComponentCount() - 1; i++) {
			if (parent.getComponent(i) == label) {
				return (JLabel) parent.getComponent(i + 1);
			}
		}
		return null;
	}

	<T> T find(Class<T> type, String text) {
		return find(frame.getContentPane(), type, text);
	}

	static <T> T find(Container root, Class<T> type, String text) {
		// Returns the first match in a depth-first, parent-before-children order. A null text
		// matches any component of the type; text is only compared for buttons and labels.
		for (Component component : all(root)) {
			if (type.isInstance(component) && (text == null
					|| component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())
					|| component instanceof JLabel && text.equals(((JLabel) component).getText()))) {
				return type.cast(component);
			}
		}
		return null;
	}

	static List<Component> all(Container root) {
		List<Component> components = new ArrayList<>();
		for (Component component : root.getComponents()) {
			components.add(component);
			if (component instanceof Container) {
				// Each container's own children follow it directly, which gives the pre-order that
				// find and valueOf rely on.
				components.addAll(all((Container) component));
			}
		}
		return components;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 100 times, 50 ms apart, about 5 s, then checks the condition once more so
		// a timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
