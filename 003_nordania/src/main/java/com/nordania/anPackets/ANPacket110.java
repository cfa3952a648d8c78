/*
 * Decodes packet 110 into fifteen residual entries of 17 bytes each (15 × 17 = 255): a
 * satellite-number byte, then two doubles at entry offsets 1 and 9. Any other length leaves
 * residuals null.
 */
package com.nordania.anPackets;

public class ANPacket110 {

	public static int LENGTH = 255;

	public class ResidualEntry {
		public int satNumber;
		public double[] residual = new double[2];

		ResidualEntry() {
		}
	}

	public ResidualEntry[] residuals;

	public ANPacket110(ANPacket packet) {
		int offset = 0;
		if (packet.length == LENGTH) {
			residuals = new ResidualEntry[15];
			for (int i = 0; i < 15; i++) {
				residuals[i] = new ResidualEntry();
				// The byte is sign-extended, so a value above 127 comes out negative.
				residuals[i].satNumber = packet.data[offset + 0];
				residuals[i].residual[0] = TypeConversion
						.bytesToDouble(packet.data, offset + 1);
				residuals[i].residual[1] = TypeConversion
						.bytesToDouble(packet.data, offset + 9);
				offset += 17;
			}
		}
	}
}
