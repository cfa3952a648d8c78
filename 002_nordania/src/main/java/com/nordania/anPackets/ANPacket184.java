package com.nordania.anPackets;

public class ANPacket184 {

	// Sensor ranges packet
	// | Reserved | Accelerometers range | Gyroscopes range | Magnetometers range |
	public int accelerometersRange;
	public int gyroscopesRange;
	public int magnetometersRange;
	
	
	// Sensor range enumerations
	public static final int ACCELEROMETER_RANGE_2G = 0;
	public static final int ACCELEROMETER_RANGE_4G = 1;
	public static final int ACCELEROMETER_RANGE_16G = 2;
	public static final int ACCELEROMETER_RANGE_MAXIMUM = ACCELEROMETER_RANGE_16G;
	
	public static final int MAGNETOMETER_RANGE_2_GAUSS = 0;
	public static final int MAGNETOMETER_RANGE_4_GAUSS = 1;
	public static final int MAGNETOMETER_RANGE_8_GAUSS = 2;
	public static final int MAGNETOMETER_RANGE_MAXIMUM = MAGNETOMETER_RANGE_8_GAUSS;
	
	// Constructors
	public ANPacket184() {}
	
	// Constructor to conver from an ANPacket
	public ANPacket184(ANPacket packet) {
		
		// Byte 1: accelerometers range
		this.accelerometersRange =  (int)packet.data[1] & 0xFF;
		
		// Byte 2: gyroscopes range
		this.gyroscopesRange = (int)packet.data[2] & 0xFF;
		
		// Byte 3: Magnetometers range
		this.magnetometersRange = (int)packet.data[3] & 0xFF;
		
	}
	
	//Conversion to an ANPacket
	public ANPacket toANPacket() throws IndexOutOfBoundsException {
		// Prepare an ANPacket with 4 bytes
		ANPacket packet = new ANPacket(4,184);
		
		// Empty first byte
		packet.data[0] = 0x00;
		
		//Write in Accelerometers range in second byte
		if (accelerometersRange<0 || accelerometersRange>ACCELEROMETER_RANGE_MAXIMUM) {
			throw new IndexOutOfBoundsException();
		}
		packet.data[1] = (byte) (accelerometersRange & 0xFF);
		
		//Write in Gyroscopes range in third byte
		packet.data[2] = (byte) (gyroscopesRange & 0xFF);
				
		//Write in Magnetometers range in fourth byte
		if (magnetometersRange<0 || magnetometersRange>MAGNETOMETER_RANGE_MAXIMUM) {
			throw new IndexOutOfBoundsException();
		}
		packet.data[3] = (byte) (magnetometersRange & 0xFF);
		
		return packet;
	}
	
	public String accelerometersRangeText() {
		// Interpret the range setting
		switch(this.accelerometersRange)
		{
		    case ACCELEROMETER_RANGE_2G: 
		    	return "2 g";
		    case ACCELEROMETER_RANGE_4G: 
		    	return "4 g";
		    case ACCELEROMETER_RANGE_16G: 
		    	return "16 g";
		    default: 
		    	// Unknown values print as the 2 g default and do not signal an error.
		    	return "2 g";
		}
	}
	
	public String magnetometersRangeText() {
		// Interpret the range setting
		switch(this.magnetometersRange)
		{
		    case MAGNETOMETER_RANGE_2_GAUSS: 
		    	return "2 Gauss";
		    case MAGNETOMETER_RANGE_4_GAUSS: 
		    	return "4 Gauss";
		    case MAGNETOMETER_RANGE_8_GAUSS: 
		    	return "8 Gauss";
		    default: 
		    	// Unknown values print as the 2 Gauss default.
		    	return "2 Gauss"; 
		}
		
	}
	
	public String getTextOutput() {
		String ret = "";

		ret += "--------------------------------- SENSOR RANGES -------------------------\r\n";
		ret += "Accelerometers range = "+ accelerometersRangeText()+ "\r\n";
		ret += "Magnetometers range = "+ magnetometersRangeText()+ "\r\n";
		ret += "--------------------------------- SENSOR RANGES -------------------------\r\n\r\n";
		return ret;
	}
	

}
