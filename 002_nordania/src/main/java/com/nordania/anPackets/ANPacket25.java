/*
 * Decodes one binary record into a device address, two status blocks, twenty-four validity flags
 * and the matching navigation values, and writes it out as one CSV row. The constructor taking an
 * ANPacket reads every field at a fixed offset in packet.data through TypeConversion and
 * ANPacket23. The no-argument constructor builds the same shape with all flags false.
 * getCSV_Header and getCSV_Data must keep the same column order, and getCSV_Data needs every flag
 * and array filled with non-null values, which both constructors do. All fields are public, so
 * callers can read or overwrite them between construction and output.
 */
package com.nordania.anPackets;

import java.util.Date;

public class ANPacket25 {
	public int deviceAddress;
	/**
	 * Both are built from packet.data, statusValid starting at offset 2 and status at offset 10.
	 * In the CSV, statusValid supplies the getCSV_ValidHeader columns and status supplies the
	 * getCSV_Header columns.
	 */
	public ANPacket23 statusValid;
	public ANPacket23 status;

	// Valid flags
	public Boolean timeStampValid, microsecondsValid;
	/**
	 * Each of these three-element Boolean arrays maps index 0, 1 and 2 to one axis. They are
	 * boxed, so an element left null would throw NullPointerException when getCSV_Data unboxes it
	 * in a ternary.
	 */
	public Boolean [] positionValid;
	public Boolean [] velocityValid;
	public Boolean [] bodyAccelerationValid;
	public Boolean gForceValid;
	public Boolean[] orientationValid;
	public Boolean[] angularVelocityValid;
	public Boolean [] positionStandardDeviationValid;
	public Boolean [] orientationStandardDeviationValid;

	//Conditional return values
	public long unixTimeStamp;
	public long microseconds;
	public Date time;
	/**
	 * Indexes 0 and 1 are multiplied by 180/π when written to CSV under Latitude and Longitude, so
	 * they are held in radians. Index 2, Height, is written unchanged.
	 */
	public double []position;
	public float [] velocity;
	public float[] acceleration;
	public float gForce;
	public float[] orientation;
	public float[] angularVelocity;
	public float[] positionStandardDeviation;
	public float [] orientationStandardDeviation;

	/**
	 * Builds an empty record: address 0, fresh ANPacket23 status blocks, every flag false, and
	 * every value zero except the standard deviations.
	 */
	public ANPacket25() {
		deviceAddress = 0;
		statusValid = new ANPacket23();
		status = new ANPacket23();

		//Valid flags
		timeStampValid = false;
		microsecondsValid = false;
		// new Boolean[3] starts as three nulls, so every element is set to false here to keep
		// getCSV_Data from failing.
		positionValid = new Boolean[3];
		positionValid[0] = false;
		positionValid[1] = false;
		positionValid[2] = false;
		velocityValid = new Boolean[3];
		velocityValid[0] = false;
		velocityValid[1] = false;
		velocityValid[2] = false;
		bodyAccelerationValid = new Boolean[3];
		bodyAccelerationValid[0] = false;
		bodyAccelerationValid[1] = false;
		bodyAccelerationValid[2] = false;
		gForceValid = false;
		orientationValid = new Boolean[3];
		orientationValid[0] = false;
		orientationValid[1] = false;
		orientationValid[2] = false;
		angularVelocityValid = new Boolean[3];
		angularVelocityValid[0] = false;
		angularVelocityValid[1] = false;
		angularVelocityValid[2] = false;
		positionStandardDeviationValid = new Boolean [3];
		positionStandardDeviationValid[0] = false;
		positionStandardDeviationValid[1] = false;
		positionStandardDeviationValid[2] = false;
		orientationStandardDeviationValid = new Boolean [3];
		orientationStandardDeviationValid[0] = false;
		orientationStandardDeviationValid[1] = false;
		orientationStandardDeviationValid[2] = false;
		
		this.unixTimeStamp = 0;
		this.microseconds = 0;
		// Epoch zero, so getCSV_Data can call toString on time without a null check.
		this.time = new Date((long)(0));
		this.position = new double [3];
		this.position[0] = 0;
		this.position[1] = 0;
		this.position[2] = 0;
		this.velocity = new float [3];
		this.velocity[0] = 0;
		this.velocity[1] = 0;
		this.velocity[2] = 0;
		this.acceleration = new float [3];
		this.acceleration[0] = 0;
		this.acceleration[1] = 0;
		this.acceleration[2] = 0;
		this.gForce = 0;
		this.orientation = new float [3];
		this.orientation[0] = 0;
		this.orientation[1] = 0;
		this.orientation[2] = 0;
		this.angularVelocity = new float [3];
		this.angularVelocity[0] = 0;
		this.angularVelocity[1] = 0;
		this.angularVelocity[2] = 0;
		this.positionStandardDeviation = new float [3];
		// Standard deviations default to 1000000 rather than 0, so an empty record shows a very
		// large deviation. After the degree conversion, the orientation ones print as about
		// 57295780.
		this.positionStandardDeviation[0] = (float)(1000000);
		this.positionStandardDeviation[1] = (float)(1000000);
		this.positionStandardDeviation[2] = (float)(1000000);
		this.orientationStandardDeviation = new float [3];
		this.orientationStandardDeviation[0] = (float)(1000000);
		this.orientationStandardDeviation[1] = (float)(1000000);
		this.orientationStandardDeviation[2] = (float)(1000000);
	}

	/**
	 * Decodes packet.data by fixed offsets. Offsets 0, 2 and 10 start the address and the two
	 * status blocks, bytes 18 to 20 hold flag bits, byte 21 is never read, and values start at 22.
	 * The last read starts at offset 126. Every value is decoded whatever its flag says; the flags
	 * are only stored beside it.
	 */
	public ANPacket25(ANPacket packet) {
		deviceAddress = TypeConversion.bytesToUInt16(packet.data, 0);
		statusValid = new ANPacket23(packet.data, 2);
		status = new ANPacket23(packet.data, 10);

		//Valid flags
		timeStampValid = false;
		microsecondsValid = false;
		positionValid = new Boolean[3];
		positionValid[0] = false;
		positionValid[1] = false;
		positionValid[2] = false;
		velocityValid = new Boolean[3];
		velocityValid[0] = false;
		velocityValid[1] = false;
		velocityValid[2] = false;
		bodyAccelerationValid = new Boolean[3];
		bodyAccelerationValid[0] = false;
		bodyAccelerationValid[1] = false;
		bodyAccelerationValid[2] = false;
		gForceValid = false;
		orientationValid = new Boolean[3];
		orientationValid[0] = false;
		orientationValid[1] = false;
		orientationValid[2] = false;
		angularVelocityValid = new Boolean[3];
		angularVelocityValid[0] = false;
		angularVelocityValid[1] = false;
		angularVelocityValid[2] = false;
		positionStandardDeviationValid = new Boolean [3];
		positionStandardDeviationValid[0] = false;
		positionStandardDeviationValid[1] = false;
		positionStandardDeviationValid[2] = false;
		orientationStandardDeviationValid = new Boolean [3];
		orientationStandardDeviationValid[0] = false;
		orientationStandardDeviationValid[1] = false;
		orientationStandardDeviationValid[2] = false;
		
		// Each bit of the three flag bytes, least significant first, sets one flag. Byte 18
		// carries the two time flags, position and velocity. Byte 19 carries acceleration, g
		// force, orientation and the first angular-velocity axis. Byte 20 carries the other two
		// angular-velocity axes and both standard-deviation triples. For example, byte 18 = 28
		// (4+8+16) marks only the three position axes valid.
		int offset = 18;
		if((packet.data[offset]&1)!=0) {this.timeStampValid = true;} 
		if((packet.data[offset]&2)!=0) {this.microsecondsValid = true;} 
		if((packet.data[offset]&4)!=0) {this.positionValid[0] = true;} 
		if((packet.data[offset]&8)!=0) {this.positionValid[1] = true;} 
		if((packet.data[offset]&16)!=0) {this.positionValid[2] = true;} 
		if((packet.data[offset]&32)!=0) {this.velocityValid[0] = true;} 
		if((packet.data[offset]&64)!=0) {this.velocityValid[1] = true;} 
		if((packet.data[offset]&128)!=0) {this.velocityValid[2] = true;} 
		if((packet.data[offset+1]&1)!=0) {this.bodyAccelerationValid[0] = true;} 
		if((packet.data[offset+1]&2)!=0) {this.bodyAccelerationValid[1] = true;} 
		if((packet.data[offset+1]&4)!=0) {this.bodyAccelerationValid[2] = true;} 
		if((packet.data[offset+1]&8)!=0) {this.gForceValid = true;} 
		if((packet.data[offset+1]&16)!=0) {this.orientationValid[0] = true;} 
		if((packet.data[offset+1]&32)!=0) {this.orientationValid[1] = true;} 
		if((packet.data[offset+1]&64)!=0) {this.orientationValid[2] = true;} 
		if((packet.data[offset+1]&128)!=0) {this.angularVelocityValid[0] = true;} 
		if((packet.data[offset+2]&1)!=0) {this.angularVelocityValid[1] = true;} 
		if((packet.data[offset+2]&2)!=0) {this.angularVelocityValid[2] = true;} 
		if((packet.data[offset+2]&4)!=0) {this.positionStandardDeviationValid[0] = true;} 
		if((packet.data[offset+2]&8)!=0) {this.positionStandardDeviationValid[1] = true;} 
		if((packet.data[offset+2]&16)!=0) {this.positionStandardDeviationValid[2] = true;} 
		if((packet.data[offset+2]&32)!=0) {this.orientationStandardDeviationValid[0] = true;} 
		if((packet.data[offset+2]&64)!=0) {this.orientationStandardDeviationValid[1] = true;} 
		if((packet.data[offset+2]&128)!=0) {this.orientationStandardDeviationValid[2] = true;} 

		// Values follow in the same order as the flag bits, with double offsets stepping by 8 and
		// float offsets by 4.
		this.unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 22);
		this.microseconds = TypeConversion.bytesToUInt32(packet.data, 26);
		// Seconds times 1000 plus microseconds divided by 1000, in long arithmetic. Integer
		// division drops the sub-millisecond part, so 1 s and 1999 µs give 1000 + 1 = 1001 ms.
		this.time = new Date((long)(this.unixTimeStamp*1000) + this.microseconds/1000);
		this.position = new double [3];
		this.position[0] = TypeConversion.bytesToDouble(packet.data, 30);
		this.position[1] = TypeConversion.bytesToDouble(packet.data, 38);
		this.position[2] = TypeConversion.bytesToDouble(packet.data, 46);
		this.velocity = new float [3];
		this.velocity[0] = TypeConversion.bytesToFloat(packet.data, 54);
		this.velocity[1] = TypeConversion.bytesToFloat(packet.data, 58);
		this.velocity[2] = TypeConversion.bytesToFloat(packet.data, 62);
		this.acceleration = new float [3];
		this.acceleration[0] = TypeConversion.bytesToFloat(packet.data, 66);
		this.acceleration[1] = TypeConversion.bytesToFloat(packet.data, 70);
		this.acceleration[2] = TypeConversion.bytesToFloat(packet.data, 74);
		this.gForce = TypeConversion.bytesToFloat(packet.data, 78);
		this.orientation = new float [3];
		this.orientation[0] = TypeConversion.bytesToFloat(packet.data, 82);
		this.orientation[1] = TypeConversion.bytesToFloat(packet.data, 86);
		this.orientation[2] = TypeConversion.bytesToFloat(packet.data, 90);
		// A negative heading is moved up by one full turn. The sum is computed in double and
		// narrowed back to float by +=, so -0.5 becomes about 5.7832.
		if(this.orientation[2]<0) {this.orientation[2] += 2*Math.PI;}
		this.angularVelocity = new float [3];
		this.angularVelocity[0] = TypeConversion.bytesToFloat(packet.data, 94);
		this.angularVelocity[1] = TypeConversion.bytesToFloat(packet.data, 98);
		this.angularVelocity[2] = TypeConversion.bytesToFloat(packet.data, 102);
		this.positionStandardDeviation = new float [3];
		this.positionStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 106);
		this.positionStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 110);
		this.positionStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 114);
		this.orientationStandardDeviation = new float [3];
		this.orientationStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 118);
		this.orientationStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 122);
		this.orientationStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 126);
	}
	
	/**
	 * Builds the column names for getCSV_Data: four leading columns, the ANPacket23 columns, 24
	 * flag columns and 22 value columns. Any column added here needs its value at the same
	 * position in getCSV_Data.
	 */
	public String getCSV_Header()
	{
		String header = "Human Timestamp,Unix Time,Microseconds,Device Address,";
		header += this.statusValid.getCSV_ValidHeader();
		header += "," + this.status.getCSV_Header();
		header += "," + "Unitx Time Valid,";
		header += "Microseconds Valid,";
		header += "Latitude Valid,";
		header += "Longitude Valid,";
		header += "Height Valid,";
		header += "Velocity North Valid,";
		header += "Velocity East Valid,";
		header += "Velocity Down Valid,";
		header += "Acceleration X Valid,";
		header += "Acceleration Y Valid,";
		header += "Acceleration Z Valid,";
		header += "G Force Valid,";
		header += "Roll Valid,";
		header += "Pitch Valid,";
		header += "Heading Valid,";
		header += "Angular Velocity X Valid,";
		header += "Angular Velocity Y Valid,";
		header += "Angular Velocity Z Valid,";
		header += "Latitude Error Valid,";
		header += "Longitude Error Valid,";
		header += "Height Error Valid,";
		header += "Roll Error Valid,";
		header += "Pitch Error Valid,";
		header += "Heading Error Valid,";
		header += "Latitude,";
		header += "Longitude,";
		header += "Height,";
		header += "Velocity North,";
		header += "Velocity East,";
		header += "Velocity Down,";
		header += "Acceleration X,";
		header += "Acceleration Y,";
		header += "Acceleration Z,";
		header += "G Force,";
		header += "Roll,";
		header += "Pitch,";
		header += "Heading,";
		header += "Angular Velocity X,";
		header += "Angular Velocity Y,";
		header += "Angular Velocity Z,";
		header += "Latitude Error,";
		header += "Longitude Error,";
		header += "Height Error,";
		header += "Roll Error,";
		header += "Pitch Error,";
		header += "Heading Error";
		return header;
	}
	
	/**
	 * Writes one row in the column order of getCSV_Header, with each flag as 1 or 0 and angles
	 * converted from radians to degrees. Like the header, the row ends without a trailing comma.
	 */
	public String getCSV_Data()
	{
		// Date.toString formats the time in the JVM's default time zone, so this column depends on
		// where the program runs, while the next two are the raw counts.
		String data = this.time.toString() + ",";
		data += Long.toString(this.unixTimeStamp) + ",";
		data += Long.toString(this.microseconds) + ",";
		data += Integer.toString(this.deviceAddress) + ",";
		data += this.statusValid.getCSV_Data();
		data += "," + this.status.getCSV_Data();
		data += "," + (this.timeStampValid ? 1 : 0) + ",";
		data += (this.microsecondsValid ? 1 : 0) + ",";
		data += (this.positionValid[0] ? 1 : 0) + ",";
		data += (this.positionValid[1] ? 1 : 0) + ",";
		data += (this.positionValid[2] ? 1 : 0) + ",";
		data += (this.velocityValid[0] ? 1 : 0) + ",";
		data += (this.velocityValid[1] ? 1 : 0) + ",";
		data += (this.velocityValid[2] ? 1 : 0) + ",";
		data += (this.bodyAccelerationValid[0] ? 1 : 0) + ",";
		data += (this.bodyAccelerationValid[1] ? 1 : 0) + ",";
		data += (this.bodyAccelerationValid[2] ? 1 : 0) + ",";
		data += (this.gForceValid ? 1 : 0) + ",";
		data += (this.orientationValid[0] ? 1 : 0) + ",";
		data += (this.orientationValid[1] ? 1 : 0) + ",";
		data += (this.orientationValid[2] ? 1 : 0) + ",";
		data += (this.angularVelocityValid[0] ? 1 : 0) + ",";
		data += (this.angularVelocityValid[1] ? 1 : 0) + ",";
		data += (this.angularVelocityValid[2] ? 1 : 0) + ",";
		data += (this.positionStandardDeviationValid[0] ? 1 : 0) + ",";
		data += (this.positionStandardDeviationValid[1] ? 1 : 0) + ",";
		data += (this.positionStandardDeviationValid[2] ? 1 : 0) + ",";
		data += (this.orientationStandardDeviationValid[0] ? 1 : 0) + ",";
		data += (this.orientationStandardDeviationValid[1] ? 1 : 0) + ",";
		data += (this.orientationStandardDeviationValid[2] ? 1 : 0) + ",";
		// Radians to degrees: 0.5 × 180 / π gives about 28.6479.
		data += Double.toString(this.position[0] * 180 / Math.PI) + ",";
		data += Double.toString(this.position[1] * 180 / Math.PI) + ",";
		data += Double.toString(this.position[2]) + ",";
		data += Float.toString(this.velocity[0]) + ",";
		data += Float.toString(this.velocity[1]) + ",";
		data += Float.toString(this.velocity[2]) + ",";
		data += Float.toString(this.acceleration[0]) + ",";
		data += Float.toString(this.acceleration[1]) + ",";
		data += Float.toString(this.acceleration[2]) + ",";
		data += Float.toString(this.gForce) + ",";
		// orientation[0] * 180.0f is a float product, so it is rounded to float before the
		// division by Math.PI promotes it to double.
		data += Double.toString(this.orientation[0] * 180.0f / Math.PI) + ",";
		data += Double.toString(this.orientation[1] * 180.0f / Math.PI) + ",";
		data += Double.toString(this.orientation[2] * 180.0f / Math.PI) + ",";
		data += Double.toString(this.angularVelocity[0] * 180.0f / Math.PI) + ",";
		data += Double.toString(this.angularVelocity[1] * 180.0f / Math.PI) + ",";
		data += Double.toString(this.angularVelocity[2] * 180.0f / Math.PI) + ",";
		// Position deviations are written unconverted, while the orientation deviations below go
		// through the same degree conversion as the angles.
		data += Float.toString(this.positionStandardDeviation[0]) + ",";
		data += Float.toString(this.positionStandardDeviation[1]) + ",";
		data += Float.toString(this.positionStandardDeviation[2]) + ",";
		data += Double.toString(this.orientationStandardDeviation[0] * 180.0f / Math.PI) + ",";
		data += Double.toString(this.orientationStandardDeviation[1] * 180.0f / Math.PI) + ",";
		data += Double.toString(this.orientationStandardDeviation[2] * 180.0f / Math.PI);
		return data;
	}
}
