package com.nordania.anPackets;

public class ANPacket52 {
	
	// Unix time. Seconds elapsed since 1-1-1970 (seconds)
	public long unixTimeSeconds;
	
	// Unix time. Microseconds of the current second (microseconds)
	public long microseconds;
	
	public ANPacket52() {
		
	}
	
	public ANPacket52(ANPacket packet) {
		unixTimeSeconds = TypeConversion.bytesToUInt32(packet.data, 0);
		microseconds = TypeConversion.bytesToUInt32(packet.data, 4);
	}
	
	public ANPacket toANPacket() {
		ANPacket packet = new ANPacket(8, 52);
		// Only the low 32 bits are kept, since each field goes out as one unsigned 32-bit word.
		TypeConversion.int32ToBytes(packet.data, 0, (int)(unixTimeSeconds & 0xffffffffl));
		TypeConversion.int32ToBytes(packet.data, 4, (int)(microseconds & 0xffffffffl));
		return packet;
	}

}
