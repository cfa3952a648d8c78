/*
 * Parses a variable-length satellite observation packet: a 16-byte header, then for each satellite
 * a 6-byte block followed by its own count of 26-byte frequency blocks, all walked with one
 * running offset j. Satellite and Frequency are inner classes, so they can only be created through
 * an ANPacket60 instance. Reading stops once the length cannot hold the next block.
 */
package com.nordania.anPackets;

public class ANPacket60 {

	public long unixTime;
	public long nanoSeconds;
	public int receiverClockOffset;
	public int receiverNumber;
	public int packetNumber;
	public int totalPackets;
	
	public final static int SATELLITE_UNKNOWN = 0;
	public final static int SATELLITE_GPS = 1;
	public final static int SATELLITE_GLONASS = 2;
	public final static int SATELLITE_BEIDOU = 3;	
	public final static int SATELLITE_GALILEO = 4;
	public final static int SATELLITE_SBAS = 5;
	public final static int SATELLITE_QZSS = 6;
	public final static int SATELLITE_STARFIRE = 7;
	public final static int SATELLITE_OMNISTAR = 8;
	
	public class Satellite {
		public int satelliteSystem;
		public int prn; 
		public int elevation;
		public int azimuth;
		public Frequency[] frequencies;
	}

	public class Frequency {
		public int frequency;
		public Boolean carrierPhaseValid;
		public Boolean carrierPhaseCycleSlip;
		public Boolean carrierPhaseHalfCycle;
		public Boolean pseudoRangeValid;
		public Boolean dopplerValid;
		public Boolean snrValid;
		public Boolean positiveLockPoint;
		public double carrierPhase;
		public double pseudoRange;
		public float doppler;
		public float snr;
	}

	public Satellite[] satellites;
	
	public ANPacket60(ANPacket packet) {		
		unixTime = TypeConversion.bytesToUInt32(packet.data, 0);
		nanoSeconds = TypeConversion.bytesToUInt32(packet.data, 4);
		receiverClockOffset = TypeConversion.bytesToInt32(packet.data, 8);
		receiverNumber = (packet.data[12] & 0xff);
		packetNumber = (packet.data[13] & 0xff);
		totalPackets = (packet.data[14] & 0xff);
		
		// The count is an unsigned byte from 0 to 255, and the array is sized from it, so any slot
		// left unread when a length check fails stays null.
		int numberSatellites = (packet.data[15] & 0xff);
		satellites = new Satellite[numberSatellites];

		int j = 16; // index into data
		
		// The j + 32 check needs room for a 6-byte satellite block plus one frequency block. For
		// example, a satellite at offset 16 is read only if the length is at least 48.
		for (int i = 0; i < numberSatellites && j + 32 <= packet.length; ++i) {
			satellites[i] = new Satellite();
			satellites[i].satelliteSystem = (packet.data[j] & 0xff);
			satellites[i].prn = (packet.data[j+1] & 0xff);
			// Elevation is taken as a signed byte without masking, so raw values above 127 come
			// out negative.
			satellites[i].elevation = packet.data[j+2];
			satellites[i].azimuth = TypeConversion.bytesToInt16(packet.data, j+3);
			int numberFrequencies = (packet.data[j+5] & 0xff);
			satellites[i].frequencies = new Frequency[numberFrequencies];
			// After the 6-byte satellite block, the inner loop advances j by 26 per frequency,
			// which leaves j at the next satellite.
			j += 6;
			for (int k = 0; k < numberFrequencies && j + 26 <= packet.length; j += 26, ++k) {
				satellites[i].frequencies[k] = new Frequency();
				satellites[i].frequencies[k].frequency = (packet.data[j] & 0xff);
				// Seven independent flag bits from 0x01 to 0x40 come first, then doubles at j+2
				// and j+10 and floats at j+18 and j+22, ending at j+26.
				satellites[i].frequencies[k].carrierPhaseValid = (packet.data[j+1] & 0x01) > 0;
				satellites[i].frequencies[k].carrierPhaseCycleSlip = (packet.data[j+1] & 0x02) > 0;
				satellites[i].frequencies[k].carrierPhaseHalfCycle = (packet.data[j+1] & 0x04) > 0;
				satellites[i].frequencies[k].pseudoRangeValid = (packet.data[j+1] & 0x08) > 0;
				satellites[i].frequencies[k].dopplerValid = (packet.data[j+1] & 0x10) > 0;
				satellites[i].frequencies[k].snrValid = (packet.data[j+1] & 0x20) > 0;
				satellites[i].frequencies[k].positiveLockPoint = (packet.data[j+1] & 0x40) > 0;
				satellites[i].frequencies[k].carrierPhase = TypeConversion.bytesToDouble(packet.data, j+2);
				satellites[i].frequencies[k].pseudoRange = TypeConversion.bytesToDouble(packet.data, j+10);
				satellites[i].frequencies[k].doppler = TypeConversion.bytesToFloat(packet.data, j+18);
				satellites[i].frequencies[k].snr = TypeConversion.bytesToFloat(packet.data, j+22);
			}
		}
		
	}
	
}
