package com.nordania.anPackets;

/**
 * Satellites: HDOP and VDOP floats at 0 and 4, then one byte per constellation with the number of
 * satellites (GPS, GLONASS, BeiDou, Galileo, SBAS at 8 to 12), 13 bytes in all.
 */
public class ANPacket30 {
	public float hdop;
	public float vdop;
	public int gpsSatellites;
	public int glonassSatellites;
	public int beidouSatellites;
	public int galileoSatellites;
	public int sbasSatellites;

	public ANPacket30() {
	}

	/**
	 * The data must hold at least 13 bytes.
	 */
	public ANPacket30(ANPacket packet) {
		this.hdop = TypeConversion.bytesToFloat(packet.data, 0);
		this.vdop = TypeConversion.bytesToFloat(packet.data, 4);
		// Masking with 0xFF reads each count as 0 to 255, not negative above 127.
		this.gpsSatellites = packet.data[8] & 0xFF;
		this.glonassSatellites = packet.data[9] & 0xFF;
		this.beidouSatellites = packet.data[10] & 0xFF;
		this.galileoSatellites = packet.data[11] & 0xFF;
		this.sbasSatellites = packet.data[12] & 0xFF;
	}
}
