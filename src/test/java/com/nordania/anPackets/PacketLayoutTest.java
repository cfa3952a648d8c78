/*
 * Builds raw ANPacket payloads by hand with the TypeConversion writers or plain byte stores,
 * decodes them through each packet class's constructor, and checks the decoded fields and the CSV
 * and text output. Several tests feed one class two payload lengths and check that the length
 * alone selects the field layout. The static packet helper builds a payload from int values,
 * keeping the low byte of each. The tests share no state.
 */
package com.nordania.anPackets;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PacketLayoutTest {

	@Test
	void packet20DecodesBothLayouts() {
		// 100 bytes (001/003 device): status u16 + u16, then every field 4 bytes earlier
		ANPacket device003 = new ANPacket(100, 20);
		// In the 100-byte layout the status word at offset 2 carries the filter flag and fix type
		// 1 checked below.
		TypeConversion.int16ToBytes(device003.data, 2, 0x0012); // INS initialised, 2D fix
		TypeConversion.uint32ToBytes(device003.data, 4, 1700000000L);
		TypeConversion.doubleToBytes(device003.data, 12, 0.5);
		TypeConversion.doubleToBytes(device003.data, 28, 42.0);
		TypeConversion.floatToBytes(device003.data, 64, 0.1f);
		TypeConversion.floatToBytes(device003.data, 72, -1.0f);
		TypeConversion.floatToBytes(device003.data, 96, 3.0f);
		ANPacket20 short20 = new ANPacket20(device003);
		assertTrue(short20.status.insFilterInitialised);
		assertEquals(1, short20.status.gnssFixType);
		assertEquals(1700000000L, short20.unixTimeStamp);
		assertEquals(0.5, short20.position[0]);
		assertEquals(42.0, short20.position[2]);
		assertEquals(0.1f, short20.orientation[0]);
		// A negative heading comes back with 2π added: -1.0 is read as about 5.283.
		assertEquals(2 * Math.PI - 1.0, short20.orientation[2], 1e-6);
		assertEquals(3.0f, short20.positionStandardDeviation[2]);
		// An orientation standard deviation left at zero bytes decodes as 1000000, not 0.
		assertEquals(1000000f, short20.orientationStandardDeviation[0]);

		// 116 bytes (002 device): status u32 + u32, fields from 8
		ANPacket device002 = new ANPacket(116, 20);
		// As in the short layout, the value goes in the second status word, which here is the u32
		// at offset 4.
		TypeConversion.uint32ToBytes(device002.data, 4, 0x0012);
		TypeConversion.doubleToBytes(device002.data, 16, 0.5);
		TypeConversion.floatToBytes(device002.data, 68, 0.1f);
		// Offset 112 is the last float of the 116 bytes: the third orientation standard deviation.
		TypeConversion.floatToBytes(device002.data, 112, 0.2f);
		ANPacket20 long20 = new ANPacket20(device002);
		assertTrue(long20.status.insFilterInitialised);
		assertEquals(1, long20.status.gnssFixType);
		assertEquals(0.5, long20.position[0]);
		assertEquals(0.1f, long20.orientation[0]);
		assertEquals(0.2f, long20.orientationStandardDeviation[2]);
		// Every CSV row must have exactly one value per header column.
		assertEquals(long20.getCSV_Header().split(",").length, long20.getCSV_Data().split(",").length);
	}

	@Test
	void packet23SetsTheFlagsItsReadersCheck() {
		ANPacket packet = new ANPacket(4, 23);
		TypeConversion.int16ToBytes(packet.data, 0, 0x4001); // system failure, antenna alarm
		TypeConversion.int16ToBytes(packet.data, 2, 0x8474); // heading, RTK fixed, magnetometers, external heading
		ANPacket23 status = new ANPacket23(packet);
		// No bit is written for statusAlert; it is set because system-status bits (0x4001) are
		// raised.
		assertTrue(status.statusAlert);
		assertTrue(status.systemFailure);
		assertTrue(status.gnssAntennaAlarm);
		assertFalse(status.dataOverflowAlarm);
		assertFalse(status.orientationFilterInitialised);
		assertTrue(status.headingInitialised);
		assertEquals(7, status.gnssFixType);
		assertTrue(status.gnssFix);
		assertTrue(status.magnetometersActive);
		assertTrue(status.externalHeadingActive);
		assertFalse(status.event1Flag);
		// The 30 values line up with getCSV_ValidHeader: flags print as 1 or 0, and the fix type
		// prints as the number 7.
		assertEquals("1,0,0,0,0,0,0,0,0,0,0,0,0,0,1,0,0,0,1,0,7,0,0,0,1,0,0,0,0,1", status.getCSV_Data());
		assertEquals(30, status.getCSV_ValidHeader().split(",").length);

		// An all-zero payload raises no alert, and with fix type 0 gnssFix is false, whereas fix
		// type 7 above gave true.
		ANPacket23 quiet = new ANPacket23(new ANPacket(4, 23));
		assertFalse(quiet.statusAlert);
		assertFalse(quiet.gnssFix);

		// the 002 device's 8-byte block: two u32 words
		byte[] block = new byte[10];
		// The words go at offset 2, not 0, so the constructor must honour its start index; 0x8000
		// in the first word raises the overflow alarm and the alert, and 0x0080 in the second sets
		// event 1.
		TypeConversion.uint32ToBytes(block, 2, 0x8000);
		TypeConversion.uint32ToBytes(block, 6, 0x0080);
		ANPacket23 block23 = new ANPacket23(block, 2);
		assertTrue(block23.dataOverflowAlarm);
		assertTrue(block23.statusAlert);
		assertTrue(block23.event1Flag);
	}

	@Test
	void packet185RoundTrips() {
		ANPacket185 alignment = new ANPacket185();
		// A fresh alignment holds the identity matrix, whose Euler angles are all zero.
		assertArrayEquals(new double[] {0, 0, 0}, alignment.dcmToEuler(), 1e-12);
		double[] euler = {0.1, -0.2, 2.5};
		alignment.eulerToDCM(euler);
		assertArrayEquals(euler, alignment.dcmToEuler(), 1e-12);
		alignment.permanent = true;
		alignment.gnssAntennaOffset[1] = 1.5f;
		alignment.externalDataOffset[2] = -0.25f;

		ANPacket packet = alignment.toANPacket();
		assertEquals(73, packet.length);
		ANPacket185 decoded = new ANPacket185(packet);
		assertTrue(decoded.permanent);
		// After the trip through the 73 packet bytes, the angles are only checked to 1e-6.
		assertArrayEquals(euler, decoded.dcmToEuler(), 1e-6);
		assertEquals(1.5f, decoded.gnssAntennaOffset[1]);
		assertEquals(-0.25f, decoded.externalDataOffset[2]);
		// heading is the yaw in degrees: 2.5 rad × 180/π ≈ 143.24.
		assertEquals(2.5 * 180 / Math.PI, decoded.heading, 1e-4);
		assertTrue(decoded.getTextOutput().contains("Roll Offset = "));

		// An all-zero payload still decodes to zero angles.
		assertArrayEquals(new double[] {0, 0, 0}, new ANPacket185(new ANPacket(73, 185)).dcmToEuler(), 1e-12);
	}

	@Test
	void packet31DecodesEachRecord() {
		ANPacket packet = new ANPacket(15, 31);
		// The second 7-byte record: system 3, PRN 12, frequency flags 0x91 (l1_ca, l2_c and l5
		// set), elevation 45, azimuth as little-endian 0x012C = 300, SNR 40. Fifteen bytes give
		// two records; the last byte forms none.
		byte[] second = {3, 12, (byte) 0x91, 45, 0x2C, 0x01, 40};
		System.arraycopy(second, 0, packet.data, 7, 7);
		ANPacket31 satellites = new ANPacket31(packet);
		assertEquals(2, satellites.satellites.length);
		ANPacket31.Satellite satellite = satellites.satellites[1];
		assertEquals(3, satellite.navigationSystem);
		assertEquals(12, satellite.prn);
		assertTrue(satellite.l1_ca && satellite.l2_c && satellite.l5);
		assertFalse(satellite.l1_c || satellite.l2_p);
		assertEquals(45, satellite.elevation);
		assertEquals(300, satellite.azimuth);
		assertEquals(40, satellite.snr);
	}

	@Test
	void packet61ReadsTheLeapSecondWeekAndDayOfItsLastTwoBytes() {
		ANPacket packet = new ANPacket(92, 61);
		// Byte 4 names the satellite system; it is set to GPS so the GPS ionospheric record is
		// filled.
		packet.data[4] = ANPacket60.SATELLITE_GPS;
		// The last two bytes are read unsigned: 200 is stored as the signed byte -56 yet reads
		// back as 200.
		packet.data[90] = (byte) 200;
		packet.data[91] = 6;
		ANPacket61.GPSIonosphericUTC utc = new ANPacket61(packet).gpsIonosphericUTC;
		assertEquals(200, utc.wnsublsf);
		assertEquals(6, utc.dn);
	}

	@Test
	void packet28DecodesBothLengths() {
		ANPacket device003 = new ANPacket(48, 28);
		// In the 48-byte layout the second gyroscope is at offset 16 and pressureTemperature is
		// the final float at 44.
		TypeConversion.floatToBytes(device003.data, 16, 0.5f);
		TypeConversion.floatToBytes(device003.data, 44, 21.0f);
		ANPacket28 short28 = new ANPacket28(device003);
		assertEquals(0.5f, short28.gyroscopes[1]);
		assertEquals(21.0f, short28.pressureTemperature);

		ANPacket device002 = new ANPacket(52, 28);
		// The 52-byte layout has pressure at 40 and additionalSensor as its final float at 48.
		TypeConversion.floatToBytes(device002.data, 40, 101325f);
		TypeConversion.floatToBytes(device002.data, 48, 7.0f);
		ANPacket28 long28 = new ANPacket28(device002);
		assertEquals(101325f, long28.pressure);
		assertEquals(7.0f, long28.additionalSensor);
		assertEquals(long28.getCSV_Header().split(",").length, long28.getCSV_Data().split(",").length);
	}

	private static ANPacket packet(int id, int... bytes) {
		ANPacket packet = new ANPacket(bytes.length, id);
		for (int i = 0; i < bytes.length; i++) {
			packet.data[i] = (byte) bytes[i];
		}
		return packet;
	}

	@Test
	void packet195PicksItsLayoutByLength() {
		ANPacket v1 = new ANPacket(ANPacket195.LENGTH_V1, 195);
		// Byte 2 packs two 4-bit values: the low nibble 3 goes to gpio1.gpzda and the high nibble
		// 0xA = 10 goes to gpio3.gpzda.
		v1.data[2] = (byte) 0xA3;
		ANPacket195 short003 = new ANPacket195(v1);
		assertEquals(3, short003.gpio1.gpzda);
		assertEquals(10, short003.gpio3.gpzda);
		assertEquals(0, short003.settings);

		ANPacket v2 = new ANPacket(ANPacket195.LENGTH_V2, 195);
		v2.data[27 + 4] = 7;
		assertEquals(7, new ANPacket195(v2).gpio1.gpgga);

		// Any other length is read as the older list: two leading bytes, then (port, packet, rate)
		// triples from offset 2. A rate of 0 is printed as N/A and HZ10 as 10.0 Hz.
		ANPacket195 old002 = new ANPacket195(packet(195, 1, 0, 2, ANPacket195.GPGGA, ANPacket195.HZ10, 3, ANPacket195.GPGGA_REMOTE, 0));
		assertNull(old002.gpio1);
		assertEquals(2, old002.settings);
		assertEquals(ANPacket195.GPGGA_REMOTE, old002.packetID[1]);
		assertTrue(old002.getTextOutput().contains("NMEA Fix Behavior = Always 3D Fix\r\n"
				+ "Port ID = 2,Packet Name = GPGGA, Packet Rate  = 10.0 Hz\r\n"
				+ "Port ID = 3,Packet Name = GPGGA (Remote), Packet Rate  = N/A\r\n"));

		// The longest 002 packet has 84 entries, all read.
		ANPacket full = new ANPacket(255, 195);
		// 255 bytes give (255 - 2) / 3 = 84 whole entries. Entry 83 starts at 2 + 3 × 83 = 251,
		// with its packet id one byte later.
		full.data[2 + 3 * 83 + 1] = ANPacket195.PASHR;
		assertEquals(ANPacket195.PASHR, new ANPacket195(full).packetID[83]);
	}

	@Test
	void packet197PicksItsLayoutByLength() {
		ANPacket portConfiguration = new ANPacket(41, 197);
		portConfiguration.data[0] = 0x02;
		portConfiguration.data[1] = 5;
		// The u16 at 7 is the port number 16718, and the server address follows as ASCII from
		// offset 9.
		TypeConversion.int16ToBytes(portConfiguration.data, 3, 2);
		TypeConversion.int16ToBytes(portConfiguration.data, 7, 16718);
		System.arraycopy("10.0.0.9".getBytes(), 0, portConfiguration.data, 9, 8);
		String text = new ANPacket197(portConfiguration).getTextOutput();
		assertTrue(text.contains("Port ID = 5\r\nOutput Type = ANPP\r\nData Source = This Device\r\n"));
		assertTrue(text.contains("Port Number = 16718\r\nServer Address = 10.0.0.9\r\n"));

		ANPacket gnss = new ANPacket(ANPacket197.LENGTH, 197);
		gnss.data[1] = 0x01;
		// Byte 37 selects the L-band satellite that lbandSatelliteName reports as "IOR".
		gnss.data[37] = 3;
		ANPacket197 anPacket197 = new ANPacket197(gnss);
		assertTrue(anPacket197.gpsL1caEnabled);
		assertEquals("IOR", anPacket197.lbandSatelliteName());
	}

	@Test
	void packet181DecodesEachLayoutThroughItsOwnEntry() {
		// Seven bytes are one 003 entry (2+5) as well as two 002 entries (1+3*2).
		ANPacket packet = packet(181, 1, 0, 20, 0x10, 0x27, 0, 0);

		// Read as packet periods, the bytes are: permanent 1, clear 0, then one 5-byte entry with
		// id 20 and the little-endian u32 0x00002710 = 10000. Re-encoding gives back the same
		// seven bytes.
		ANPacket181 periods = ANPacket181.fromPacketPeriods(packet);
		assertTrue(periods.permanent);
		assertFalse(periods.clearExistingPacketPeriods);
		assertArrayEquals(new int[] {20}, periods.packetID);
		assertArrayEquals(new long[] {10000}, periods.packetPeriod);
		assertArrayEquals(packet.data, periods.toANPacket().data);

		// The constructor reads the same bytes as the rate list instead: one header byte, then two
		// 3-byte entries, the first on port 0 naming packet 20 and the second on port 0x27 = 39,
		// whose name prints as Error!.
		ANPacket181 rates = new ANPacket181(packet);
		assertEquals(2, rates.settings);
		assertTrue(rates.getTextOutput().startsWith("--------------------------------- PACKET PERIODS ------------------------------\r\n"
				+ "Port ID = 0,Packet Name = 20 (System State Packet), Packet Rate  = Disabled\r\n"
				+ "Port ID = 39,Packet Name = Error!, Packet Rate  = Disabled\r\n"));
	}

	@Test
	void textOutputKeepsEachCallersReading() {
		ANPacket network = new ANPacket(18, 11);
		network.data[0] = 1;
		network.data[1] = 0b00001011;
		TypeConversion.uint32ToBytes(network.data, 2, 0x0100A8C0L);
		ANPacket11 anPacket11 = new ANPacket11(network, 1);
		assertEquals("1.0.168.192", anPacket11.ipAddress.getHostAddress());
		assertTrue(anPacket11.dhcpMode);
		String text = anPacket11.getTextOutput();
		assertTrue(text.contains("Permanent = true\r\nDHCP Enabled = true\r\nAutomatic DNS = true\r\n"
				+ "Link Mode = 100 Mbps Half Duplex\r\nStatic IP = 192.168.0.1\r\n"), text);

		ANPacket information = new ANPacket(ANPacket3.LENGTH, 3);
		// A software version of 1006 prints as 1.006.
		TypeConversion.uint32ToBytes(information.data, 0, 1006);
		TypeConversion.uint32ToBytes(information.data, 4, ANPacket3.DEVICE_ID_SUBSONUS);
		TypeConversion.uint32ToBytes(information.data, 20, 0xAB);
		text = new ANPacket3(information).getTextOutput();
		assertTrue(text.contains("Device = Subsonus\r\nSoftware Version = 1.006\r\n"), text);
		// The serial number prints as 24 zero-padded hex digits, so the 0xAB at offset 20 shows up
		// as the last two.
		assertTrue(text.endsWith("Serial Number = 0000000000000000000000AB\r\n"
				+ "--------------------------------- DEVICE INFORMATION --------------------------\r\n"), text);
	}
}
