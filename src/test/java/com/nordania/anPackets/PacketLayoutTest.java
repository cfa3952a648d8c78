package com.nordania.anPackets;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PacketLayoutTest {

	@Test
	void packet20DecodesBothLayouts() {
		// 100 bytes (001/003 device): status u16 + u16, then every field 4 bytes earlier
		ANPacket device003 = new ANPacket(100, 20);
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
		assertEquals(2 * Math.PI - 1.0, short20.orientation[2], 1e-6);
		assertEquals(3.0f, short20.positionStandardDeviation[2]);
		assertEquals(1000000f, short20.orientationStandardDeviation[0]);

		// 116 bytes (002 device): status u32 + u32, fields from 8
		ANPacket device002 = new ANPacket(116, 20);
		TypeConversion.uint32ToBytes(device002.data, 4, 0x0012);
		TypeConversion.doubleToBytes(device002.data, 16, 0.5);
		TypeConversion.floatToBytes(device002.data, 68, 0.1f);
		TypeConversion.floatToBytes(device002.data, 112, 0.2f);
		ANPacket20 long20 = new ANPacket20(device002);
		assertTrue(long20.status.insFilterInitialised);
		assertEquals(1, long20.status.gnssFixType);
		assertEquals(0.5, long20.position[0]);
		assertEquals(0.1f, long20.orientation[0]);
		assertEquals(0.2f, long20.orientationStandardDeviation[2]);
		assertEquals(long20.getCSV_Header().split(",").length, long20.getCSV_Data().split(",").length);
	}

	@Test
	void packet23SetsTheFlagsItsReadersCheck() {
		ANPacket packet = new ANPacket(4, 23);
		TypeConversion.int16ToBytes(packet.data, 0, 0x4001); // system failure, antenna alarm
		TypeConversion.int16ToBytes(packet.data, 2, 0x8474); // heading, RTK fixed, magnetometers, external heading
		ANPacket23 status = new ANPacket23(packet);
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
		assertEquals("1,0,0,0,0,0,0,0,0,0,0,0,0,0,1,0,0,0,1,0,7,0,0,0,1,0,0,0,0,1", status.getCSV_Data());
		assertEquals(30, status.getCSV_ValidHeader().split(",").length);

		ANPacket23 quiet = new ANPacket23(new ANPacket(4, 23));
		assertFalse(quiet.statusAlert);
		assertFalse(quiet.gnssFix);

		// the 002 device's 8-byte block: two u32 words
		byte[] block = new byte[10];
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
		assertArrayEquals(euler, decoded.dcmToEuler(), 1e-6);
		assertEquals(1.5f, decoded.gnssAntennaOffset[1]);
		assertEquals(-0.25f, decoded.externalDataOffset[2]);
		assertEquals(2.5 * 180 / Math.PI, decoded.heading, 1e-4);
		assertTrue(decoded.getTextOutput().contains("Roll Offset = "));

		assertArrayEquals(new double[] {0, 0, 0}, new ANPacket185(new ANPacket(73, 185)).dcmToEuler(), 1e-12);
	}

	@Test
	void packet31DecodesEachRecord() {
		ANPacket packet = new ANPacket(15, 31);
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
	void packet28DecodesBothLengths() {
		ANPacket device003 = new ANPacket(48, 28);
		TypeConversion.floatToBytes(device003.data, 16, 0.5f);
		TypeConversion.floatToBytes(device003.data, 44, 21.0f);
		ANPacket28 short28 = new ANPacket28(device003);
		assertEquals(0.5f, short28.gyroscopes[1]);
		assertEquals(21.0f, short28.pressureTemperature);

		ANPacket device002 = new ANPacket(52, 28);
		TypeConversion.floatToBytes(device002.data, 40, 101325f);
		TypeConversion.floatToBytes(device002.data, 48, 7.0f);
		ANPacket28 long28 = new ANPacket28(device002);
		assertEquals(101325f, long28.pressure);
		assertEquals(7.0f, long28.additionalSensor);
		assertEquals(long28.getCSV_Header().split(",").length, long28.getCSV_Data().split(",").length);
	}
}
