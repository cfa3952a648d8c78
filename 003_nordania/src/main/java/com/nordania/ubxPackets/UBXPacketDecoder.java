/*
 * Collects raw bytes from one stream in a fixed 9000-byte buffer and scans them for UBX frames.
 * Callers append with stokeBuffer, then call packetDecode. packetDecode checks each frame's sync
 * bytes, length and checksum, updates the counters, and moves any unconsumed tail to the buffer
 * start so a partial frame can be completed by the next append.
 */
package com.nordania.ubxPackets;

public class UBXPacketDecoder {

	public int stream;
    public byte[] buffer;
    public int bufferLength;
    public int packetsDecoded;
    public int bytesDecoded;
    public int bytesDiscarded;
    public int crcErrors;
    public byte[] UBLOX_START = {(byte) 0xb5, (byte) 0x62};
    
	private static final int BUFFER_SIZE = 9000;
	
	
	public UBXPacketDecoder (int s) {
		stream = s;
		buffer = new byte[BUFFER_SIZE];
		bufferLength = 0;
		
		packetsDecoded = 0;
		bytesDecoded = 0;
		bytesDiscarded = 0;
		crcErrors = 0;
	}
	
	/**
	 * Fletcher-style sums run over the frame bytes after the two sync bytes and before the two
	 * checksum bytes. Byte addition wraps modulo 256, and the result is 1 only when both sums
	 * equal the trailing checksum bytes.
	 */
	private int checksum(byte[] buff, int offset, int len) {
		byte cka = 0, ckb = 0;
		
		assert(len>2);
		assert(offset>=0);
		assert(offset + len <= buff.length);
		
		for (int i = 2; i < len - 2; i++) {
			cka += buff[offset + i];
			ckb += cka;
		}
		
		if ((cka == buff[offset + len - 2]) && (ckb == buff[offset + len - 1]))
			return 1;
		else return 0;
	}
	
	/**
	 * Returns the first index from haystack_start where needle matches, or -1; an empty needle
	 * matches at haystack_start.
	 */
	private int mem_search(byte[] haystack, int haystack_start, int haystack_len, byte[] needle, int needle_len) {
		int i,j;

		if (needle_len == 0)
			return haystack_start;
		if (haystack_len<needle_len)
			return -1;

		for (i = haystack_start; i < haystack_len - needle_len; i++) {
			for (j = 0; j < needle_len && haystack[i+j] == needle[j]; j++);
			if (j == needle_len)
				return i;
		}
		return -1;
	}
	
	public int bufferSpace() {
		return BUFFER_SIZE - bufferLength;
	}
	
	public int stokeBuffer (byte[] data, int offset, int length) {
		
		if (bufferLength + length > BUFFER_SIZE) {
			System.out.printf("ubx%d not enough space in stream buffer. add %d exist %d\n",
					stream, length, bufferLength);
			// Excess input is dropped, and the returned count tells the caller how many bytes were
			// actually copied.
			length = BUFFER_SIZE - bufferLength;
		}
		for (int i = 0; i < length; i++) {
			buffer[bufferLength++] = data[offset + i];
		}
		return length;
	}
	
	public int packetDecode() {
		int header_index,type,len,packet_len,scan_stop;
		int scan_start = 0;

		/* scan buffer for next packet header, perform length and checksum checks */
		while (scan_start + UBXPacket.UBXHEADERLEN + UBXPacket.UBXCHKSUMLEN < bufferLength) {

			/* find header */
			header_index = mem_search(buffer, scan_start, bufferLength, UBLOX_START, UBLOX_START.length);
			if (header_index < 0) {
				System.out.printf("UBX%d no header %d %d\n", stream, scan_start, bufferLength);
				// With no sync pattern anywhere, nothing in the buffer is usable, so it is
				// emptied.
				scan_start = 0;
				bufferLength = 0;
				break;
			} 
			else {
				/* scanned inorder */
				scan_stop = header_index;
				if (scan_stop > scan_start)
					System.out.printf("UBX%d lost sync. header offset %d\n", stream, scan_stop - scan_start);

				/* get packet details */
				type = (((buffer[header_index + 2]<<8)&0xff00) + (buffer[header_index + 3]&0xff));
				// The length is little-endian in header bytes 4 and 5; for example, bytes 0x10
				// 0x00 give len 16 and packet_len 6 + 16 + 2 = 24.
				len = (((buffer[header_index + 5]<<8)&0xff00) + (buffer[header_index + 4]&0xff));
				packet_len = UBXPacket.UBXHEADERLEN + len + UBXPacket.UBXCHKSUMLEN;
				if (len > 5000 || len < 0) {
					System.out.printf("UBX%d bad packet length type %04X len %d\n", stream, type, len);
					scan_start += 2;
					continue;
				}

				/* check there is enough length in the buffer to check checksum */
				if (header_index + packet_len > bufferLength) {
					/* break and read more data, still expect this packet to pass checksum */
					scan_start = header_index;
					break;
				}

				/* if checksum matches, move past the packet */
				if (1 == checksum(buffer, header_index, packet_len)) {

					scan_start = packet_len + header_index;
					packetsDecoded++;
					bytesDecoded += packet_len;
				}
				else {

					/* otherwise discard start of header and resume scaning */
					scan_start = header_index + 2;
					crcErrors++;
					bytesDiscarded+=2;
					System.out.printf("UBX%d bad checksum. type %04X len %d\n", stream, type, len);
				}
			}
		}

		/* copy streaming buffer to start */
		if (scan_start < bufferLength) {
			// Moves the unread tail down so new data is appended after it; when scan_start is 0,
			// the data is already in place.
			if (scan_start > 0) {
				for (int i = 0; i < bufferLength - scan_start; i++)
					buffer[i] = buffer[scan_start + i];
				bufferLength -= scan_start;
			}
		}
		else {
			/* clear buffer */
			bufferLength = 0;
		}
		return UBXPacket.DECODED_NONE;
	}
}
