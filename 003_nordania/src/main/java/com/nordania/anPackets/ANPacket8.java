/*
 * Decodes the fixed 9-byte transfer response. The unique ID and data index are read as unsigned
 * 32-bit values at offsets 0 and 4, and the response code as an unsigned byte at 8.
 * getResponseString turns that code into display text. The codes fall into three groups: 0–2,
 * 64–75, and 128–129.
 */
package com.nordania.anPackets;

public class ANPacket8 {

	public long uniqueId;
	public long dataIndex;
	public int responseCode;

	/**
	 * The payload is 4 + 4 + 1 = 9 bytes.
	 */
	public static final int LENGTH = 9;

	public static final int FILE_TRANSFER_COMPLETED_SUCCESSFULLY = 0;
	public static final int FILE_TRANSFER_READY = 1;
	public static final int FILE_TRANSFER_INDEX_MISMATCH = 2;
	public static final int FILE_TRANSFER_REFUSED = 64;
	public static final int FILE_TRANSFER_BAD_METADATA = 65;
	public static final int FILE_TRANSFER_TIMEOUT = 66;
	public static final int FILE_TRANSFER_RETRY_ERROR = 67;
	public static final int FILE_TRANSFER_STORAGE_ERROR = 68;
	public static final int FILE_TRANSFER_DATA_INVALID = 69;
	public static final int FILE_TRANSFER_PACKET_LENGTH_INVALID = 70;
	public static final int FILE_TRANSFER_TOTAL_SIZE_INVALID = 71;
	public static final int FILE_TRANSFER_OVERFLOW_ERROR = 72;
	public static final int FILE_TRANSFER_BUSY = 73;
	public static final int FILE_TRANSFER_CANCELLED = 74;
	public static final int FILE_TRANSFER_INCORRECT_DEVICE = 75;
	public static final int FILE_TRANSFER_FILE_NOT_FOUND = 128;
	public static final int FILE_TRANSFER_ACCESS_DENIED = 129;

	public ANPacket8(ANPacket packet) {
		// The fields are long, so the full unsigned 32-bit range up to 4294967295 fits without
		// turning negative.
		uniqueId = TypeConversion.bytesToUInt32(packet.data, 0);
		dataIndex = TypeConversion.bytesToUInt32(packet.data, 4);
		// Masking keeps the code in the range 0–255. Without it, 128 and 129 would arrive as -128
		// and -127 and match no case.
		responseCode = packet.data[8] & 0xFF;
	}
	
	/**
	 * Each named code maps to its own short label, and every other value shares one fallback.
	 */
	public String getResponseString() {
		switch(responseCode)
		{
		case FILE_TRANSFER_COMPLETED_SUCCESSFULLY:
			return "Completed Successfully";
		case FILE_TRANSFER_READY:
			return "Ready";
		case FILE_TRANSFER_INDEX_MISMATCH:
			return "Index Mismatch";
		case FILE_TRANSFER_REFUSED:
			return "Refused";
		case FILE_TRANSFER_BAD_METADATA:
			return "Bad Metadata";
		case FILE_TRANSFER_TIMEOUT:
			return "Timeout";
		case FILE_TRANSFER_RETRY_ERROR:
			return "Retry Error";
		case FILE_TRANSFER_STORAGE_ERROR:
			return "Storage Error";
		case FILE_TRANSFER_DATA_INVALID:
			return "Data Invalid";
		case FILE_TRANSFER_PACKET_LENGTH_INVALID:
			return "Length Invalid";
		case FILE_TRANSFER_TOTAL_SIZE_INVALID:
			return "Size Invalid";
		case FILE_TRANSFER_OVERFLOW_ERROR:
			return "Overflow Error";
		case FILE_TRANSFER_BUSY:
			return "Busy";
		case FILE_TRANSFER_CANCELLED:
			return "Cancelled";
		case FILE_TRANSFER_INCORRECT_DEVICE:
			return "Incorrect Device";
		case FILE_TRANSFER_FILE_NOT_FOUND:
			return "File Not Found";
		case FILE_TRANSFER_ACCESS_DENIED:
			return "Access Denied";
		// A code with no named constant, such as 3 or 76, reaches this fallback.
		default:
			return "Unknown Error";
		}
	}
}
