package com.nordania.anPackets;

/**
 * Detailed satellites: one 7-byte record per satellite in view, as many as the packet holds.
 */
public class ANPacket31 {

	public static class Satellite {
		// 1 GPS, 2 GLONASS, 3 BeiDou, 4 Galileo, 5 SBAS, 6 QZSS, 7 StarFire, 8 Omnistar
		public int navigationSystem;
		public int prn;
		// Frequencies, bits 0 to 7 of the record's third byte
		public boolean l1_ca, l1_c, l1_p, l1_m, l2_c, l2_p, l2_m, l5;
		public int elevation;
		public int azimuth;
		public int snr;
	}

	public Satellite[] satellites;

	/**
	 * Record layout: system u8, PRN u8, frequency bits u8, elevation u8, azimuth u16, SNR u8. Bytes
	 * past the last whole record are ignored.
	 */
	public ANPacket31(ANPacket packet) {
		// 30 bytes give 4 satellites, and the last 2 bytes are ignored. Fewer than 7 bytes give an
		// empty array.
		satellites = new Satellite[packet.length / 7];
		for (int i = 0; i < satellites.length; i++) {
			int offset = 7 * i;
			Satellite satellite = new Satellite();
			satellite.navigationSystem = packet.data[offset] & 0xFF;
			satellite.prn = packet.data[offset + 1] & 0xFF;
			int frequencies = packet.data[offset + 2] & 0xFF;
			satellite.l1_ca = (frequencies & 0x01) != 0;
			satellite.l1_c = (frequencies & 0x02) != 0;
			satellite.l1_p = (frequencies & 0x04) != 0;
			satellite.l1_m = (frequencies & 0x08) != 0;
			satellite.l2_c = (frequencies & 0x10) != 0;
			satellite.l2_p = (frequencies & 0x20) != 0;
			satellite.l2_m = (frequencies & 0x40) != 0;
			satellite.l5 = (frequencies & 0x80) != 0;
			satellite.elevation = packet.data[offset + 3] & 0xFF;
			// The azimuth is a little-endian u16 in record bytes 4 and 5.
			satellite.azimuth = TypeConversion.bytesToUInt16(packet.data, offset + 4);
			satellite.snr = packet.data[offset + 6] & 0xFF;
			satellites[i] = satellite;
		}
	}
}
