/*
 * Decodes a port configuration packet body into public fields and formats them as a labelled text
 * block. The packet constructor reads flag bits from byte 0 and one-byte or two-byte codes from
 * bytes 1 to 8. It then reads a 32-byte address from bytes 9 to 40. getTextOutput turns the codes
 * into labels through the three lookup methods, and the dataSourceMask flag decides whether the
 * data source gets a named label.
 */
package com.nordania.anPackets;

public class ANPacket197 {
    //ANPP Port Configuration Packet fields
	public Boolean deletePort = false;
	public Boolean dataSourceMask = false;
    public int portID = 0;
    public int outputType = 0;
    public int dataSource = 0;
    public int portType = 0;
    public Boolean enabled = false;
    public int portNumber = 0;
    public String serverAddress = "";

	// Packet Constructor //
    public ANPacket197() {
    }

    
    public ANPacket197(ANPacket packet) {
    	// Bit 0 of byte 0 sets deletePort and bit 1 sets dataSourceMask; other bits are ignored,
    	// so a value of 0x03 sets both.
    	if((packet.data[0]&0x01) != 0){
    		deletePort = true;
    	}
    	if((packet.data[0]&0x02) != 0){
    		dataSourceMask = true;
    	}
        // The & 0xFF reads the signed Java byte as 0 to 255, so a raw 0xFF becomes 255 rather than
        // -1.
        portID = (int)packet.data[1] & 0xFF;
        outputType = (int)packet.data[2] & 0xFF;
        dataSource = TypeConversion.bytesToUInt16(packet.data, 3);
        portType = (int)packet.data[5] & 0xFF;
        // Any nonzero byte counts as enabled, not just 1.
        enabled = ((int)packet.data[6] & 0xFF) > 0;
        portNumber = TypeConversion.bytesToUInt16(packet.data, 7);
        // The address fills offsets 9 to 40, so data must hold at least 41 bytes or arraycopy
        // throws.
        byte serv_addr[] = new byte[32];
        System.arraycopy(packet.data, 9, serv_addr, 0, 32);
        // Decoding uses the platform default charset, and trim strips leading and trailing
        // characters up to space, which includes NUL padding.
        serverAddress = (new String(serv_addr)).trim();
    }
    
    public final static int ANPP = 0;
    public final static int NMEA = 1;
    
    /**
     * A code with no case returns "Error!" instead of throwing.
     */
    public String getOutputType(int index)
    {
    	switch(index)
    	{
    		case ANPP:
    			return "ANPP";
			
    		case NMEA:
    			return "NMEA";
    	}
    	
    	return "Error!";
    }
    
    /**
     * Data source codes are named only when dataSourceMask is set.
     */
    public final static int INVALID = 0;
    public final static int ALL_DEVICES = 1;
    public final static int THIS_DEVICE = 2;
    
    public final static int TCP_SERVER = 0;
    public final static int TCP_CLIENT = 1;
    
    public String getPortType(int index)
    {
    	switch(index)
    	{
    		case TCP_SERVER:
    			return "TCP Server";
			
    		case TCP_CLIENT:
    			return "TCP Client";
    	}
    	
    	return "Error!";
    }

    /**
     * Codes 0 to 2 have names, and any other value falls through to a number, e.g. 7 gives "Device
     * 7".
     */
    public String getDataSource(int index)
    {
    	switch(index)
    	{
	    	case INVALID:
				return "Invalid Device";
			
			case ALL_DEVICES:
				return "All Devices";
				
			case THIS_DEVICE:
				return "This Device";
    	}
    	return "Device " + index;
    }
    
    // CSV & TEXT Export //
    public String getTextOutput() {
    	String ret = "";
    	
    	ret = ret + "--------------------------------- PORT CONFIGURATION --------------------------\r\n";
    	// A portID of 255 is shown as "ANPP Logging" instead of the number.
    	ret = ret + "Port ID = " + ((portID == 255) ? "ANPP Logging" : portID) + "\r\n";
    	ret = ret + "Output Type = " + getOutputType(outputType) + "\r\n";
    	// Without the mask flag the source is always printed as a raw device number, so a 1 prints
    	// "Device 1" rather than "All Devices".
    	if(!dataSourceMask){
    		ret = ret + "Data Source = " + "Device " + dataSource + "\r\n";
    	}else{
    		ret = ret + "Data Source = " + getDataSource(dataSource) + "\r\n";
    	}
    	ret = ret + "Port Type = " + getPortType(portType) + "\r\n";
    	ret = ret + "Enabled = " + (enabled?"true":"false") + "\r\n";
    	ret = ret + "Port Number = " + portNumber + "\r\n";
    	ret = ret + "Server Address = " + serverAddress + "\r\n";
    	ret = ret + "--------------------------------- PORT CONFIGURATION --------------------------\r\n\r\n";    	
    	
    	return ret;
    }
}
