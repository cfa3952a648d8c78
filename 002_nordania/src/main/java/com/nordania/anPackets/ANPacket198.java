/*
 * Decodes a modem configuration packet and formats it as a text block. The packet constructor
 * reads its fields from offset 8 onward: a 32-bit unit selector, a 16-bit size and a float timeout
 * for the buffer, the same pair for data chunks, and two flag bits in byte 26. The int constructor
 * ignores its argument and leaves every field at its default.
 */
package com.nordania.anPackets;

public class ANPacket198 {
    //ANPP Modem Configuration Packet fields
	public long unitSelect = 0;
	public int bufferSize = 0;
    public float bufferTimeout = 0;
    public int dataChunkSize = 0;
    public float dataChunkTimeout = 0;
    public Boolean DisableTCPAiding = false;
    public Boolean DisableDataChunkRulesForANPPData = false;

	// Packet Constructor //
    public ANPacket198(int setSize) {
    }

    
    public ANPacket198(ANPacket packet) {
        // Reading starts at offset 8, so bytes 0 to 7 and 22 to 25 are not read.
        unitSelect = TypeConversion.bytesToUInt32(packet.data, 8);
        bufferSize = TypeConversion.bytesToUInt16(packet.data, 12);
        bufferTimeout = TypeConversion.bytesToFloat(packet.data, 14);
        dataChunkSize = TypeConversion.bytesToUInt16(packet.data, 18);
        dataChunkTimeout = TypeConversion.bytesToFloat(packet.data, 20);
    	// Byte 26 carries two independent flags: bit 0 disables TCP aiding and bit 1 disables
    	// chunk rules for ANPP data.
    	if((packet.data[26]&0x01) != 0){
    		DisableTCPAiding = true;
    	}
    	if((packet.data[26]&0x02) != 0){
    		DisableDataChunkRulesForANPPData = true;
    	}
    }
    
    // CSV & TEXT Export //
    public String getTextOutput() {
    	String ret = "";

    	ret = ret + "--------------------------------- MODEM CONFIGURATION -------------------------\r\n";
    	// Only zero is labelled This Device, and every nonzero selector is shown as Remote Device.
    	ret = ret + "Device Selection = " + (unitSelect == 0?"This Device":"Remote Device") + "\r\n";
    	ret = ret + "Buffer Size = " + bufferSize + " bytes\r\n";
    	ret = ret + "Buffer Timeout = " + bufferTimeout + " seconds\r\n";
    	ret = ret + "Data Chunk Size = " + dataChunkSize + " bytes\r\n";
    	ret = ret + "Data Chunk Timeout = " + dataChunkTimeout + " seconds\r\n";
    	ret = ret + "Disable TCP Aiding = " + (DisableTCPAiding?"true":"false") + "\r\n";
    	ret = ret + "Disable Data Chunk Rules for ANPP Data = " + (DisableDataChunkRulesForANPPData?"true":"false") + "\r\n";
    	ret = ret + "--------------------------------- MODEM CONFIGURATION -------------------------\r\n\r\n";    	
    	
    	return ret;
    }
}
