/*
 * Decodes packet 66 from its payload. Five floats sit at offsets 0 to 16, a 32-bit int at 20 and a
 * float at 24. Five one-byte satellite counts follow at 29 to 33. The empty constructor leaves
 * every field zero.
 */
package com.nordania.anPackets;

public class ANPacket66 {
	public static final int LENGTH = 40;

	public float geoidHeight;
	public float pdop;
	public float hdop;
	public float vdop;
	public float tdop;
	public int gpsUtcOffset;
	public float heading;
	public int gpsSatellites;
	public int glonassSatellites;
	public int sbasSatellites;
	public int beidouSatellites;
	public int galileoSatellites;

	public ANPacket66() {

	}

	public ANPacket66(ANPacket packet) {
		geoidHeight = TypeConversion.bytesToFloat(packet.data, 0);
		pdop = TypeConversion.bytesToFloat(packet.data, 4);
		hdop = TypeConversion.bytesToFloat(packet.data, 8);
		vdop = TypeConversion.bytesToFloat(packet.data, 12);
		tdop = TypeConversion.bytesToFloat(packet.data, 16);
		gpsUtcOffset = TypeConversion.bytesToInt32(packet.data, 20);
		heading = TypeConversion.bytesToFloat(packet.data, 24);
		// Masking with 0xFF keeps each count in the range 0–255. Byte 28 is not read. The bytes
		// run GPS, GLONASS, BeiDou, Galileo, SBAS, which differs from the field order.
		gpsSatellites = packet.data[29] & 0xFF;
		glonassSatellites = packet.data[30] & 0xFF;
		beidouSatellites = packet.data[31] & 0xFF;
		galileoSatellites = packet.data[32] & 0xFF;
		sbasSatellites = packet.data[33] & 0xFF;
	}

}
