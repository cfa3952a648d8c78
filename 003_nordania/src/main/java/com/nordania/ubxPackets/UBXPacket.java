/*
 * Defines a UBX message record: message-type codes, header and checksum sizes, decoder result
 * codes, and a packet that holds an id, a length and a payload array of that length.
 */
package com.nordania.ubxPackets;

public class UBXPacket {

    /* ubx container types */
    public static final int
    	UBLOX_rawx_req_MESSAGE = 0x1302,
    	UBLOX_CFG_MSG_MESSAGE = 0x0106,
    	
    	UBLOX_CFG_VALSET = 0x8A06,
    	UBLOX_CFG_VALGET = 0x8B06,
    	
    	UBLOX_MON_VER = 0x040A;
    
    /**
     * The header is six bytes (two sync, two type, two length) and the checksum is two more, so
     * UBX_OVERHEAD is their sum of 8.
     */
    public static final int
    	UBX_CONFIG_HEADER_LEN = 4,
    	UBXHEADERLEN = 6,
    	UBXCHKSUMLEN = 2,
    	UBX_OVERHEAD = 8;
    
    /* decoder return values */
    public static final int
		DECODED_EXCESS_LEN = -4,
		
		DECODED_CRC_ERROR = -3,

		DECODED_INSUFF_LEN = -2,

		DECODED_ERROR = -1,

		DECODED_NONE = 0,

		DECODED_OBS = 1, 

		DECODED_EPH = 2,

		DECODED_SBAS = 3,

		DECODED_EMPTY = 4,
		
		DECODED_CONFIG = 5,

		DECODED_VERSION = 6,

		DECODED_IONUTC = 9,

		DECODED_DEBUG = 10;
    
    public int id;
    public int length;
    public byte[] data;

    
    /**
     * len sets both the recorded length and the payload size, and a negative len makes the array
     * allocation throw.
     */
    public UBXPacket (int len, int Id) {
    	length = len;
    	id = Id;
    	data = new byte[len];
    	for (int i = 0; i < len; i++) data[i] = 0;
    }
}
