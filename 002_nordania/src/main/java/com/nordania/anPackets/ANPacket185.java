package com.nordania.anPackets;

public class ANPacket185 {

	// Installation alignment packet
	// | Byte 0 | Alignment DCM (9 floats, bytes 1 to 36) | Operating Orientation (byte 37) |
	public int operatingOrientation = 0;
	public float roll = 0;
	public float pitch = 0;
	public float heading = 0;
	
	public double[][] alignment_dcm;
	
	
	// Constructors
	public ANPacket185()
	{
		this.alignment_dcm = new double[3][3];
	}
	
	// Constructor to conver from an ANPacket
	public ANPacket185(ANPacket packet) {
		
		// Byte 37 follows the nine 4-byte floats at bytes 1 to 36, so the packet needs at least 38
		// data bytes.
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
