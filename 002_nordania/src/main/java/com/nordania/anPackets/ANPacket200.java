/*
 * Decodes an acoustic data priority packet, where one flag byte is followed by (variable id,
 * priority) byte pairs. Each pair is routed through updatePriority into one of twelve priority
 * fields, and ids with no matching case are ignored. Any field no pair names stays at UNKNOWN.
 * getTextOutput prints every field through getPriorityString in a fixed order.
 */
package com.nordania.anPackets;

public class ANPacket200 {
    //ANPP Packet fields
	public static final int LATITUDE = 1;
	/**
	 * Variable ids are the keys matched by updatePriority in the first byte of each pair.
	 */
	public static final int LONGITUDE = 2;
	public static final int HEIGHT = 3;
	public static final int ROLL = 4;
	public static final int PITCH = 5;
	public static final int HEADING = 6;
    
	public static final int DEPTH = 7;
	public static final int VOS = 8;
	public static final int SYSTEMSTATUS = 9;
	public static final int FILTERSTATUS = 10;
	public static final int MODEMDATA = 11;
	public static final int TIME = 12;
	
    /**
     * Each field starts as UNKNOWN (-1) until a pair in the packet sets it, so it prints as
     * "Unknown" if it is never set.
     */
    public int LatitudePriority = -1;
    public int LongitudePriority = -1;
    public int HeightPriority = -1;
    public int RollPriority = -1;
    public int PitchPriority = -1;
    public int HeadingPriority = -1;
    public int DepthPriority = -1;
    public int VOSPriority = -1;
    public int SystemStatusPriority = -1;
    public int FilterStatusPriority = -1;
    public int ModemDataPriority = -1;
    public int TimePriority = -1;
    
    //Priority definitions
    public static final int UNKNOWN = -1;
 	public static final int OFF = 0;
	public static final int LOW = 1;
	public static final int MEDIUM = 2;
	public static final int HIGH = 3;
	
    // Packet Constructor //
    public ANPacket200() {
    }
    
    public ANPacket200(ANPacket packet) {	
		//Flags(uint8) + priority packets
    	int priorityPacketCount = (packet.length - 1) / 2;
    	// Pairs begin at offset 1, and the flag byte at offset 0 is never read.
    	int index = 1;
    	for(int i = 0, var, val; i < priorityPacketCount; i++)
    	{
    		var = (int)packet.data[index] & 0xFF;
    		index++;
    		val = (int)packet.data[index] & 0xFF;
    		index++;
    		// A repeated id in a later pair overwrites the value set by an earlier one.
    		updatePriority(var, val);
    	}
    }
    
    /**
     * Ids outside 1 to 12 match no case and change nothing, and val is stored with no range check.
     */
    public void updatePriority(int var, int val)
    {
    	switch(var)
    	{
	    	case LATITUDE:
	    		LatitudePriority = val;
	    		break;
	    		
	    	case LONGITUDE:
	    		LongitudePriority = val;
	    		break;
	    		
	    	case HEIGHT:
	    		HeightPriority = val;
	    		break;
	    		
	    	case ROLL:
	    		RollPriority = val;
	    		break;
	    		
	    	case PITCH:
	    		PitchPriority = val;
	    		break;
	    	
	    	case HEADING:
	    		HeadingPriority = val;
	    		break;
	    		
	    	case DEPTH:
	    		DepthPriority = val;
	    		break;

	    	case VOS:
	    		VOSPriority = val;
	    		break;
	    		
	    	case SYSTEMSTATUS:
	    		SystemStatusPriority = val;
	    		break;
	    		
	    	case FILTERSTATUS:
	    		FilterStatusPriority = val;
	    		break;
	    		
	    	case MODEMDATA:
	    		ModemDataPriority = val;
	    		break;
	    		
	    	case TIME:
	    		TimePriority = val;
	    		break;
    	}
    }
    
    /**
     * Any value other than 0 to 3, including UNKNOWN and out-of-range bytes such as 4, maps to
     * "Unknown".
     */
    public String getPriorityString(int val)
    {
    	switch(val)
    	{
    		case OFF:
    			return "Off";
    		case LOW:
    			return "Low";
    		case MEDIUM:
    			return "Medium";
    		case HIGH:
    			return "High";
    	}
    	
    	return "Unknown";
    }

    // CSV & TEXT Export //
    public String getTextOutput() {
    	String ret = "";
    	
    	// Lines come out in the field order below, whatever the order of the pairs in the packet.
    	ret = ret + "--------------------------------- ACOUSTIC DATA PRIORITY CONFIGURATION -------------------------\r\n";
    	ret = ret + "Latitude Priority = " + getPriorityString(LatitudePriority) + "\r\n";
    	ret = ret + "Longitude Priority = " + getPriorityString(LongitudePriority) + "\r\n";
    	ret = ret + "Height Priority = " + getPriorityString(HeightPriority) + "\r\n";
    	ret = ret + "Roll Priority = " + getPriorityString(RollPriority) + "\r\n";
    	ret = ret + "Pitch Priority = " + getPriorityString(PitchPriority) + "\r\n";
    	ret = ret + "Heading Priority = " + getPriorityString(HeadingPriority) + "\r\n";
    	ret = ret + "Depth Priority = " + getPriorityString(DepthPriority) + "\r\n";
    	ret = ret + "Velocity Of Sound Priority = " + getPriorityString(VOSPriority) + "\r\n";
    	ret = ret + "System Status Priority = " + getPriorityString(SystemStatusPriority) + "\r\n";
    	ret = ret + "Filter Status Priority = " + getPriorityString(FilterStatusPriority) + "\r\n";
    	ret = ret + "Modem Data Priority = " + getPriorityString(ModemDataPriority) + "\r\n";
    	ret = ret + "Time Priority = " + getPriorityString(TimePriority) + "\r\n";
    	ret = ret + "--------------------------------- ACOUSTIC DATA PRIORITY CONFIGURATION -------------------------\r\n\r\n";    	
    	
    	return ret;
    }
}
