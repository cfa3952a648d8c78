package com.nordania.anPackets;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PacketLayoutMergeTest {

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
		v1.data[2] = (byte) 0xA3;
		ANPacket195 short003 = new ANPacket195(v1);
		assertEquals(3, short003.gpio1.gpzda);
		assertEquals(10, short003.gpio3.gpzda);
		assertEquals(0, short003.settings);

		ANPacket v2 = new ANPacket(ANPacket195.LENGTH_V2, 195);
		v2.data[27 + 4] = 7;
		assertEquals(7, new ANPacket195(v2).gpio1.gpgga);

		ANPacket195 old002 = new ANPacket195(packet(195, 1, 0, 2, ANPacket195.GPGGA, ANPacket195.HZ10, 3, ANPacket195.GPGGA_REMOTE, 0));
		assertNull(old002.gpio1);
		assertEquals(2, old002.settings);
		assertEquals(ANPacket195.GPGGA_REMOTE, old002.packetID[1]);
		assertTrue(old002.getTextOutput().contains("NMEA Fix Behavior = Always 3D Fix\r\n"
				+ "Port ID = 2,Packet Name = GPGGA, Packet Rate  = 10.0 Hz\r\n"
				+ "Port ID = 3,Packet Name = GPGGA (Remote), Packet Rate  = N/A\r\n"));

		// The longest 002 packet has 84 entries, all read.
		ANPacket full = new ANPacket(255, 195);
		full.data[2 + 3 * 83 + 1] = ANPacket195.PASHR;
		assertEquals(ANPacket195.PASHR, new ANPacket195(full).packetID[83]);
	}

	@Test
	void packet197PicksItsLayoutByLength() {
		ANPacket portConfiguration = new ANPacket(41, 197);
		portConfiguration.data[0] = 0x02;
		portConfiguration.data[1] = 5;
		TypeConversion.int16ToBytes(portConfiguration.data, 3, 2);
		TypeConversion.int16ToBytes(portConfiguration.data, 7, 16718);
		System.arraycopy("10.0.0.9".getBytes(), 0, portConfiguration.data, 9, 8);
		String text = new ANPacket197(portConfiguration).getTextOutput();
		assertTrue(text.contains("Port ID = 5\r\nOutput Type = ANPP\r\nData Source = This Device\r\n"));
		assertTrue(text.contains("Port Number = 16718\r\nServer Address = 10.0.0.9\r\n"));

		ANPacket gnss = new ANPacket(ANPacket197.LENGTH, 197);
		gnss.data[1] = 0x01;
		gnss.data[37] = 3;
		ANPacket197 anPacket197 = new ANPacket197(gnss);
		assertTrue(anPacket197.gpsL1caEnabled);
		assertEquals("IOR", anPacket197.lbandSatelliteName());
	}

	@Test
	void packet181DecodesEachLayoutThroughItsOwnEntry() {
		// Seven bytes are one 003 entry (2+5) as well as two 002 entries (1+3*2).
		ANPacket packet = packet(181, 1, 0, 20, 0x10, 0x27, 0, 0);

		ANPacket181 periods = ANPacket181.fromPacketPeriods(packet);
		assertTrue(periods.permanent);
		assertFalse(periods.clearExistingPacketPeriods);
		assertArrayEquals(new int[] {20}, periods.packetID);
		assertArrayEquals(new long[] {10000}, periods.packetPeriod);
		assertArrayEquals(packet.data, periods.toANPacket().data);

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
		TypeConversion.uint32ToBytes(information.data, 0, 1006);
		TypeConversion.uint32ToBytes(information.data, 4, ANPacket3.DEVICE_ID_SUBSONUS);
		TypeConversion.uint32ToBytes(information.data, 20, 0xAB);
		text = new ANPacket3(information).getTextOutput();
		assertTrue(text.contains("Device = Subsonus\r\nSoftware Version = 1.006\r\n"), text);
		assertTrue(text.endsWith("Serial Number = 0000000000000000000000AB\r\n"
				+ "--------------------------------- DEVICE INFORMATION --------------------------\r\n"), text);
	}
}
