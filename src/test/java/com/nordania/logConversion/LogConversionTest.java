/*
 * Writes a log of encoded packets into a temporary folder, runs LogConversion on it and checks the
 * files it writes into a folder named after the log. Events records every callback, and convert
 * blocks until completion is reported, failing after ten seconds. The log mixes configuration
 * packets, state, raw sensor, status and raw observation packets with one corrupted frame, so each
 * output file's row count and values can be traced back to particular packets.
 */
package com.nordania.logConversion;

import static org.junit.jupiter.api.Assertions.*;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogConversionTest {

	@TempDir
	Path folder;

	/**
	 * CopyOnWriteArrayList lets the test read the lists while callbacks are still adding to them.
	 */
	static class Events implements LogConversionEvents {
		final List<String> messages = new CopyOnWriteArrayList<String>();
		final List<Integer> percentages = new CopyOnWriteArrayList<Integer>();
		final CountDownLatch completed = new CountDownLatch(1);

		public void updatePercentageCompletion(int percentage) {
			percentages.add(percentage);
		}

		public void updateStatusMessage(String message) {
			messages.add(message);
		}

		/**
		 * Only a true completion releases the latch; a false one leaves convert waiting until its
		 * timeout.
		 */
		public void updateCompletion(boolean complete) {
			if (complete) {
				completed.countDown();
			}
		}
	}

	private Events convert(Path log, float[] offset) throws InterruptedException {
		Events events = new Events();
		new LogConversion(log.toString(), events, 1, offset, false, true, "Test Title");
		assertTrue(events.completed.await(10, TimeUnit.SECONDS));
		return events;
	}

	/** Packet 20 as the 001/003 device sends it (100 bytes), angles in degrees. */
	private static ANPacket state(long unixTime, double longitude, float pitch, float heading) {
		// The fix type 7 sits in bits 4 and up of the filter status, giving GNSS Fix Type 7 and
		// the RTK Fix style. 250000 at offset 8 gives the .250 s in the GPX time. Latitude is left
		// at zero, which puts the track on the equator.
		ANPacket packet = new ANPacket(100, 20);
		TypeConversion.int16ToBytes(packet.data, 2, 7 << 4);
		TypeConversion.uint32ToBytes(packet.data, 4, unixTime);
		TypeConversion.uint32ToBytes(packet.data, 8, 250000);
		TypeConversion.doubleToBytes(packet.data, 20, Math.toRadians(longitude));
		TypeConversion.doubleToBytes(packet.data, 28, 10);
		TypeConversion.floatToBytes(packet.data, 36, 1.5f);
		TypeConversion.floatToBytes(packet.data, 68, (float) Math.toRadians(pitch));
		TypeConversion.floatToBytes(packet.data, 72, (float) Math.toRadians(heading));
		return packet;
	}

	/**
	 * Finds the column by its header name in row 0. A value containing a comma would shift the
	 * columns, and an unknown name gives index -1, which throws.
	 */
	private static String column(List<String> csv, int row, String name) {
		return csv.get(row).split(",")[Arrays.asList(csv.get(0).split(",")).indexOf(name)];
	}

	@Test
	void convertsLogIntoFolderNamedAfterIt() throws Exception {
		ANPacket info = new ANPacket(24, 3);
		// This value shows up as the middle eight hex digits of the serial number in
		// Configuration.txt.
		TypeConversion.uint32ToBytes(info.data, 16, 0xABC);
		ANPacket rawSensors = new ANPacket(48, 28);
		TypeConversion.floatToBytes(rawSensors.data, 0, 9.5f);
		ANPacket status = new ANPacket(4, 23);
		status.data[0] = 1;
		ANPacket nmea = new ANPacket(33, 195);
		nmea.data[2] = 0x74;
		ANPacket dataPorts = new ANPacket(30, 202);
		System.arraycopy(new byte[] {9, 0, 0, 10}, 0, dataPorts.data, 2, 4);
		TypeConversion.int16ToBytes(dataPorts.data, 6, 16718);
		dataPorts.data[8] = 2;
		// One GPS satellite with one L1 C/A frequency: phase, pseudorange and S/N valid
		ANPacket raw = new ANPacket(16 + 6 + 26, 60);
		// 1700000000 s plus 500000000 at offset 4 gives the .5 s of the epoch, and 1234 at offset
		// 8 gives the clock offset 0.000001234 s.
		TypeConversion.uint32ToBytes(raw.data, 0, 1700000000L);
		TypeConversion.uint32ToBytes(raw.data, 4, 500000000L);
		TypeConversion.int32ToBytes(raw.data, 8, 1234);
		raw.data[15] = 1;
		raw.data[16] = 1;
		// Satellite number 5 is written as G05 in the observation line.
		raw.data[17] = 5;
		raw.data[21] = 1;
		raw.data[22] = 1;
		raw.data[23] = 0x01 | 0x08 | 0x20;
		TypeConversion.doubleToBytes(raw.data, 24, 120000000.25);
		TypeConversion.doubleToBytes(raw.data, 32, 22000000.5);
		TypeConversion.floatToBytes(raw.data, 44, 45f);

		byte[] corrupted = ANPacketDecoder.packetEncode(state(1700000001L, 11.5, 0, 0));
		// Flipping a bit in the data makes the CRC fail, so this frame's time, 1700000001, never
		// appears in any output.
		corrupted[40] ^= 0x10;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		for (ANPacket packet : new ANPacket[] {info, nmea, dataPorts, state(1700000000L, 11.5, 0, 270)}) {
			log.write(ANPacketDecoder.packetEncode(packet));
		}
		log.write(corrupted);
		for (ANPacket packet : new ANPacket[] {rawSensors, status, raw, state(1700000002L, 11.5, 30, 0)}) {
			log.write(ANPacketDecoder.packetEncode(packet));
		}
		Files.write(folder.resolve("X.anpp"), log.toByteArray());

		// Lever arm of 10 m forward, 0 m right and 2 m down.
		Events events = convert(folder.resolve("X.anpp"), new float[] {10, 0, 2});
		Path out = folder.resolve("X");
		assertEquals(100, events.percentages.get(events.percentages.size() - 1));
		assertTrue(events.messages.get(events.messages.size() - 1).startsWith("Converted X.anpp"), events.messages.toString());

		// The corrupted frame gives no row. Heading 270 with the lever arm 10 m forward and 2 m down
		// moves the position 10 m west and 2 m up: at the equator 10 m is 10 / (a + h) radians.
		List<String> state = Files.readAllLines(out.resolve("State.csv"));
		assertEquals(3, state.size());
		assertEquals("1700000000", column(state, 1, "Unix Time"));
		// a + h is 6378137 (the WGS 84 equatorial radius) + 10 m height = 6378147.
		assertEquals(11.5 - Math.toDegrees(10 / 6378147.0), Double.parseDouble(column(state, 1, "Longitude")), 1e-9);
		assertEquals(0, Double.parseDouble(column(state, 1, "Latitude")), 1e-10);
		// The height of 10 m less the 2 m down offset.
		assertEquals(8, Double.parseDouble(column(state, 1, "Height")), 1e-5);
		assertEquals(1.5, Double.parseDouble(column(state, 1, "Velocity North")));
		// Omega, Phi, Kappa: heading 270 is kappa -90, pitch 30 is phi 30
		assertEquals(-90, Double.parseDouble(column(state, 1, "Kappa")), 1e-4);
		assertEquals(0, Double.parseDouble(column(state, 1, "Omega")), 1e-4);
		assertEquals(30, Double.parseDouble(column(state, 2, "Phi")), 1e-4);
		assertEquals(0, Double.parseDouble(column(state, 2, "Kappa")), 1e-4);

		List<String> rawSensorsCsv = Files.readAllLines(out.resolve("RawSensors.csv"));
		// The one packet 28 row takes the time of the last valid state packet, 1700000000, because
		// the corrupted frame before it was dropped.
		assertEquals(2, rawSensorsCsv.size());
		assertEquals("1700000000", column(rawSensorsCsv, 1, "Unix Time"));
		assertEquals("9.5", column(rawSensorsCsv, 1, "Accelerometer X"));

		// Rows from packet 20, packet 23, packet 20
		List<String> statusCsv = Files.readAllLines(out.resolve("Status.csv"));
		assertEquals(4, statusCsv.size());
		assertEquals("7", column(statusCsv, 1, "GNSS Fix Type"));
		assertEquals("1", column(statusCsv, 2, "System Failure"));
		// Row 3 comes from the last state packet, whose system status is 0, so the failure from
		// packet 23 is cleared.
		assertEquals("0", column(statusCsv, 3, "System Failure"));

		String configuration = Files.readString(out.resolve("Configuration.txt"));
		assertTrue(configuration.contains("Serial Number = 0000000000000ABC00000000"));
		assertTrue(configuration.contains("GPIO1 GPZDA Tx Rate = 1 Hz"));
		assertTrue(configuration.contains("GPIO3 GPZDA Tx Rate = 10 Hz"));
		assertTrue(configuration.contains("IP Data Port 1 IP Address = 10.0.0.9"));
		assertTrue(configuration.contains("IP Data Port 1 TCP/UDP Port = 16718"));
		assertTrue(configuration.contains("IP Data Port 1 IP Dataport Mode = TCP Server"));

		String kml = Files.readString(out.resolve("Track.kml"));
		// Splitting with -1 keeps a trailing empty part, so parts minus one counts the
		// occurrences: one for each valid state packet.
		assertEquals(2, kml.split("<styleUrl>#RTK Fix</styleUrl>", -1).length - 1);
		assertTrue(kml.contains(String.format("<coordinates>%.9f,", 11.5 - Math.toDegrees(10 / 6378147.0))));
		assertTrue(kml.trim().endsWith("</Folder>\n</Document>\n</kml>".replace("\n", System.lineSeparator())));
		String gpx = Files.readString(out.resolve("Track.gpx"));
		assertTrue(gpx.contains("creator=\"Test Title\""));
		// 1700000000 is 22:13:20 UTC, and 250000 at offset 8 adds .250.
		assertTrue(gpx.contains("<time>2023-11-14T22:13:20.250Z</time>"));
		assertTrue(gpx.trim().endsWith("</gpx>"));

		// RINEX epochs in GPS time (UTC + 18 s), the clock offset in seconds, S/N 45 dB-Hz as 7
		List<String> rinex = Files.readAllLines(out.resolve("Observations.obs"));
		assertTrue(rinex.get(0).startsWith("     3.00           OBSERVATION DATA    M"));
		assertTrue(rinex.get(0).endsWith("RINEX VERSION / TYPE"));
		// The epoch line and the single observation line come straight after END OF HEADER, and
		// nothing follows them.
		int end = rinex.indexOf(String.format("%-60s%s", "", "END OF HEADER"));
		// 20 s plus 18 s plus the .5 s from the nanoseconds gives 38.5.
		assertTrue(rinex.contains("  2023    11    14    22    13   38.5000000     GPS         TIME OF FIRST OBS"));
		assertEquals("> 2023 11 14 22 13 38.5000000  0  1       0.000001234000", rinex.get(end + 1));
		assertEquals("G05  22000000.500 7 120000000.250 7" + " ".repeat(24) + "45.000", rinex.get(end + 2));
		assertEquals(end + 3, rinex.size());
	}

	@Test
	void missingLogIsReportedNotThrown() throws Exception {
		// A missing log still reports completion, since convert asserts the latch was released,
		// and it creates no output folder.
		Events events = convert(folder.resolve("missing.anpp"), new float[3]);
		assertTrue(events.messages.contains("Log file not found: " + folder.resolve("missing.anpp")));
		assertFalse(Files.exists(folder.resolve("missing")));
	}
}
