/*
 * Drives the SWT tool windows through a MainHarness: widgets are found by type and text, and
 * Selection events are fired on them directly. Every packet the tools send is collected in
 * main.sent, and bootloader or device replies are fed back through main.processPacket. waitFor
 * pumps the display until a condition holds, so updates from background threads can land. The
 * NTRIP tests talk to a caster thread on a loopback port, and the serial test needs socat for a
 * pseudo-terminal pair, skipping itself when socat is absent. After each test the shell is
 * disposed and any preferences node the test created is removed.
 */
package com.nordania.spatialManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

/**
 * The Tools windows driven through their widgets: Firmware Update (with the Terminal showing the
 * acknowledgements), NTRIP Client against a caster on a local port, Serial Passthrough over a
 * pseudo-terminal pair and Log Converter.
 */
class ToolsTest {
	/**
	 * JUnit makes a new test instance per test, so each test gets a fresh harness.
	 */
	private final MainHarness main = new MainHarness();

	@TempDir
	Path folder;

	@AfterEach
	void close() throws BackingStoreException {
		// Disposing the main shell also disposes the tool windows opened as its child shells.
		main.shell.dispose();
		if (main.preferences != null) {
			// Only the NTRIP tests set preferences; removing the node keeps host and port from
			// carrying over to later runs.
			main.preferences.removeNode();
		}
	}

	/** The controls of a type under parent, in the order they were made. */
	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth-first in creation order, so list indices such as labels.get(2) stay stable as long
		// as the window's layout code is unchanged.
		for (Control control : parent.getChildren()) {
			if (type.isInstance(control)) {
				found.add(type.cast(control));
			}
			if (control instanceof Composite) {
				found.addAll(find((Composite) control, type));
			}
		}
		return found;
	}

	private Shell window(String title) {
		for (Shell shell : main.shell.getShells()) {
			if (shell.getText().equals(title)) {
				return shell;
			}
		}
		throw new AssertionError("no window " + title);
	}

	private static Button button(Shell window, String text) {
		for (Button button : find(window, Button.class)) {
			if (button.getText().equals(text)) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static void press(Button button) {
		// notifyListeners runs the listeners synchronously on this thread, so the display is never
		// involved in the press itself.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Runs the display until the condition holds. */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			// readAndDispatch returns false when no event is queued; the short sleep then avoids a
			// busy loop until the 10-second deadline.
			if (!main.display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}

	/** The data of the packets sent with this id, joined, each without its first skip bytes. */
	private byte[] sentData(int id, int skip) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The check holds main's monitor while iterating main.sent.
		synchronized (main) {
			for (ANPacket packet : main.sent) {
				if (packet.id == id) {
					// skip drops the leading bytes of each payload, for example the channel byte
					// of packet 10.
					data.write(packet.data, skip, packet.length - skip);
				}
			}
		}
		return data.toByteArray();
	}

	/** The bootloader's packet 8 for a transfer packet: its transfer id, the next index, a response. */
	private static ANPacket acknowledge(ANPacket transfer, long index, int response) {
		ANPacket packet = new ANPacket(9, 8);
		// The first four bytes echo the transfer packet's id field; index tells where the next
		// transfer packet should start, and response is the verdict (65 is reported as an error
		// below).
		System.arraycopy(transfer.data, 0, packet.data, 0, 4);
		TypeConversion.uint32ToBytes(packet.data, 4, index);
		packet.data[8] = (byte) response;
		return packet;
	}

	private Shell openFirmwareUpdate() {
		main.comboBaudRate = new Combo(main.shell, SWT.NONE);
		main.deviceConnection = true;
		main.configurationExport = new ConfigurationExport(main);
		main.firmwareUpdate = new FirmwareUpdate(main);
		main.firmwareUpdate.open();
		return window("Firmware Update");
	}

	@Test
	void firmwareUpdateEntersTheBootloaderAndSendsTheFileAsTheAcknowledgementsAsk() throws Exception {
		byte[] file = new byte[300];
		for (int i = 0; i < file.length; i++) {
			file[i] = (byte) (i * 7);
		}
		// The ANFW magic at 0 and the u32 5123 at offset 8 make the version label read 5.123.
		System.arraycopy("ANFW".getBytes(StandardCharsets.US_ASCII), 0, file, 0, 4);
		TypeConversion.uint32ToBytes(file, 8, 5123);
		Path path = Files.write(folder.resolve("test.anfw"), file);
		main.terminal = new Terminal(main);
		main.terminal.open();
		Shell window = openFirmwareUpdate();
		List<Label> labels = find(window, Label.class);
		find(window, Text.class).get(0).setText(path.toString());
		press(button(window, "Upload"));
		assertEquals("Version: 5.123", labels.get(1).getText());
		assertEquals(0, main.lastSent(2).data[0]);

		// In the bootloader the first transfer packet carries the 16-byte header and 224 bytes
		main.firmwareUpdate.setBootloaderMode(0);
		ANPacket first = main.lastSent(9);
		// 16 header bytes plus 224 file bytes: index 0 at offset 4 and total size 300 at offset 8.
		assertEquals(240, first.length);
		assertEquals(0, TypeConversion.bytesToUInt32(first.data, 4));
		assertEquals(300, TypeConversion.bytesToUInt32(first.data, 8));
		assertArrayEquals(Arrays.copyOf(file, 224), Arrays.copyOfRange(first.data, 16, 240));
		main.processPacket(acknowledge(first, 224, 1));
		ANPacket second = main.lastSent(9);
		// After the acknowledgement asks for index 224, the rest goes out: an 8-byte header with
		// the index, plus 300 - 224 = 76 file bytes, for 84 in all.
		assertEquals(84, second.length);
		assertEquals(224, TypeConversion.bytesToUInt32(second.data, 4));
		assertArrayEquals(Arrays.copyOfRange(file, 224, 300), Arrays.copyOfRange(second.data, 8, 84));
		// An index of 300 with response 0 covers the whole file.
		main.processPacket(acknowledge(first, 300, 0));

		// Packet 0 with data[0] = 2 acknowledges packet 2, which the Terminal logs and which
		// completes the update.
		ANPacket bootModeAcknowledge = new ANPacket(4, 0);
		bootModeAcknowledge.data[0] = 2;
		main.processPacket(bootModeAcknowledge);
		main.flush();
		assertEquals("Status: Firmware Update Complete", labels.get(0).getText());
		assertEquals("Acknowledge Success on Packet ID:2\n", find(window("Terminal"), Text.class).get(0).getText());
	}

	@Test
	void firmwareUpdateReportsAMissingFileAndTheBootloadersRefusal() throws Exception {
		Shell window = openFirmwareUpdate();
		List<Label> labels = find(window, Label.class);
		press(button(window, "Upload"));
		// With no path set, nothing is sent at all.
		assertEquals("Status: Can't Read File", labels.get(0).getText());
		assertTrue(main.sent.isEmpty());

		// The file's format is the device's to judge: it refuses the metadata
		Path path = Files.write(folder.resolve("wrong.anfw"), "not firmware".getBytes(StandardCharsets.US_ASCII));
		find(window, Text.class).get(0).setText(path.toString());
		press(button(window, "Upload"));
		// The bad header only changes the version label; the transfer still starts and the
		// bootloader refuses it with code 65.
		assertEquals("Version: Invalid Firmware File", labels.get(1).getText());
		main.firmwareUpdate.setBootloaderMode(0);
		main.processPacket(acknowledge(main.lastSent(9), 0, 65));
		main.flush();
		assertEquals("Status: Firmware Update Error 65", labels.get(0).getText());
		main.firmwareUpdate.setBootloaderMode(0);
		// Entering the bootloader again now sends packet 2 with 1 where the first upload sent 0.
		assertEquals(1, main.lastSent(2).data[0]);
	}

	/**
	 * A caster on a local port answering one connection per reply, keeping the requests it gets;
	 * a stream is left open.
	 */
	private static ServerSocket caster(List<String> requests, String... replies) throws IOException {
		// Port 0 picks a free port; listening only on loopback keeps the caster local.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try {
				for (String reply : replies) {
					Socket socket = server.accept();
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					StringBuilder request = new StringBuilder();
					// readLine strips each CRLF, so the kept request has \n line ends, up to the
					// blank line that ends the headers.
					for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
						request.append(line).append('\n');
					}
					requests.add(request.toString());
					socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
					// A gnss/data reply stays open as a live stream; the other replies are closed
					// so the client sees where they end.
					if (!reply.contains("gnss/data")) {
						socket.close();
					}
				}
			} catch (IOException e) {
				// the test is over
			}
		});
		// Daemon, so a caster still blocked in accept cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	/**
	 * BETA is listed before ALPHA; the combo is expected to show ALPHA first, so the client sorts
	 * the names.
	 */
	private static final String SOURCETABLE = "HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/2.0\r\nContent-Type: gnss/sourcetable\r\n\r\n"
			+ "STR;BETA;Beta;RTCM 3.2;1005(10);2;GPS;Net;DNK;55.68;12.57;0;0;Gen;none;B;N;2400;none\r\n"
			+ "STR;ALPHA;Alpha;RTCM 3.2;1005(10);2;GPS;Net;DNK;55.68;12.57;0;0;Gen;none;B;N;2400;none\r\nENDSOURCETABLE\r\n";

	/** The NTRIP Client window with its host, port, user name and password filled in. */
	private Shell openNtripClient(int port) {
		main.preferences = Preferences.userRoot().node("/com/nordania/spatialManager/ToolsTest");
		main.anPacket20.position[0] = 0.97;
		new NTRIPClient(main).open();
		Shell window = window("NTRIP Client");
		List<Text> texts = find(window, Text.class);
		// Text fields in creation order: host, port, user name, password.
		texts.get(0).setText("127.0.0.1");
		texts.get(1).setText(Integer.toString(port));
		texts.get(2).setText("user");
		texts.get(3).setText("secret");
		return window;
	}

	@Test
	void ntripClientListsTheMountpointsAndForwardsTheStreamAsPacket55() throws Exception {
		byte[] stream = new byte[300];
		for (int i = 0; i < stream.length; i++) {
			stream[i] = (byte) (i * 7);
		}
		List<String> requests = new CopyOnWriteArrayList<>();
		try (ServerSocket server = caster(requests, SOURCETABLE,
				"HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/2.0\r\nContent-Type: gnss/data\r\n\r\n" + new String(stream, StandardCharsets.ISO_8859_1))) {
			Shell window = openNtripClient(server.getLocalPort());
			Label status = find(window, Label.class).get(2);
			press(button(window, "Get mountpoints"));
			waitFor(() -> status.getText().equals("Mountpoints Received"));
			assertArrayEquals(new String[] {"ALPHA", "BETA"}, find(window, Combo.class).get(0).getItems());

			press(button(window, "Connect"));
			// The 300 stream bytes may arrive split over several packets 55, so the wait is on
			// their joined length.
			waitFor(() -> sentData(55, 0).length == stream.length);
			assertArrayEquals(stream, sentData(55, 0));
			// The second connection is the stream request for ALPHA, the first mountpoint in the
			// sorted list.
			assertTrue(requests.get(1).startsWith("GET /ALPHA HTTP/1.1\n"));
			assertTrue(requests.get(1).contains("Authorization: Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes())));

			// The reader thread reports the end itself: clear what the button set and wait for it
			Text host = find(window, Text.class).get(0);
			press(button(window, "Disconnect"));
			status.setText("");
			host.setEnabled(false);
			waitFor(() -> status.getText().equals("Disconnected") && host.isEnabled());
		}
	}

	@Test
	void ntripClientReportsAnUnreachableCasterAndARefusedLogin() throws Exception {
		int closedPort;
		// The port is taken and released at once, so a connection to it is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = closed.getLocalPort();
		}
		Shell window = openNtripClient(closedPort);
		Label status = find(window, Label.class).get(2);
		press(button(window, "Get mountpoints"));
		waitFor(() -> status.getText().equals("Connection Failed"));

		try (ServerSocket server = caster(new CopyOnWriteArrayList<>(), SOURCETABLE,
				"HTTP/1.1 401 Unauthorized\r\nNtrip-Version: Ntrip/2.0\r\nWWW-Authenticate: Basic realm=\"/ALPHA\"\r\n\r\n")) {
			find(window, Text.class).get(1).setText(Integer.toString(server.getLocalPort()));
			press(button(window, "Get mountpoints"));
			waitFor(() -> status.getText().equals("Mountpoints Received"));
			Button connect = button(window, "Connect");
			press(connect);
			// Refused, the window is ready for another password
			waitFor(() -> status.getText().equals("Unauthorized") && connect.getText().equals("Connect"));
			assertTrue(find(window, Text.class).get(3).isEnabled());
		}
	}

	@Test
	void logConverterConvertsTheLogJustClosedWithOpkColumnsWhenAsked() throws Exception {
		ANPacket state = new ANPacket(100, 20);
		TypeConversion.uint32ToBytes(state.data, 4, 1700000000L);
		// A single encoded 100-byte packet 20 makes up the whole log.
		Path log = Files.write(folder.resolve("Log.anpp"), ANPacketDecoder.packetEncode(state));
		main.logConverter = new LogConverter(main);
		main.logFilename = log.toString();
		// Stopping logging with logFilename set is what puts that file into the converter's path
		// field.
		main.stopLogging();
		main.logConverter.open();
		Shell window = window("Log Converter");
		List<Text> texts = find(window, Text.class);
		assertEquals(log.toString(), texts.get(0).getText());
		Label status = find(window, Label.class).get(2);
		Button convert = button(window, "Convert");
		texts.get(1).setText("one");
		press(convert);
		// The offset text is parsed as a number; the parse error message is shown and no output
		// folder is made.
		assertEquals("Invalid position offset: For input string: \"one\"", status.getText());
		assertFalse(Files.exists(folder.resolve("Log")));

		texts.get(1).setText("0");
		Main.OPKoutput = true;
		try {
			press(convert);
			waitFor(() -> status.getText().startsWith("Converted") && convert.isEnabled());
		} finally {
			// OPKoutput is static, so it is reset even if the wait fails, to keep other tests
			// unaffected.
			Main.OPKoutput = false;
		}
		// Output goes to a folder named after the log without its extension; one packet 20 gives a
		// header and one row.
		List<String> lines = Files.readAllLines(folder.resolve("Log").resolve("State.csv"));
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).endsWith(",Omega,Phi,Kappa"));
		assertEquals(lines.get(0).split(",").length, lines.get(1).split(",").length);
	}

	@Test
	void logPlaybackSendsAndSavesTheLogsPassthroughPacketOnce() throws Exception {
		byte[] passthrough = ANPacketDecoder.packetEncode(new ANPacket(3, 108));
		Path log = Files.write(folder.resolve("Log.anpp"), passthrough);
		// join() waits for the playback to finish before the checks.
		new LogPlayback(log.toString(), new LogPlaybackDialog(main), 1, main).join();
		assertEquals(1, main.sent.size());
		// The one packet 108 is saved, encoded, to Log.anpp0.hex, and no .non file is written.
		assertArrayEquals(passthrough, Files.readAllBytes(folder.resolve("Log.anpp0.hex")));
		assertFalse(Files.exists(folder.resolve("Log.anpp1.non")));
	}

	@Test
	void serialPassthroughFramesPortBytesIntoPacket10AndWritesItsChannelBack() throws Exception {
		Path port = folder.resolve("port");
		Path far = folder.resolve("far");
		Process socat;
		try {
			// socat links two raw pseudo-terminals to port and far; bytes written to one end come
			// out of the other.
			socat = new ProcessBuilder("socat", "pty,link=" + port + ",raw,echo=0", "pty,link=" + far + ",raw,echo=0").start();
		} catch (IOException e) {
			assumeTrue(false, "socat is not installed");
			// assumeTrue(false) throws, skipping the test; the return is only there so socat
			// counts as definitely assigned.
			return;
		}
		try {
			// The links appear only once socat is running, so the test waits for them.
			waitFor(() -> Files.exists(port) && Files.exists(far));
			SerialPassthrough passthrough = new SerialPassthrough(main);
			passthrough.open();
			Shell window = window("Serial Port Passthrough");
			Combo ports = find(window, Combo.class).get(0);
			// A port that cannot be opened leaves the window ready to connect
			ports.add(Files.createFile(folder.resolve("not-a-port")).toString());
			ports.select(ports.getItemCount() - 1);
			press(button(window, "Connect"));
			assertTrue(ports.getEnabled());
			ports.add(port.toString());
			ports.select(ports.getItemCount() - 1);
			press(button(window, "Connect"));
			try (FileOutputStream out = new FileOutputStream(far.toFile()); FileInputStream in = new FileInputStream(far.toFile())) {
				byte[] bytes = new byte[300];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) (i * 7);
				}
				out.write(bytes);
				// The payload is split over several packets 10; skipping each channel byte leaves
				// the bytes written to far.
				waitFor(() -> sentData(10, 1).length == bytes.length);
				assertArrayEquals(bytes, sentData(10, 1));
				synchronized (main) {
					assertTrue(main.sent.stream().allMatch(packet -> packet.data[0] == 1), "GPIO channel");
				}

				// Only the packets 10 of the chosen channel reach the port
				for (int channel = 2; channel > 0; channel--) {
					ANPacket packet = new ANPacket(2, 10);
					packet.data[0] = (byte) channel;
					packet.data[1] = (byte) ('0' + channel);
					passthrough.update(packet);
				}
				long end = System.currentTimeMillis() + 5000;
				while (in.available() == 0 && System.currentTimeMillis() < end) {
					Thread.sleep(10);
				}
				// The extra 100 ms lets any later bytes arrive too, so an unwanted '2' would show
				// up in back.
				Thread.sleep(100);
				byte[] back = new byte[in.available()];
				in.read(back);
				assertEquals("1", new String(back, StandardCharsets.US_ASCII));
			}
			press(button(window, "Disconnect"));
		} finally {
			// The socat process is ended even when an assertion fails.
			socat.destroy();
		}
	}
}
