package com.nordania.anPackets;

public class ANPacket10 {
	
	// Pass through packet
	// | Pass through route | Pass through data |
	public int passThroughRoute;
	public byte[] passThroughData;
	
	//Pass through routes
	public static final int GPIO_1_AND_2 = 1;
	public static final int AUXILIARY_RS232 = 2;
	
	//Constants
	public static final int PASS_THROUGH_ROUTE_MAXIMUM = AUXILIARY_RS232;
	public static final int PASS_THROUGH_DATA_MAXIMUM_LENGTH = 254;
	
	//Initialisation function
	public ANPacket10(int passThroughRoutedata, byte[] data) {
		// The array is stored as given, so later changes by the caller show up in toANPacket.
		this.passThroughRoute = passThroughRoutedata;
		this.passThroughData = data;
	}
	
	// Constructor to conver from an ANPacket
	public ANPacket10(ANPacket packet) {
		
		// Read in the pass through route
		this.passThroughRoute =  (int)packet.data[0] & 0xFF;
		
		// Read in the pass through data
		this.passThroughData = new byte[packet.data.length - 1];
		// Byte 0 is the route, so the payload is every byte after it; a packet with no data bytes
		// fails here.
		for (int i=0; i<(packet.data.length-1); i++) {
			this.passThroughData[i] = packet.data[i + 1];
		}
		
	}
	
	//Conversion to an ANPacket
	public ANPacket toANPacket() throws IndexOutOfBoundsException {
		//Check the data array is of valid length
		if (this.passThroughData.length < 0 || this.passThroughData.length>PASS_THROUGH_DATA_MAXIMUM_LENGTH) {
			// The limit keeps the route byte plus payload at 255 bytes or fewer: 254 + 1 = 255.
			throw new IndexOutOfBoundsException();
		}
		// Prepare an ANPacket with appropriate number of bytes
		ANPacket packet = new ANPacket(this.passThroughData.length + 1,10);  // +1 for route byte
	
		//Check the pass through route is valid
		if (this.passThroughRoute < 0 || this.passThroughRoute > PASS_THROUGH_ROUTE_MAXIMUM) {
			// Route 0 is accepted even though no route constant is 0.
			throw new IndexOutOfBoundsException();
		}
		// Write in pass through route
		packet.data[0] = (byte) (this.passThroughRoute & 0xFF);
		
		// Write in the pass through data
		for (int i=1; i<this.passThroughData.length + 1; i++) {
			// Write the pass through data byte into the data section of the ANPacket
			packet.data[i] = this.passThroughData[i - 1];
		}
		
		return packet;
	}
	

}
