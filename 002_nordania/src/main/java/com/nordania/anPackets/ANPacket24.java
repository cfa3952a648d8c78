/*
 * Decodes one binary record of remote track data from a raw packet's data array into public
 * fields, and renders those fields as one CSV row. The packet constructor reads fixed byte offsets
 * in this order: a remote address, two connection bits, an embedded ANPacket23 status at offset 3,
 * three bytes of validity bits, local time, position, velocity, orientation and their deviations,
 * then remote range, angles, positions and deviations, and four signal bytes ending at offset 206.
 * The no-argument constructor builds a zeroed record instead. getCSV_Header and getCSV_Data emit
 * matching columns in the same order, so a column added to one must be added at the same place in
 * the other.
 */
package com.nordania.anPackets;

import java.util.Date;

/**
 * Every decoded value is a public mutable field that callers read directly; nothing recomputes
 * LocalTime if LocalUnixTimeStamp or LocalMicroseconds are changed afterwards.
 */
public class ANPacket24 {
	/**
	 * Read as an unsigned 16-bit value from offsets 0 and 1, so it lies in 0 to 65535 even though
	 * it is held in an int.
	 */
	public int RemoteAddress;						//uint16_t
	public Boolean DataConnectionActive = false;		//bool
	public Boolean DepthCorrectionApplied = false;		//bool
	
	/**
	 * Nested status block whose own CSV header and data are spliced into this packet's row between
	 * the six leading columns and the flag columns.
	 */
	public ANPacket23 status;
	
	/**
	 * These boxed Booleans must start at false because the packet constructor only ever sets them
	 * to true; without the initializers they would stay null, and the ternaries in getCSV_Data
	 * would throw NullPointerException when unboxing them.
	 */
	public Boolean LocalTimeValid = false;					//bool
	public Boolean LocalPositionValid = false;				//bool
	public Boolean LocalVelocityValid = false;				//bool
	public Boolean LocalOrientationValid = false;			//bool
	public Boolean LocalPositionStandardDeviationValid = false;	//bool
	public Boolean LocalOrientationStandardDeviationValid = false;//bool
	public Boolean LocalDepthValid = false;					//bool
	public Boolean RemoteAgeValid = false;					//bool
	public Boolean RemoteRangeValid = false;				//bool
	public Boolean RemoteAzimuthValid = false;				//bool
	public Boolean RemoteElevationValid = false;			//bool
	public Boolean RemoteRawXYZValid = false;				//bool
	public Boolean RemoteRollPitchCorrectedXYZValid = false;//bool
	public Boolean RemoteNEDValid = false;					//bool
	public Boolean RemoteGeodeticPositionValid = false;		//bool
	public Boolean RemoteRangeStandardDeviationValid = false; //bool
	public Boolean RemoteAzimuthStandardDeviationValid = false;//bool;
	public Boolean RemoteElevationStandardDeviationValid = false;//bool;
	public Boolean RemotePositionStandardDeviationValid = false;//bool;
	public Boolean RemoteDepthValid = false;				//bool
	public Boolean SignalLevelValid = false;				//bool
	public Boolean SignalNoiseRatioValid = false;			//bool
	public Boolean SignalCorrelationRatioValid = false;		//bool
	public Boolean SignalCorrelationInterferenceValid = false;//bool
	
    /**
     * Both halves are unsigned 32-bit values held in long, so values above Integer.MAX_VALUE stay
     * positive.
     */
    public long LocalUnixTimeStamp;							//uint32_t
    public long LocalMicroseconds;							//uint32_t
    /**
     * Millisecond Date built once from the two fields above and printed as the first CSV column.
     */
    public Date LocalTime;
	/**
	 * Element 0 and 1 are angles in radians that getCSV_Data converts to degrees and labels
	 * latitude and longitude; element 2 is printed unconverted as height.
	 */
	public double[] LocalPosition;							//double
	/**
	 * The CSV labels these north, east and down.
	 */
	public float[] LocalVelocity;							//float32_t
	/**
	 * The CSV labels these roll, pitch and heading and prints them in degrees.
	 */
	public float[] LocalOrientation;					//float32_t radians
	/**
	 * Printed as stored, though the CSV labels them latitude, longitude and height error.
	 */
	public float[] LocalPositionStandardDeviation;			//float32_t m
	public float[] LocalOrientationStandardDeviation;		//float32_t radians
	public float Localdepth;								//float32_t m

	
	/**
	 * Decoded from an unsigned 32-bit field but kept as float, so counts above 16,777,216
	 * microseconds are rounded to a nearby representable value.
	 */
	public float RemoteAgeMicroseconds;						//float32_t us
	public float RemoteRange;								//float32_t m
	public float RemoteAzimuth;							//float32_t radians
	public float RemoteElevation;							//float32_t radians
	public float[] RemoteRawPosition;						//float32_t m
	public float[] RemoteCorrectedPosition;				//float32_t m
	public float[] RemoteNED;								//float32_t m
	/**
	 * Latitude and longitude in radians, converted to degrees only when printed; element 2 is
	 * printed as stored.
	 */
	public double[] RemoteGeodeticPosition;				//double   radians
	public float RemoteRangeStandardDeviation;				//float32_t  m
	public float RemoteAzimuthStandardDeviation;			//float32_t radians
	public float RemoteElevationStandardDeviation;			//float32_t radians
	public float[] RemotePositionStandardDeviation;		//float32_t  m
	public float RemoteDepth;								//float32_t m
	
	/**
	 * SignalLevel, SignalCorrelation and SignalCorrelationInterference hold 0 to 255, while
	 * SignalToNoise keeps the byte's sign and holds -128 to 127.
	 */
	public int SignalLevel;								//uint8_t
	public int SignalToNoise;								//int8_t db
	public int SignalCorrelation;							//uint8_t %
	public int SignalCorrelationInterference;				//uint8_t %

	/**
	 * Builds an empty record with every validity flag false, time at the epoch and every vector
	 * allocated with three elements, so getCSV_Data can index them without a packet having been
	 * decoded.
	 */
	public ANPacket24 ()
	{
		RemoteAddress = 0;						//uint16_t
		DataConnectionActive = false;		//bool
		DepthCorrectionApplied = false;		//bool
		
		// Gives getCSV_Header and getCSV_Data a non-null status to call on a record built without
		// a packet.
		status = new ANPacket23();
		
		LocalTimeValid = false;					//bool
		LocalPositionValid = false;				//bool
		LocalVelocityValid = false;				//bool
		LocalOrientationValid = false;			//bool
		LocalPositionStandardDeviationValid = false;	//bool
		LocalOrientationStandardDeviationValid = false;//bool
		LocalDepthValid = false;					//bool
		RemoteAgeValid = false;					//bool
		RemoteRangeValid = false;				//bool
		RemoteAzimuthValid = false;				//bool
		RemoteElevationValid = false;			//bool
		RemoteRawXYZValid = false;				//bool
		RemoteRollPitchCorrectedXYZValid = false;//bool
		RemoteNEDValid = false;					//bool
		RemoteGeodeticPositionValid = false;		//bool
		RemoteRangeStandardDeviationValid = false; //bool
		RemoteAzimuthStandardDeviationValid = false;//bool;
		RemoteElevationStandardDeviationValid = false;//bool;
		RemotePositionStandardDeviationValid = false;//bool;
		RemoteDepthValid = false;				//bool
		SignalLevelValid = false;				//bool
		SignalNoiseRatioValid = false;			//bool
		SignalCorrelationRatioValid = false;		//bool
		SignalCorrelationInterferenceValid = false;//bool
	    LocalUnixTimeStamp = 0;							//uint32_t
	    LocalMicroseconds = 0;							//uint32_t
	    // Date(0) is the Unix epoch; when printed it is shown in the JVM's default time zone.
	    LocalTime = new Date(0);
		LocalPosition = new double[3];							//double
		LocalPosition[0] = 0.0;
		LocalPosition[1] = 0.0;
		LocalPosition[2] = 0.0;
		
		LocalVelocity = new float[3];							//float32_t
		LocalVelocity[0] = 0.0f;
		LocalVelocity[1] = 0.0f;
		LocalVelocity[2] = 0.0f;
		
		LocalOrientation = new float[3];					//float32_t radians
		LocalOrientation[0] = 0.0f;
		LocalOrientation[1] = 0.0f;
		LocalOrientation[2] = 0.0f;
		
		LocalPositionStandardDeviation = new float[3];			//float32_t m
		// Local position, local orientation and remote position deviations start at 1000000,
		// whereas the remote range, azimuth and elevation deviations further down start at 0.
		LocalPositionStandardDeviation[0] = 1000000.0f;
		LocalPositionStandardDeviation[1] = 1000000.0f;
		LocalPositionStandardDeviation[2] = 1000000.0f;
		
		
		LocalOrientationStandardDeviation = new float[3];		//float32_t radians
		LocalOrientationStandardDeviation[0] = 1000000.0f;
		LocalOrientationStandardDeviation[1] = 1000000.0f;
		LocalOrientationStandardDeviation[2] = 1000000.0f;
		
		Localdepth = 0.0f;								//float32_t m
	
		
		RemoteAgeMicroseconds = 0;						//float32_t us
		RemoteRange = 0;								//float32_t m
		RemoteAzimuth = 0.0f;							//float32_t radians
		RemoteElevation = 0.0f;							//float32_t radians
		RemoteRawPosition = new float[3];					//float32_t m
		RemoteRawPosition[0] = 0.0f;
		RemoteRawPosition[1] = 0.0f;
		RemoteRawPosition[2] = 0.0f;
		
		RemoteCorrectedPosition = new float[3];			//float32_t m
		RemoteCorrectedPosition[0] = 0.0f;
		RemoteCorrectedPosition[1] = 0.0f;
		RemoteCorrectedPosition[2] = 0.0f;
		
		RemoteNED = new float[3];								//float32_t m
		RemoteNED[0] = 0.0f;
		RemoteNED[1] = 0.0f;
		RemoteNED[2] = 0.0f;
		
		RemoteGeodeticPosition = new double[3];				//double   radians
		RemoteGeodeticPosition[0] = 0.0f;
		RemoteGeodeticPosition[1] = 0.0f;
		RemoteGeodeticPosition[2] = 0.0f;
		
		RemoteRangeStandardDeviation = 0.0f;				//float32_t  m
		RemoteAzimuthStandardDeviation = 0.0f;			//float32_t radians
		RemoteElevationStandardDeviation = 0.0f;			//float32_t radians
		RemotePositionStandardDeviation = new float[3];		//float32_t  m
		RemotePositionStandardDeviation[0] = 1000000.0f;
		RemotePositionStandardDeviation[1] = 1000000.0f;
		RemotePositionStandardDeviation[2] = 1000000.0f;
		
		RemoteDepth = 0.0f;								//float32_t m
		
		SignalLevel = 0;								//uint8_t
		SignalToNoise = 0;								//int8_t db
		SignalCorrelation = 0;							//uint8_t %
		SignalCorrelationInterference = 0;				//uint8_t %

	}
	
	/**
	 * Decodes packet.data by absolute offsets, so the array must hold at least 207 bytes: the
	 * direct reads at index 2, 11 to 13 and 203 to 206 throw ArrayIndexOutOfBoundsException on a
	 * shorter array. Fields this constructor does not assign keep their declaration initializers,
	 * which is why every flag stays false unless its bit is set.
	 */
	public ANPacket24( ANPacket packet )
	{
		RemoteAddress = TypeConversion.bytesToUInt16(packet.data, 0); 	//unint16_t
		
		// Byte 2 bit 0 and bit 1 give the two connection flags; for example 0x03 sets both, while
		// 0x02 sets only DepthCorrectionApplied.
		if((packet.data[2] & 0x1) !=0)							//bool
        {
        	DataConnectionActive = true;
        }
		if((packet.data[2] & 0x2) !=0)							//bool
        {
        	DepthCorrectionApplied = true;
        }
		
		// The status block is parsed from the same array given its start offset; the next byte
		// this constructor reads is 11.
		status = new ANPacket23 (packet.data,3); //ANPacket23 status, bytes 3 to 10
		
		// Bytes 11, 12 and 13 carry 24 validity bits, least significant bit first, in the order
		// the flags are declared. Byte 11 covers the seven local flags plus RemoteAgeValid; for
		// example 0x05 sets only LocalTimeValid and LocalVelocityValid.
		if((packet.data[11] & 0x1) !=0)	//LocalTimeValid
        {
        	LocalTimeValid = true;
        }
		if((packet.data[11] & 0x2) !=0) //LocalPositionValid
        {
        	LocalPositionValid = true;
        }
        if((packet.data[11] & 0x4) !=0)//LocalVelocityValid
        {
        	LocalVelocityValid = true;
        }
        if((packet.data[11] & 0x8) !=0) //LocalOrientationValid
        {
        	LocalOrientationValid = true;
        }
		if((packet.data[11] & 0x10) !=0) //LocalPositionStandardDeviationValid
        {
        	LocalPositionStandardDeviationValid = true;
        }
		if((packet.data[11] & 0x20) !=0) //LocalOrientationStandardDeviationValid
        {
        	LocalOrientationStandardDeviationValid = true;
        }
		if((packet.data[11] & 0x40) !=0) //LocalDepthValid
        {
        	LocalDepthValid = true;
        }
		// Java bytes are signed, but the byte is sign-extended and the 0x80 mask keeps only bit 7,
		// so the top-bit test still works.
		if((packet.data[11] & 0x80) != 0) //RemoteAgeValid
        {
			RemoteAgeValid = true;
        }
		// Byte 12 holds the next eight flags, from RemoteRangeValid at 0x1 to
		// RemoteRangeStandardDeviationValid at 0x80.
		if((packet.data[11+1] & 0x1) != 0) //RemoteRangeValid
        {
			RemoteRangeValid = true;
        }
		if((packet.data[11+1] & 0x2) != 0) //RemoteAzimuthValid
        {
			RemoteAzimuthValid = true;
        }
		if((packet.data[11+1] & 0x4) != 0)//RemoteElevationValid
        {
			RemoteElevationValid = true;
        }
		if((packet.data[11+1] & 0x8) != 0)  //RemoteRawXYZValid
        {
			RemoteRawXYZValid = true;
        }
		if((packet.data[11+1] & 0x10) != 0)   //RemoteRollPitchCorrectedXYZValid
        {
			RemoteRollPitchCorrectedXYZValid = true;
        }
		if((packet.data[11+1] & 0x20) != 0)   //RemoteNEDValid
        {
			RemoteNEDValid = true;
        }
		if((packet.data[11+1] & 0x40) != 0)   //RemoteGeodeticPositionValid
        {
			RemoteGeodeticPositionValid = true;
        }
		if((packet.data[11+1] & 0x80) != 0)   //RemoteRangeStandardDeviationValid
        {
			RemoteRangeStandardDeviationValid = true;  
        }
		// Byte 13 holds the last eight flags, ending with SignalCorrelationInterferenceValid at
		// 0x80.
		if((packet.data[11+2] & 0x1) != 0)   //RemoteAzimuthStandardDeviationValid
        {
			RemoteAzimuthStandardDeviationValid = true;
        }
		if((packet.data[11+2] & 0x2) != 0)   //RemoteElevationStandardDeviationValid
        {
        	RemoteElevationStandardDeviationValid = true;
        }
		if((packet.data[11+2] & 0x4) != 0)  //RemotePositionStandardDeviationValid
        {
			RemotePositionStandardDeviationValid = true;
        }
		if((packet.data[11+2] & 0x8) != 0)   //RemoteDepthValid
        {
			RemoteDepthValid = true;
        }
		if((packet.data[11+2] & 0x10) != 0)   //SignalLevelValid
        {
			SignalLevelValid = true;
        }
		if((packet.data[11+2] & 0x20) != 0)  //SignalNoiseRatioValid
        {
			SignalNoiseRatioValid = true;
        }
		if((packet.data[11+2] & 0x40) != 0)  //SignalCorrelationRatioValid
        {
			SignalCorrelationRatioValid = true;
        }
		if((packet.data[11+2] & 0x80) != 0)   //SignalCorrelationInterferenceValid
        {
			SignalCorrelationInterferenceValid = true;
        }
        
        // The next field read starts at offset 15, and the two four-byte values occupy 15 to 22.
        LocalUnixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 15); //uint32_t
        LocalMicroseconds = TypeConversion.bytesToUInt32(packet.data, 19);  //uint32_t
            
        // Converts to milliseconds in long arithmetic: seconds times 1000 plus microseconds
        // divided by 1000, with integer division dropping the sub-millisecond remainder. Example:
        // 1000 s and 250,999 us give 1,000,000 + 250 = 1,000,250 ms.
        LocalTime = new Date(LocalUnixTimeStamp*1000 + LocalMicroseconds/1000);
         
        // Three eight-byte doubles at 23, 31 and 39, so this block ends at offset 46.
        LocalPosition = new double[3];                      //double
    	LocalPosition[0] = TypeConversion.bytesToDouble(packet.data, 23);
    	LocalPosition[1] = TypeConversion.bytesToDouble(packet.data, 31);
    	LocalPosition[2] = TypeConversion.bytesToDouble(packet.data, 39);
    	
    	// Floats follow in four-byte steps: velocity at 47 to 58, orientation at 59 to 70,
    	// position deviation at 71 to 82, orientation deviation at 83 to 94 and depth at 95 to 98.
    	LocalVelocity = new float[3];                              //float32_t
    	LocalVelocity[0] = TypeConversion.bytesToFloat(packet.data, 47);
    	LocalVelocity[1] = TypeConversion.bytesToFloat(packet.data, 51);
    	LocalVelocity[2] = TypeConversion.bytesToFloat(packet.data, 55);
    	
    	LocalOrientation = new float[3];                           //float32_t radians
    	LocalOrientation[0] = TypeConversion.bytesToFloat(packet.data, 59);
    	LocalOrientation[1] = TypeConversion.bytesToFloat(packet.data, 63);
    	LocalOrientation[2] = TypeConversion.bytesToFloat(packet.data, 67);
    	
    	LocalPositionStandardDeviation = new float[3];             //float32_t m
    	LocalPositionStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 71);
    	LocalPositionStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 75);
    	LocalPositionStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 79);
    	
    	LocalOrientationStandardDeviation = new float[3];                //float32_t radians
    	LocalOrientationStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 83);
    	LocalOrientationStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 87);
    	LocalOrientationStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 91);
    	
    	Localdepth = TypeConversion.bytesToFloat(packet.data, 95);                      //float32_t m
    
    	// Read as four bytes at 99, so the remote block starts at 103; the "100 +" expressions
    	// below add up to these absolute offsets, for example 100+3 = 103.
    	RemoteAgeMicroseconds = TypeConversion.bytesToUInt32(packet.data,99); //us
        //End of Local Data          95+4 = 99
        
        //Remote Data
        
        RemoteRange = TypeConversion.bytesToFloat(packet.data,100+ 3 );                         //float32_t m
        // Range, azimuth and elevation are consecutive floats at 103, 107 and 111, which puts the
        // raw position at 115.
        RemoteAzimuth = TypeConversion.bytesToFloat(packet.data,100+ 7 );						//float32_t radians
        RemoteElevation = TypeConversion.bytesToFloat(packet.data,100+ 11 );						//float32_t radians
        
        // Raw X, Y and Z sit at 115, 119 and 123, directly followed by the corrected position.
        RemoteRawPosition = new float[3];									//float32_t m 100 + 15 = 115  
    	RemoteRawPosition[0] = TypeConversion.bytesToFloat(packet.data, 100+ 15);
    	RemoteRawPosition[1] = TypeConversion.bytesToFloat(packet.data, 100+ 19);
    	RemoteRawPosition[2] = TypeConversion.bytesToFloat(packet.data, 100+ 23);
    	
    	RemoteCorrectedPosition = new float[3];							 //float32_t m
    	RemoteCorrectedPosition[0] = TypeConversion.bytesToFloat(packet.data, 115+12); //127
    	RemoteCorrectedPosition[1] = TypeConversion.bytesToFloat(packet.data, 115+16); //131
    	RemoteCorrectedPosition[2] = TypeConversion.bytesToFloat(packet.data, 115+20);//135
    	
    	RemoteNED = new float[3];									  //float32_t m     //139
    	// 135+4, 135+8 and 135+12 resolve to 139, 143 and 147, continuing directly after the
    	// corrected position's last float at 135.
    	RemoteNED[0] = TypeConversion.bytesToFloat(packet.data, 135+4); 
    	RemoteNED[1] = TypeConversion.bytesToFloat(packet.data, 135+8);
    	RemoteNED[2] = TypeConversion.bytesToFloat(packet.data, 135+12);
    	
    	RemoteGeodeticPosition = new double[3];					   //double   radians
    	// Three eight-byte doubles at 151, 159 and 167, so the geodetic block ends at 174.
    	RemoteGeodeticPosition[0] = TypeConversion.bytesToDouble(packet.data, 139+12);
    	RemoteGeodeticPosition[1] = TypeConversion.bytesToDouble(packet.data, 139+20);
    	RemoteGeodeticPosition[2] = TypeConversion.bytesToDouble(packet.data, 139+28);
    	
    	// Range, azimuth and elevation deviations are floats at 175, 179 and 183.
    	RemoteRangeStandardDeviation = TypeConversion.bytesToFloat(packet.data, 139+36);  //float32_t  m
    	RemoteAzimuthStandardDeviation = TypeConversion.bytesToFloat(packet.data, 139+40); //float32_t radians
    	RemoteElevationStandardDeviation = TypeConversion.bytesToFloat(packet.data, 139+44); //float32_t radians
    	
    	
    	RemotePositionStandardDeviation = new float[3];           //float32_t  m
    	// Position deviations are floats at 187, 191 and 195, and depth follows at 199 to 202.
    	RemotePositionStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 139+48);
    	RemotePositionStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 139+52);
    	RemotePositionStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 139+56);
    	               
    	RemoteDepth = TypeConversion.bytesToFloat(packet.data, 139+60);                ///float32_t m
    			    	
        //uint8_t 
    	SignalLevel = packet.data[199+4] & 0xff;                        //uint8_t 
    			
    	// The four signal bytes sit at 203 to 206. Masking with 0xff turns a signed Java byte into
    	// 0 to 255, while SignalToNoise takes its byte unmasked so the sign survives; for example
    	// the byte 0xF0 gives 240 when masked and -16 unmasked.
    	SignalToNoise = packet.data[199+5];                      //int8_t db
    	SignalCorrelation = packet.data[199+6] & 0xff; 		                 //uint8_t %
    	SignalCorrelationInterference = packet.data[199+7] & 0xff;               //uint8_t %
	}

	/**
	 * Returns the column names for getCSV_Data's row in the same order: six leading columns, the
	 * status block's own header, 24 flag columns and 43 value columns. The last name has no
	 * trailing comma, so the row ends without an empty column.
	 */
	public String getCSV_Header()
	{
		String output = "Human Timestamp,Unix Time,Microseconds,Remote Address,Data Connection Active,Depth Correction Applied,";
		
		// The comma appended after the status header separates it from the flag columns and
		// matches the comma getCSV_Data adds after status.getCSV_Data().
		output += status.getCSV_Header();
		
		output += ",";
		
		output += "Local Time Valid,";
		output += "Local Position Valid,";
		output += "Local Velocity Valid,";
		output += "Local Orientation Valid,";
		output += "Local Position Standard Deviation Valid,";
		output += "Local Orientation Standard Deviation Valid,";
		output += "Local Depth Valid,";
		output += "Remote Age Valid,";
		output += "Remote Range Valid,";
		output += "Remote Azimuth Valid,";
		output += "Remote Elevation Valid,";
		output += "Remote Raw XYZ Valid,";
		output += "Remote Roll Pitch Corrected XYZ Valid,";
		output += "Remote NED Valid,";
		output += "Remote Geodetic Position Valid,";
		output += "Remote Range Standard Deviation Valid,";
		output += "Remote Azimuth Standard Deviation Valid,";
		output += "Remote Elevation Standard Deviation Valid,";
		output += "Remote Position Standard Deviation Valid,";
		output += "Remote Depth Valid,";
		output += "Signal Level Valid,";
		output += "Signal Noise Ratio Valid,";
		output += "Signal Correlation Ratio Valid,";
		output += "Signal Correlation Interference Valid,";
		
		// The names describe the printed units: getCSV_Data shows latitude, longitude and every
		// angle in degrees, though the fields hold radians.
		output += "Local Latitude,";
		output += "Local Longitude,";
		output += "Local Height,";
		
		output += "Local Velocity North,";
		output += "Local Velocity East,";
		output += "Local Velocity Down,";
		
		output += "Local Roll,";
		output += "Local Pitch,";
		output += "Local Heading,";
		
		output += "Local Latitude Error,";
		output += "Local Longitude Error,";
		output += "Local Height Error,";
		
		output += "Local Roll Error,";
		output += "Local Pitch Error,";
		output += "Local Heading Error,";
		
		output += "Local Depth,";
		
		output += "Remote Age Microseconds,";
		output += "Remote Range,";
		
		output += "Remote Azimuth,";
		output += "Remote Elevation,";
		
		output += "Remote Position Raw X,";
		output += "Remote Position Raw Y,";
		output += "Remote Position Raw Z,";
		
		output += "Remote Position Corrected X,";
		output += "Remote Position Corrected Y,";
		output += "Remote Position Corrected Z,";
		
		output += "Remote North,";
		output += "Remote East,";
		output += "Remote Down,";
		
		output += "Remote Latitude,";
		output += "Remote Longitude,";
		output += "Remote Height,";
		
		output += "Remote Range Standard Deviation,";
		output += "Remote Azimuth Standard Deviation,";
		output += "Remote Elevation Standard Deviation,";
		
		output += "Remote Latitude Standard Deviation,";
		output += "Remote Longitude Standard Deviation,";
		output += "Remote Height standard deviation,";
		
		output += "Remote Depth,";
		
		output += "Signal Level,";
		output += "Signal To Noise Ratio,";
		output += "Signal Correlation Ratio,";
		output += "Signal Correlation Interference";
		
		return output;
	}
	
	/**
	 * Builds one row by string concatenation from the current field values: flags become 1 or 0,
	 * angles go from radians to degrees, and other numbers use Java's default formatting. Each
	 * array field must be non-null with at least three elements, which both constructors ensure.
	 */
	public String getCSV_Data()
	{
		String output = "";
		
		// Date.toString uses the JVM's default time zone and contains no commas, so it fills
		// exactly one column.
		output += LocalTime.toString();
		output += ",";
		
		output += LocalUnixTimeStamp;
		output += ",";
		
		output += LocalMicroseconds;
		output += ",";
		
		output += RemoteAddress;
		output += ",";
		
		output += (DataConnectionActive ? 1 : 0);
		output += ",";
		
		output += (DepthCorrectionApplied ? 1 : 0);
		output += ",";
		
		output += status.getCSV_Data();
		output += ",";
		
		output += (LocalTimeValid ? 1 : 0);
		output += ",";
		
		output += (LocalPositionValid ? 1 : 0);
		output += ",";
		
		output += (LocalVelocityValid ? 1 : 0);
		output += ",";
		
		output += (LocalOrientationValid ? 1 : 0);
		output += ",";
		
		output += (LocalPositionStandardDeviationValid ? 1 : 0);
		output += ",";
		
		output += (LocalOrientationStandardDeviationValid ? 1 : 0);
		output += ",";
		
		output += (LocalDepthValid ? 1 : 0);
		output += ",";
		
		output += (RemoteAgeValid ? 1 : 0);
		output += ",";
		
		output += (RemoteRangeValid ? 1 : 0);
		output += ",";
		
		output += (RemoteAzimuthValid ? 1 : 0);
		output += ",";
		
		output += (RemoteElevationValid ? 1 : 0);
		output += ",";
		
		output += (RemoteRawXYZValid ? 1 : 0);
		output += ",";
		
		output += (RemoteRollPitchCorrectedXYZValid ? 1 : 0);
		output += ",";
		
		output += (RemoteNEDValid ? 1 : 0);
		output += ",";
		
		output += (RemoteGeodeticPositionValid ? 1 : 0);
		output += ",";
		
		output += (RemoteRangeStandardDeviationValid ? 1 : 0);
		output += ",";
		
		output += (RemoteAzimuthStandardDeviationValid ? 1 : 0);
		output += ",";
		
		output += (RemoteElevationStandardDeviationValid ? 1 : 0);
		output += ",";
		
		output += (RemotePositionStandardDeviationValid ? 1 : 0);
		output += ",";
		
		output += (RemoteDepthValid ? 1 : 0);
		output += ",";
		
		output += (SignalLevelValid ? 1 : 0);
		output += ",";
		
		output += (SignalNoiseRatioValid ? 1 : 0);
		output += ",";
		
		output += (SignalCorrelationRatioValid ? 1 : 0);
		output += ",";
		
		output += (SignalCorrelationInterferenceValid ? 1 : 0);
		output += ",";
		
		// Multiplying by 180 and dividing by pi turns radians into degrees; for example 0.5 rad
		// prints as about 28.648.
		output += (LocalPosition[0]*180.0/3.141592653589793);        //latitude
		output += ",";
		
		output += (LocalPosition[1]*180.0/3.141592653589793);        //longitude
		output += ",";
		
		output += LocalPosition[2];
		output += ",";
		
		output += LocalVelocity[0];
		output += ",";
		
		output += LocalVelocity[1];
		output += ",";
		
		output += LocalVelocity[2];
		output += ",";
		
		// The float is multiplied by 180.0f in float precision and then divided by a double, so
		// the printed degrees are a double; for example 1.5708 rad prints as about 90.0.
		output += (LocalOrientation[0]*180.0f/3.141592653589793);
		output += ",";
		output += (LocalOrientation[1]*180.0f/3.141592653589793);
		output += ",";
		output += (LocalOrientation[2]*180.0f/3.141592653589793);
		output += ",";
		
		// Printed in the stored unit with no degree conversion, unlike the orientation deviations
		// below.
		output += LocalPositionStandardDeviation[0];
		output += ",";
		
		output += LocalPositionStandardDeviation[1];
		output += ",";
		
		output += LocalPositionStandardDeviation[2];
		output += ",";
		
		// Orientation deviations get the same radians-to-degrees conversion as the orientation
		// itself.
		output += (LocalOrientationStandardDeviation[0]*180.0f/3.141592653589793);
		output += ",";
		
		output += (LocalOrientationStandardDeviation[1]*180.0f/3.141592653589793);
		output += ",";
		
		output += (LocalOrientationStandardDeviation[2]*180.0f/3.141592653589793);
		output += ",";
		
		output += Localdepth;
		output += ",";
		
		// Printed as a float, so ages of ten million microseconds or more appear in exponent form
		// such as 2.0E7.
		output += RemoteAgeMicroseconds;
		output += ",";
		
		output += RemoteRange;
		output += ",";
		
		// Azimuth and elevation are converted to degrees, while the range before them is printed
		// unconverted.
		output += (RemoteAzimuth*180.0f/3.141592653589793);
		output += ",";
		
		output += (RemoteElevation*180.0f/3.141592653589793);
		output += ",";
		
		output += RemoteRawPosition[0];
		output += ",";
		
		output += RemoteRawPosition[1];
		output += ",";
		
		output += RemoteRawPosition[2];
		output += ",";
		
		output += RemoteCorrectedPosition[0];
		output += ",";
		
		output += RemoteCorrectedPosition[1];
		output += ",";
		
		output += RemoteCorrectedPosition[2];
		output += ",";
		
		output += RemoteNED[0];
		output += ",";
		
		output += RemoteNED[1];
		output += ",";
		
		output += RemoteNED[2];
		output += ",";
		
		
		// Remote latitude and longitude are converted to degrees the same way as the local ones,
		// and the height in element 2 is printed as stored.
		output += (RemoteGeodeticPosition[0]*180.0/3.141592653589793);       //latitude
		output += ",";
		output += (RemoteGeodeticPosition[1]*180.0/3.141592653589793);     //longitude
		output += ",";
		
		output += RemoteGeodeticPosition[2];
		output += ",";
		
		output += RemoteRangeStandardDeviation;
		output += ",";
		
		// Angular deviations are converted to degrees; the range deviation before them is not.
		output += (RemoteAzimuthStandardDeviation*180.0f/3.141592653589793);
		output += ",";
		
		output += (RemoteElevationStandardDeviation*180.0f/3.141592653589793);
		output += ",";
		
		// Printed as stored, though the header labels them latitude, longitude and height standard
		// deviation.
		output += RemotePositionStandardDeviation[0];
		output += ",";
		
		output += RemotePositionStandardDeviation[1];
		output += ",";
		
		output += RemotePositionStandardDeviation[2];
		output += ",";
		
		output += RemoteDepth;
		output += ",";
		
		// Signal values print as plain ints: 0 to 255 for level and both correlation columns, and
		// a signed value for signal to noise.
		output += SignalLevel;
		output += ",";
		
		output += SignalToNoise;
		output += ",";
		
		output += SignalCorrelation;
		output += ",";
		
		// The final column has no trailing comma, matching the last name in getCSV_Header.
		output += SignalCorrelationInterference;
		
		return output;
	}
}
