package com.nordania.anPackets;

public class ANPacket185 {

	// Installation alignment packet
	// | Byte 0 | Alignment DCM (9 floats, bytes 1 to 36) | Operating Orientation (byte 37) |
	// The 001/003 device's 73 bytes: | Permanent (byte 0) | Alignment DCM | GNSS antenna offset
	// (3 floats, byte 37) | Odometer offset (byte 49) | External data offset (byte 61) |
	public int operatingOrientation = 0;
	public float roll = 0;
	public float pitch = 0;
	public float heading = 0;
	
	public double[][] alignment_dcm;
	
	public boolean permanent = false;
	public float[] gnssAntennaOffset;
	public float[] odometerOffset;
	public float[] externalDataOffset;
	
	
	// Constructors
	public ANPacket185()
	{
		this.alignment_dcm = new double[3][3];
		// No rotation between the device and the vehicle
		this.alignment_dcm[0][0] = 1;
		this.alignment_dcm[1][1] = 1;
		this.alignment_dcm[2][2] = 1;
		this.gnssAntennaOffset = new float[3];
		this.odometerOffset = new float[3];
		this.externalDataOffset = new float[3];
	}
	
	// Constructor to conver from an ANPacket
	public ANPacket185(ANPacket packet) {
		
		// Byte 37 follows the nine 4-byte floats at bytes 1 to 36. The offsets decoded below run to
		// byte 72, so only a packet of all 73 data bytes holds them.
		this.operatingOrientation = (int)packet.data[37] & 0xFF;
		
		this.alignment_dcm = new double[3][3];
		
		// The floats are stored row by row: row r, column c starts at byte 1 + 4*(3r + c).
		this.alignment_dcm[0][0] = TypeConversion.bytesToFloat(packet.data,1);
		this.alignment_dcm[0][1] = TypeConversion.bytesToFloat(packet.data,5);
		this.alignment_dcm[0][2] = TypeConversion.bytesToFloat(packet.data,9);
		this.alignment_dcm[1][0] = TypeConversion.bytesToFloat(packet.data,13);
		this.alignment_dcm[1][1] = TypeConversion.bytesToFloat(packet.data,17);
		this.alignment_dcm[1][2] = TypeConversion.bytesToFloat(packet.data,21);
		this.alignment_dcm[2][0] = TypeConversion.bytesToFloat(packet.data,25);
		this.alignment_dcm[2][1] = TypeConversion.bytesToFloat(packet.data,29);
		this.alignment_dcm[2][2] = TypeConversion.bytesToFloat(packet.data,33);
		
		// Euler angles in degrees from the alignment DCM
		this.roll = (float) (Math.atan2(this.alignment_dcm[1][2],this.alignment_dcm[2][2])*180/Math.PI);
		
		// asin returns NaN when the value is outside -1 to 1, so a matrix that is not a valid
		// rotation gives a NaN pitch.
		this.pitch = (float) -(Math.asin(this.alignment_dcm[0][2])*180/Math.PI);
		this.heading = (float) (Math.atan2(this.alignment_dcm[0][1],this.alignment_dcm[0][0])*180/Math.PI);
				
		this.permanent = packet.data[0] != 0;
		this.gnssAntennaOffset = new float[3];
		this.odometerOffset = new float[3];
		this.externalDataOffset = new float[3];
		if (packet.data.length >= 73)
			for (int i = 0; i < 3; i++) {
				this.gnssAntennaOffset[i] = TypeConversion.bytesToFloat(packet.data, 37 + 4 * i);
				this.odometerOffset[i] = TypeConversion.bytesToFloat(packet.data, 49 + 4 * i);
				this.externalDataOffset[i] = TypeConversion.bytesToFloat(packet.data, 61 + 4 * i);
			}
	}
	
	// Conversion to an ANPacket of the 73-byte layout
	public ANPacket toANPacket() {
		ANPacket packet = new ANPacket(73, 185);
		packet.data[0] = (byte) (permanent ? 1 : 0);
		for (int i = 0; i < 9; i++) {
			TypeConversion.floatToBytes(packet.data, 1 + 4 * i, (float) this.alignment_dcm[i / 3][i % 3]);
		}
		for (int i = 0; i < 3; i++) {
			TypeConversion.floatToBytes(packet.data, 37 + 4 * i, this.gnssAntennaOffset[i]);
			TypeConversion.floatToBytes(packet.data, 49 + 4 * i, this.odometerOffset[i]);
			TypeConversion.floatToBytes(packet.data, 61 + 4 * i, this.externalDataOffset[i]);
		}
		return packet;
	}
	
	/**
	 * Roll, pitch and heading of the alignment DCM in radians, by the formula of the packet
	 * constructor. An all-zero matrix gives 0, 0, 0.
	 */
	public double[] dcmToEuler() {
		return new double[] {
			Math.atan2(this.alignment_dcm[1][2], this.alignment_dcm[2][2]),
			-Math.asin(this.alignment_dcm[0][2]),
			Math.atan2(this.alignment_dcm[0][1], this.alignment_dcm[0][0])
		};
	}
	
	/**
	 * Sets the alignment DCM from roll, pitch and heading in radians; dcmToEuler reads them back.
	 */
	public void eulerToDCM(double[] euler) {
		double sr = Math.sin(euler[0]), cr = Math.cos(euler[0]);
		double sp = Math.sin(euler[1]), cp = Math.cos(euler[1]);
		double sh = Math.sin(euler[2]), ch = Math.cos(euler[2]);
		this.alignment_dcm[0][0] = cp * ch;
		this.alignment_dcm[0][1] = cp * sh;
		this.alignment_dcm[0][2] = -sp;
		this.alignment_dcm[1][0] = sr * sp * ch - cr * sh;
		this.alignment_dcm[1][1] = sr * sp * sh + cr * ch;
		this.alignment_dcm[1][2] = sr * cp;
		this.alignment_dcm[2][0] = cr * sp * ch + sr * sh;
		this.alignment_dcm[2][1] = cr * sp * sh - sr * ch;
		this.alignment_dcm[2][2] = cr * cp;
	}
	
	public String getTextOutput() {
		String ret = "";
		
		ret += "--------------------------------- INSTALLATION ALIGNMENT ----------------------\r\n";
		// Only 0 reads as Surface; every other value prints as Subsea.
		ret += "Operating Orientation = "+ (this.operatingOrientation==0 ? "Surface":"Subsea") +"\r\n";
		ret += "Roll Offset = "+ this.roll +" degrees\r\n";
		ret += "Pitch Offset = "+ this.pitch +" degrees\r\n";
		ret += "Heading Offset = "+ this.heading +" degrees\r\n";
		ret += "--------------------------------- INSTALLATION ALIGNMENT ----------------------\r\n\r\n";
		return ret;
	}

}
