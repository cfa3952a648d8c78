/*
 * Runs a firmware update of one or two GNSS receivers over a pass-through channel, driven from an
 * SWT window. The window polls receiver information once a second; the first reply reporting a
 * nonzero receiver model enables the Update button. Pressing Update starts a worker thread that
 * opens both firmware files and steps a deadline-driven state machine, first for receiver 0 and
 * then for receiver 1. Bytes arriving in packet 10 are appended by update() to a shared stream
 * buffer under streamBufferMutex, and update() then wakes the worker. The worker holds the same
 * lock while stateMachine parses replies, consumes bytes and sends commands, loader text and
 * firmware chunks split into pass-through packets.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket10;
import com.nordania.anPackets.ANPacket69;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SkytraqFirmwareUpdate
{
	/**
	 * Firmware is read and sent in pieces of at most this many bytes, and each piece must be
	 * answered with "OK" before the next one is read.
	 */
	public static final int SKYTRAQ_FIRMWARE_UPDATE_BLOCK_SIZE = 8192;
	/**
	 * Frame bytes around a payload: two sync bytes, two length bytes, one checksum byte, then CR
	 * and LF. A 2-byte payload becomes a 9-byte frame.
	 */
	private static final int SKYTRAQ_PACKET_OVERHEAD = 7;


	// Window details
	private Shell shell = null;
	private Main main;
	private Label textStatus;
	private ProgressBar progressBar;
	private Button btnUpdate;
	/**
	 * The one-second polling runnable; the dispose listener cancels it by passing -1 to timerExec.
	 */
	private Runnable timer;
	private Text textFilePath1;
	private Text textFilePath2;
	private Button btnUpdateReceiver1;
	private Button btnUpdateReceiver2;
	/**
	 * Both flags are changed only through the checkboxes that exist when debugging, so in normal
	 * runs they stay true.
	 */
	private boolean updateReceiver1 = true;
	private boolean updateReceiver2 = true;


	// Firmware update variables
	private String firmwarePath1 = "";
	private String firmwarePath2 = "";
	/**
	 * Each stream is marked at its start in the worker, so the size and checksum pass can reset it
	 * and the chunk pass can re-read it from byte 0.
	 */
	private BufferedInputStream firmwareFileStream1 = null;
	private BufferedInputStream firmwareFileStream2 = null;
	private SkytraqUpdateThread skytraqUpdateThread = null;
	/**
	 * Latest decoded receiver-information reply. Update stays disabled until one arrives, so the
	 * Update handler can read its manufacturer id.
	 */
	private ANPacket69 anPacket69;


	// GNSS Receiver Update State Machine 
	private static final int SKYTRAQ_STREAMBUFFER_LENGTH = 1024;
	/**
	 * Received pass-through bytes; only the first streamBufferLength bytes are valid, and they
	 * always start at index 0.
	 */
	private byte[] streamBuffer;
	private int streamBufferLength;
	/**
	 * Shared by the thread that calls update(), which appends, and the worker, which parses and
	 * consumes.
	 */
	private ReentrantLock streamBufferMutex;	
	/**
	 * 0 while the run is healthy and -1 after a timeout or a file read error; the worker loop
	 * stops as soon as it is nonzero.
	 */
	private int error;
	/**
	 * 0 or 1. Selects pass-through channel 5 or 6, the firmware stream, and the half of the
	 * progress bar in use.
	 */
	private int receiver_id;
	/**
	 * Byte count of the current firmware file, found in SEND_BINSIZE_CMD and used as the divisor
	 * for progress.
	 */
	private int filesize;
	private int fwFileBytesRead;
	/**
	 * Written on the worker thread and read inside the UI runnable queued by
	 * updateProgressDisplay.
	 */
	float totalPercentage;	
	private int debug_loaderdata_packet_counter;
	/**
	 * Send states transmit once and move to their wait state. Wait states advance only when the
	 * expected reply is parsed, and a NACK or unexpected status sends the run back to
	 * REQ_BOOT_STATUS.
	 */
	enum UpdateState
	{
		REQ_BOOT_STATUS,
		WAIT_BOOT_STATUS_ACK,
		GET_BOOT_STATUS,

		SEND_IMAGE_DOWNLOAD_ROM_CMD,
		WAIT_IMAGE_DOWNLOAD_ROM_CMD_ACK,

		SEND_IMAGE_DOWNLOAD_EXTERNAL_CMD,
		WAIT_IMAGE_DOWNLOAD_EXTERNAL_CMD_ACK,

		SEND_LOADER_DATA,
		WAIT_LOADER_DATA_END,

		SEND_BINSIZE_CMD,
		WAIT_BINSIZE_OK,

		SEND_FIRMWARE_FILE_CHUNK,
		WAIT_FIRMWARE_FILE_CHUNK_OK,
		WAIT_FIRMWARE_FILE_END,

		FINISHED,
	}
	private UpdateState state = UpdateState.REQ_BOOT_STATUS;
	/**
	 * Absolute deadline in milliseconds for the current state; Long.MAX_VALUE means no deadline.
	 */
	private long state_timeout;	
	/**
	 * Used only to build debug output; each name matches its enum constant.
	 */
	private String stateToString(UpdateState state) 
	{
		String name;
		switch(state)
		{
		case REQ_BOOT_STATUS: name = "REQ_BOOT_STATUS"; break;
		case WAIT_BOOT_STATUS_ACK: name = "WAIT_BOOT_STATUS_ACK"; break;
		case GET_BOOT_STATUS: name = "GET_BOOT_STATUS"; break;

		case SEND_IMAGE_DOWNLOAD_ROM_CMD: name = "SEND_IMAGE_DOWNLOAD_ROM_CMD"; break;
		case WAIT_IMAGE_DOWNLOAD_ROM_CMD_ACK: name = "WAIT_IMAGE_DOWNLOAD_ROM_CMD_ACK"; break;

		case SEND_IMAGE_DOWNLOAD_EXTERNAL_CMD: name = "SEND_IMAGE_DOWNLOAD_EXTERNAL_CMD"; break;
		case WAIT_IMAGE_DOWNLOAD_EXTERNAL_CMD_ACK: name = "WAIT_IMAGE_DOWNLOAD_EXTERNAL_CMD_ACK"; break;

		case SEND_LOADER_DATA: name = "SEND_LOADER_DATA"; break;
		case WAIT_LOADER_DATA_END: name = "WAIT_LOADER_DATA_END"; break;

		case SEND_BINSIZE_CMD: name = "SEND_BINSIZE_CMD"; break;
		case WAIT_BINSIZE_OK: name = "WAIT_BINSIZE_OK"; break;

		case SEND_FIRMWARE_FILE_CHUNK: name = "SEND_FIRMWARE_FILE_CHUNK"; break;
		case WAIT_FIRMWARE_FILE_CHUNK_OK: name = "WAIT_FIRMWARE_FILE_CHUNK_OK"; break;
		case WAIT_FIRMWARE_FILE_END: name = "WAIT_FIRMWARE_FILE_END"; break;		

		case FINISHED: name = "FINISHED"; break;
		default: name = "Unknown"; break;
		}
		return name;
	}

	/**
	 * All or nothing: if the new bytes would push the buffer past 1024, none are copied and 0 is
	 * returned. For example, 1000 bytes held plus 30 arriving means the 30 are dropped.
	 */
	private int streamBufferAppend(byte[] data) 
	{
		// Incoming data is kept in a byte buffer.
		int bytes_added = 0;
		if(data != null) {
			try{
				streamBufferMutex.lock();
				if (streamBuffer != null) {
					if (streamBufferLength + data.length <= SKYTRAQ_STREAMBUFFER_LENGTH) {
						for(int i=0;i<data.length;i++) {
							streamBuffer[streamBufferLength+i] = data[i];
						}
						streamBufferLength += data.length;
						bytes_added = data.length;
					}
				}
				else {
					System.out.println("ERROR: streamBufferAppend() called on null streamBuffer");
				}
			}
			catch (final IllegalMonitorStateException e)
			{
				// Should never happen
			}
			finally
			{
				try
				{
					streamBufferMutex.unlock();
				}
				catch(final IllegalMonitorStateException e){} 
			}
		}
		else {
			System.out.println("ERROR: streamBufferAppend(null)");
		}
		return bytes_added;
	}
	/**
	 * The caller must already hold streamBufferMutex. Requests larger than the held count are
	 * clamped. With 12 bytes held, consuming 9 moves bytes 9 to 11 down to 0 to 2 and leaves a
	 * length of 3. Always returns 0.
	 */
	private int streamBufferConsume(int num_bytes_to_consume){
		// Received packet consumed. Slide unconsumed data to start of buffer.
		if(!streamBufferMutex.isHeldByCurrentThread()) {
			System.out.println("ERROR: streamBufferMutex unexpected E");
		}

		if (streamBuffer != null) {
			if (num_bytes_to_consume > streamBufferLength) {
				num_bytes_to_consume = streamBufferLength;
			}
			int remaining = streamBufferLength - num_bytes_to_consume;
			for (int j = 0; j < remaining; j++){
				streamBuffer[j] = streamBuffer[num_bytes_to_consume + j];
			}
			streamBufferLength = remaining;
		}
		else {
			System.out.println("ERROR: streamBufferConsume() called on null streamBuffer");
		}
		return 0;
	}	
	/**
	 * XOR of the payload bytes, which is the checksum byte carried in each frame.
	 */
	private static byte checksum(byte[] data, int offset, int length) 
	{
		byte cs = 0;
		for(int i=0;i<length;i++) {
			cs ^= data[offset+i];
		}
		return cs;
	}
	/**
	 * The length field is big-endian over two bytes. A 3-byte payload gives 0xA0 0xA1 0x00 0x03,
	 * the payload, its XOR, then 13 and 10.
	 */
	public static byte[] packetEncode(byte[] payload) 
	{
		byte[] packet = new byte[payload.length + SKYTRAQ_PACKET_OVERHEAD];
		packet[0] = (byte) 0xA0;
		packet[1] = (byte) 0xA1;
		packet[2] = (byte) (payload.length >> 8 & 0x00FF);
		packet[3] = (byte) (payload.length & 0x00FF);
		for(int i=0;i<payload.length;i++) {
			packet[4+i] = payload[i];
		}
		packet[4+payload.length] = (byte) checksum(payload, 0, payload.length); // CS
		packet[4+payload.length+1] = 13;
		packet[4+payload.length+2] = 10;
		return packet;
	}	
	/**
	 * Looks only at a frame starting at index 0 of the given array; bytes after that frame are
	 * ignored. Any mismatch or incomplete frame returns null, and the callers then drop one
	 * leading byte and try again.
	 */
	public static byte[] packetDecode(byte[] packet) 
	{
		if(packet == null) {
			System.out.println("ERROR: packetDecode() called on null buffer");
			return null;
		}
		if(packet.length <= SKYTRAQ_PACKET_OVERHEAD) {
			// A0 A1    LEN    PAYLOAD...      CS    0D 0A
			//  0  1   2  3    4 ...                  ...    
			//  2                            4+len-1  4+len   4+len+1     
			return null;
		}	
		if(packet[0] != (byte) 0xA0 || packet[1] != (byte)0xA1) {
			return null;
		}
		int payload_length = (packet[2] & 0xff) << 8;
		payload_length += packet[3] & 0xff;
		payload_length &= 0xffff;
		// A frame needs the payload plus 7 bytes; a 3-byte payload needs at least 10 bytes in the
		// array.
		if(payload_length + SKYTRAQ_PACKET_OVERHEAD > packet.length) {
			// buffer too small for complete packet
			return null;
		}
		if(packet[4+payload_length+1] != (byte)0x0D || packet[4+payload_length+2] != (byte)0x0A){
			// Bytes not received immediately after payload
			return null;
		}
		if(packet[4+payload_length] != checksum(packet,4,payload_length)) {
			// Bad Checksum		
			return null;
		}
		byte[] payload = new byte[payload_length];			
		for(int i=0;i<payload_length;i++) {
			payload[i] = packet[4+i];
		}
		return payload;
	}
	/**
	 * Compares only the first length bytes and returns false when either array is shorter than
	 * that. With streamBuffer the check is against its capacity, so callers must bound length by
	 * streamBufferLength themselves.
	 */
	private boolean arrayEquals(byte[] a, byte[] b, int length) {
		boolean equals = false;
		if(a.length >= length && b.length >= length) {
			equals = true;
			for(int i=0;i<length;i++) {
				equals = equals && (a[i] == b[i]);
			}
		}
		return equals;
	}
	/**
	 * Drops leading bytes one at a time until the token sits at index 0, then consumes it. For
	 * "OK" and a buffer holding "xyOK", x and y are dropped and then OK is removed, leaving it
	 * empty. The caller must hold the lock. When the token is absent, at most token.length - 1
	 * bytes remain.
	 */
	private boolean getStringPacket(byte[] token) {
		// If token found, it is consumed.
		boolean found = false;
		if(streamBufferLength >= token.length) {
			while(!found && streamBufferLength >= token.length) {				 
				found = arrayEquals(streamBuffer,token,token.length);
				if(!found){
					streamBufferConsume(1);
				}
				else {
					streamBufferConsume(token.length);
				}
			}
		}			
		return found;
	}
	/**
	 * First payload byte of a reply; the next two bytes echo the two command bytes being answered.
	 */
	private static final byte ACK         = (byte) 0x83;
	private static final byte NACK        = (byte) 0x84;

	/**
	 * Receiver 0 fills 0 to 50 percent and receiver 1 fills 50 to 100. In each half, stage 0
	 * (loader) covers 5 points and stage 1 (firmware) covers 45. Receiver 1 at stage 1 and 40
	 * percent gives 50 + 5 + 18 = 73.
	 */
	private void updateProgressDisplay(int receiver_id, int stage, float percentage)
	{
		if(receiver_id == 0)
		{
			totalPercentage = 0;
		}
		else
		{
			totalPercentage = 50;
		}

		if(stage == 0)
		{
			totalPercentage += 5f*percentage/100;
		}
		else
		{
			totalPercentage += 5f+45f*percentage/100;
		}

		// Called from the worker, so widgets are touched only through asyncExec, and only while
		// the window still exists.
		main.display.asyncExec(new Runnable()
		{
			public void run()
			{
				if (shell != null)
				{
					textStatus.setText(String.format("Firmware Update in Progress %.2f%%", totalPercentage));
					progressBar.setSelection((int) totalPercentage);
				}
			}
		});
	}
	/**
	 * Splits the bytes into pass-through packets of at most 254 bytes on channel 5 for receiver 0
	 * and 6 otherwise. An 8192-byte chunk goes out as 32 full packets plus one of 64 bytes.
	 * Callers pass either framed commands or raw text and firmware bytes. Always returns 0.
	 */
	private int encodeAndSend(int receiver_id, byte[] payload, int length) throws InterruptedException {

		ANPacket packet;
		for(int i=0; i<length; i+=254)
		{
			int bytes_to_send = Math.min(length - i, 254);
			ANPacket10 anPacket10 = new ANPacket10(receiver_id == 0 ? 5:6, Arrays.copyOfRange(payload, i, i + bytes_to_send));

			packet = anPacket10.toANPacket();
			main.transmitData(ANPacketDecoder.packetEncode(packet));

			// Pace transmission when connected over the network
			if (main.networkConnection != null)
			{
				// Integer milliseconds; a full 254-byte piece gives 40000*254/115200 = 88 ms. This
				// sleep happens while the worker holds streamBufferMutex.
				Thread.sleep(40000 * bytes_to_send / 115200);
			}
		}
		return 0;
	}
	private int encodeAndSend(int receiver_id, byte[] payload) throws InterruptedException {
		return encodeAndSend(receiver_id,payload,payload.length);
	}
	/**
	 * A timeout of 0 keeps the current deadline, Long.MAX_VALUE removes it, and any other value
	 * counts from now. Calling with 3000 at time 10000 sets the deadline to 13000.
	 */
	private void changeState (UpdateState newState, long timeout_ms) {
		// To prevent hung transfer, every stage must complete within state_timeout
		long now_ms = System.currentTimeMillis();
		long next_ms;
		if(timeout_ms == 0) {
			next_ms = state_timeout; 
		}
		else {
			if(timeout_ms < Long.MAX_VALUE){
				next_ms = now_ms + timeout_ms;
			}
			else {
				next_ms = Long.MAX_VALUE;
			}
		}
		if (Main.debugging) {
			System.out.println(now_ms+" State change: "+stateToString(state)+" -> "+stateToString(newState)+", Timeout +"+timeout_ms+"="+next_ms);
		}
		state = newState;
		state_timeout = next_ms;
	}
	/**
	 * Performs one step per call. The worker calls it about every 100 ms or sooner when update()
	 * notifies. It returns true only from FINISHED. The deadline is checked only on entry, so a
	 * long step such as sending the loader is never cut short.
	 */
	private boolean stateMachine() throws InterruptedException {		
		// Assumes streamBufferMutex has already been acquired
		// It can sleep for specified length of time
		boolean complete = false;
		if(!streamBufferMutex.isHeldByCurrentThread()){
			System.out.println("ERROR: streamBufferMutex unexpected A ");
		}
		if(System.currentTimeMillis() > state_timeout) {
			if (Main.debugging) {
				System.out.println(System.currentTimeMillis()+"ms Timed out during GNSS Firmware update.");
				System.out.println("state_timeout (ms) = " + state_timeout);
				System.out.println("receiver_id = " + receiver_id);
				System.out.println("state = " + state + " " + stateToString(state));				
			}
			// On timeout the same call continues into FINISHED and returns true with error -1; the
			// worker tests error first, so the run ends as failed.
			changeState(UpdateState.FINISHED, 0);
			error = -1;
		}

		switch(state) {
		case REQ_BOOT_STATUS: {
			error = 0;
			// Clearing the buffer discards bytes left from earlier states before a fresh
			// boot-status request.
			streamBufferLength = 0;
			byte[] payload = new byte[2];
			payload[0] = 0x64;	
			payload[1] = 0x01;
			byte[] skytraq_packet = packetEncode(payload);
			encodeAndSend(receiver_id,skytraq_packet);

			changeState(UpdateState.WAIT_BOOT_STATUS_ACK, 3000);
			// Counts requests for the current receiver; the worker resets it to 0 when moving on
			// to the next receiver.
			skytraqUpdateThread.boot_status_count++;
			break;
		}
		case WAIT_BOOT_STATUS_ACK: {
			// STEP 2: WAIT_BOOT_STATUS_ACK
			byte[] payload;
			// 10 bytes is the size of a frame with a 3-byte ACK or NACK payload.
			while(streamBufferLength >= 10) {		
				payload = packetDecode(streamBuffer);
				if(payload == null){
					// Packet malformed. Skip one byte in buffer. Try again. 
					streamBufferConsume(1);;
				}
				else {
					// Packet OK. Consume packet.
					streamBufferConsume(7 + payload.length);
					if(payload.length == 3 && payload[0] == ACK && payload[1] == 0x64 && payload[2] == 0x01) {
						changeState(UpdateState.GET_BOOT_STATUS, 2000);
						// Leaves the while loop only; any bytes still buffered are left for the
						// next state.
						break;
					}				
					if(payload.length == 3 && payload[0] == NACK && payload[1] == 0x64 && payload[2] == 0x01) {
						changeState(UpdateState.REQ_BOOT_STATUS, 0);
						break; // retry requesting BOOT STATUS
					} 
				}
			} // end loop
			// The request set a 3000 ms deadline, so this resends about 2.7 s after it went out.
			// After five requests no more resends happen and the deadline ends the run with an
			// error.
			if(state == UpdateState.WAIT_BOOT_STATUS_ACK && skytraqUpdateThread.boot_status_count < 5 && (System.currentTimeMillis() > state_timeout - 300)) {
				// Retry after 2.7s.
				changeState(UpdateState.REQ_BOOT_STATUS, 2000);
			}

			break;					
		}
		case GET_BOOT_STATUS: {
			// STEP 3: GET_BOOT_STATUS
			while(streamBufferLength >= 11) {              
				byte[] payload = packetDecode(streamBuffer);
				if(payload == null) {
					// Packet malformed. Skip one byte in buffer. Try again.
					streamBufferConsume(1);
				}
				else {
					streamBufferConsume(7+payload.length);
					if(payload.length == 4 && payload[0] == 0x64 && payload[1] == (byte) 0x80) {                            
						// The third payload byte selects the path: 0x00 leads to the external
						// download command, 0x01 to the ROM command, and any other value restarts
						// from REQ_BOOT_STATUS.
						if(payload[2] == 0x00) {
							// external load required
							changeState(UpdateState.SEND_IMAGE_DOWNLOAD_EXTERNAL_CMD, 0);
							break;
						}
						else if(payload[2] == 0x01) {
							// Self load allowed
							changeState(UpdateState.SEND_IMAGE_DOWNLOAD_ROM_CMD, 0);
							break;
						}
						else {
							changeState(UpdateState.REQ_BOOT_STATUS, 0);
							break;
						}
					}
				} 
			} // end loop
			break;
		}
		case SEND_IMAGE_DOWNLOAD_ROM_CMD: {
			// STEP 4: SEND_IMAGE_DOWNLOAD_ROM_CMD
			byte[] payload = { 100, 27, 5, 0, 0, 0, 0};
			byte[] skytraq_packet = packetEncode(payload);
			encodeAndSend(receiver_id,skytraq_packet);
			changeState(UpdateState.WAIT_IMAGE_DOWNLOAD_ROM_CMD_ACK, 3000);

			break;
		}
		case WAIT_IMAGE_DOWNLOAD_ROM_CMD_ACK:
		{
			// STEP 5: WAIT_IMAGE_DOWNLOAD_ROM_CMD_ACK
			byte[] payload;
			while(streamBufferLength >= 10) {		
				payload = packetDecode(streamBuffer);
				if(payload == null) {
					// Packet malformed. Skip one byte in buffer. Try again.
					streamBufferConsume(1);;
				}
				else {
					streamBufferConsume(7+payload.length);
					if(payload.length == 3 && payload[0] == ACK && payload[1] == 0x64  && payload[2] == 0x1B) {
						// This path also goes on to send the loader data.
						changeState(UpdateState.SEND_LOADER_DATA, 2000);
						break;
					}
					else if(payload.length == 3 && payload[0] == NACK && payload[1] == 0x64  && payload[2] == 0x1B) {
						changeState(UpdateState.REQ_BOOT_STATUS, 0);
						break;
					}
				}
			} // end loop
			break;
		}
		case SEND_IMAGE_DOWNLOAD_EXTERNAL_CMD: {
			// STEP 6: SEND_IMAGE_DOWNLOAD_EXTERNAL_CMD
			byte[] payload0 = { 100, 79, 5, 0, 0, 0, 0};
			byte[] payload1 = { 100, 79, 7, 0, 0, 0, 0};
			byte[] payload = payload0;
			if(receiver_id == 0) {
				payload = payload0;
			}
			else {
				payload = payload1;					
			}
			byte[] skytraq_packet = packetEncode(payload);
			encodeAndSend(receiver_id,skytraq_packet);
			changeState(UpdateState.WAIT_IMAGE_DOWNLOAD_EXTERNAL_CMD_ACK, 3000);
			break;
		}
		case WAIT_IMAGE_DOWNLOAD_EXTERNAL_CMD_ACK:
		{
			// STEP 7: WAIT_IMAGE_DOWNLOAD_EXTERNAL_CMD_ACK
			byte[] payload;
			while(streamBufferLength >= 10) {		
				payload = packetDecode(streamBuffer);
				if(payload == null) {
					// Packet malformed. Skip one byte in buffer. Try again.
					streamBufferConsume(1);;
				}
				else {
					streamBufferConsume(7+payload.length);
					if(payload.length == 3 && payload[0] == ACK && payload[1] == 0x64 && payload[2] == 0x4F) {
						// The counter restarts here so the debug output numbers loader lines from
						// 1 for each receiver.
						changeState(UpdateState.SEND_LOADER_DATA, 20000);
						debug_loaderdata_packet_counter = 0;
						break;
					}
					else if(payload.length == 3 && payload[0] == NACK && payload[1] == 0x64 && payload[2] == 0x4F) {
						changeState(UpdateState.REQ_BOOT_STATUS, 0);
						break;
					}
				}
			} // end loop
			break;
		}
		case SEND_LOADER_DATA: {
			if(Main.debugging) {
				System.out.println(System.currentTimeMillis() + "ms Sending external loader data");
			}

			// STEP 8: SEND_LOADER_DATA
			for(int i=0;i<SkytraqLoaderData.loaderData.length;i++) {

				// The last two bytes of each stored line are overwritten with LF and NUL, so every
				// line must end with two spare characters.
				byte[] skytraq_packet = SkytraqLoaderData.loaderData[i].getBytes();
				// Terminate each line with LF followed by NULL
				skytraq_packet[skytraq_packet.length-2] = 10;
				skytraq_packet[skytraq_packet.length-1] = 0;
				debug_loaderdata_packet_counter += 1;
				Thread.sleep(10);
				// Loader lines are sent as raw text through pass-through packets, not wrapped by
				// packetEncode.
				encodeAndSend(receiver_id,skytraq_packet);
				System.out.format(System.currentTimeMillis()+"ms "+debug_loaderdata_packet_counter+" SendLoaderData %.1f%%\n",100f*i/SkytraqLoaderData.loaderData.length);
				// The loop index starts at 0, so the last line reports slightly under 100 percent
				// of stage 0.
				updateProgressDisplay(receiver_id, 0, 100f*i/SkytraqLoaderData.loaderData.length);

			}
			System.out.println();

			changeState(UpdateState.WAIT_LOADER_DATA_END, 3000);
			break;
		}
		case WAIT_LOADER_DATA_END:
		{
			// STEP 9: WAIT_LOADER_DATA_END
			boolean token_found = false;
			// The receiver answers with plain text, so the reply is found by scanning for the
			// bytes "END".
			while (streamBufferLength >= 3 && !token_found) {
				token_found = getStringPacket("END".getBytes());
				if (token_found) {
					changeState(UpdateState.SEND_BINSIZE_CMD, 30000);
				}
			}
			break;
		}
		case SEND_BINSIZE_CMD: {
			// STEP A: SEND_BINSIZE_CMD
			int fwCheck = 0;
			// First pass over the file: counts bytes and keeps an 8-bit running sum. reset()
			// returns to the mark set in the worker. Reading more than the 2 MiB mark limit can
			// make reset throw IOException, which is reported as an error.
			filesize = 0;
			
			BufferedInputStream fwStream;
			if(receiver_id == 0) {
				fwStream = firmwareFileStream1;
			} else{
				fwStream = firmwareFileStream2;			
			}

			try {
				fwStream.reset();
				int data;
				while ((data = fwStream.read()) >= 0){
					fwCheck += data;
					fwCheck = fwCheck & 0xff;
					filesize += 1;
				}
				fwStream.reset();
				fwFileBytesRead = 0;
			} catch (final IOException e) {
				main.display.asyncExec(new Runnable()
				{
					public void run()
					{
						textStatus.setText("Error Reading Firmware File");
					}
				});
				error = -1;
				return true;
			}

			// A 1000-byte file with an 8-bit sum of 200 gives "BINSIZE = 1000 Checksum = 200 1200
			// " followed by a NUL, sent as raw text.
			int checkCode = filesize + fwCheck;
			String binsizeCmd = "BINSIZE = "+filesize+" Checksum = "+fwCheck+" "+checkCode+" ";
			binsizeCmd += '\0';
			System.out.println(binsizeCmd);
			
			byte[] skytraq_packet = binsizeCmd.getBytes();
			encodeAndSend(receiver_id,skytraq_packet);
			changeState(UpdateState.WAIT_BINSIZE_OK, 10000);

			break;
		}			
		case WAIT_BINSIZE_OK: {
			// STEP B: WAIT_BINSIZE_OK 
			boolean token_found = false;
			while (streamBufferLength >= 3 && !token_found) {
				token_found = getStringPacket("OK".getBytes());
				if (token_found) {
					// The firmware chunks follow straight on; the next call reads and sends the
					// first chunk.
					changeState(UpdateState.SEND_FIRMWARE_FILE_CHUNK, 3000);
					break;
				}
			}
			break;
		}
		case SEND_FIRMWARE_FILE_CHUNK: {
			// STEP C: SEND_FIRMWARE_FILE_CHUNK
			BufferedInputStream fwStream;
			if(receiver_id == 0) {
				fwStream = firmwareFileStream1;
			} else{
				fwStream = firmwareFileStream2;			
			}
			// Reads byte by byte until 8192 bytes or end of file. A 20000-byte file yields 8192,
			// 8192 and 3616 bytes, then 0, which moves to waiting for END.
			byte[] chunk = new byte[SKYTRAQ_FIRMWARE_UPDATE_BLOCK_SIZE];
			int chunk_bytes_read = 0;
			try {

				for(chunk_bytes_read=0;chunk_bytes_read<SKYTRAQ_FIRMWARE_UPDATE_BLOCK_SIZE;chunk_bytes_read++) {
					int data = fwStream.read();
					if(data < 0) {
						break;
					}
					else {
						chunk[chunk_bytes_read] = (byte) data;
					}
				}

			} catch (final IOException e) {
				main.display.asyncExec(new Runnable()
				{
					public void run()
					{
						if (shell != null) 
						{
							textStatus.setText("Error Reading Firmware File");
						}
					}
				});
				error = -1;
				return true;
			}
			if(chunk_bytes_read > 0) {
				fwFileBytesRead += chunk_bytes_read;
				encodeAndSend(receiver_id,chunk,chunk_bytes_read);
				// Each chunk waits up to 3 s for its "OK".
				changeState(UpdateState.WAIT_FIRMWARE_FILE_CHUNK_OK, 3000);
			}
			else {
				changeState(UpdateState.WAIT_FIRMWARE_FILE_END, 5000);
			}
			System.out.format("SendFirmwareFileChunk %.1f%%\n",100f*fwFileBytesRead/filesize);
			updateProgressDisplay(receiver_id, 1, 100f*fwFileBytesRead/filesize);
			break;
		}
		case WAIT_FIRMWARE_FILE_CHUNK_OK: {
			// STEP D: WAIT_FIRMWARE_FILE_CHUNK_OK
			boolean token_found = false;
			// Here 2 bytes are enough because the token "OK" is two bytes long.
			while (streamBufferLength >= 2 && !token_found) {
				token_found = getStringPacket("OK".getBytes());
				if(token_found) {
					// A timeout of 0 carries the chunk deadline over; the next call sends the next
					// chunk right away.
					changeState(UpdateState.SEND_FIRMWARE_FILE_CHUNK, 0);
				}					
			}
			break;
		}
		case WAIT_FIRMWARE_FILE_END: {					
			// STEP E: WAIT_FIRMWARE_FILE_END
			boolean token_found = false;
			while (streamBufferLength >= 3 && !token_found) {
				token_found = getStringPacket("END".getBytes());
				if (token_found) {
					// Completion is reported on the following call, when the FINISHED case runs.
					changeState(UpdateState.FINISHED, 0);
					break;
				}
			}
			break;
		}
		case FINISHED: {
			// STEP F: COMPLETED
			complete = true;
			// Clears the deadline so the timeout check cannot fire while the worker decides what
			// comes next.
			state_timeout = Long.MAX_VALUE;
			break;
		}
		default: {
			System.out.println("ERROR: Unknown Skytraq update state "+state+". Resetting.");
		}
		}
		return complete;
	}


	// Constructor
	public SkytraqFirmwareUpdate(Main main)
	{
		// The buffer and lock are created once and reused for every update run of this object.
		this.main = main;

		streamBufferMutex = new ReentrantLock();
		streamBuffer = new byte[SKYTRAQ_STREAMBUFFER_LENGTH];

	}


	// Open window
	public void open()
	{
		// Builds the window on the UI thread the first time, and afterwards only reopens the
		// existing shell.
		main.display.asyncExec(() ->
		{
			if (shell == null)
			{		
				createContents();
				shell.pack();
				shell.open();
				shell.layout();
			}
			else
			{
				shell.open();
			}
		});
	}


	// Close window
	protected boolean close()
	{
		// Returns true when a close was queued; the close itself runs later on the UI thread.
		if (shell != null && !shell.isDisposed())
		{
			main.display.asyncExec(() -> shell.close());
			return true;
		}

		return false;
	}


	// Handle incoming packet
	protected void update(ANPacket packet)
	{
		// Pass-through bytes are kept only while a worker exists. notify() needs the worker's
		// monitor, which its synchronized run() releases inside wait().
		if (packet.id == 10 && skytraqUpdateThread != null)
		{
			ANPacket10 anPacket10 = new ANPacket10(packet);
			if (anPacket10.passThroughData != null && anPacket10.passThroughData.length > 0) 
			{
				streamBufferAppend(anPacket10.passThroughData);

				synchronized(skytraqUpdateThread) { 
					skytraqUpdateThread.notify();
				}
			}
			else 
			{
				System.out.println(System.currentTimeMillis()+"ms WARNING: Received passthrough packet passThroughData.len=0");
			}
		}
		else if (packet.id == 69)
		{
			anPacket69 = new ANPacket69(packet);
			// Enables Update only while the status still reads "Checking Receiver Type", so later
			// replies do not overwrite progress or error messages.
			if(anPacket69.gnssReceiverModel > 0)
			{
				main.display.asyncExec(new Runnable()
				{
					public void run()
					{
						if (shell != null 
								&& textStatus.getText().equals("Checking Receiver Type")) 
						{
							textStatus.setText("Ready");
							btnUpdate.setEnabled(true);								
						}
					}
				});
			}
		}
	}


	// Create SWT contents
	protected void createContents()
	{
		// Runs on the UI thread from open(). It ends by starting the one-second polling of
		// receiver information.
		shell = new Shell(main.shell);
		shell.setSize(499, 300);
		shell.setText("GNSS Firmware Update");
		shell.setImage(new Image(main.display, Main.class.getResourceAsStream("/images/an_icon.png")));

		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);

		// Stopping the poll and interrupting the worker ends its wait or sleep with
		// InterruptedException, so its finally block releases the lock and closes the files.
		shell.addDisposeListener(event ->	
		{
			main.display.timerExec(-1, timer);

			if (skytraqUpdateThread != null)
			{
				skytraqUpdateThread.interrupt();
			}

			shell.dispose();
			shell = null;
		}); 


		textStatus = new Label(shell, SWT.NONE);
		textStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));		
		textStatus.setText("Checking Receiver Type");


		Label lblFile1 = new Label(shell, SWT.NONE);
		lblFile1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,false, false, 2, 1));
		lblFile1.setText("Primary Receiver Firmware File:");

		textFilePath1 = new Text(shell, SWT.BORDER);
		GridData gd_textFilePath1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textFilePath1.widthHint = 300;
		textFilePath1.setLayoutData(gd_textFilePath1);
		textFilePath1.setText(firmwarePath1);


		Button btnSelectFile1 = new Button(shell, SWT.NONE);
		btnSelectFile1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		btnSelectFile1.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterExtensions(new String[] {"*.bin"});
				dialog.setFileName(textFilePath1.getText());
				dialog.setText("Choose Skytraq Primary firmware file");
				String path = dialog.open();

				if (path != null)
				{
					// The stored path is cleared before the checks, so a rejected choice leaves it
					// empty even though the text box shows the chosen file.
					firmwarePath1 = "";
					textFilePath1.setText(path);

					if (firmwarePath2 == null || !firmwarePath2.equals(path)) 
					{
						if (!path.contains("_PRIMARY.bin")) 
						{
							textStatus.setText("Primary file doesn't look right.");
						}
						else 
						{
							firmwarePath1 = path;
							textStatus.setText("Ready");
						}
					}
					else 
					{
						textStatus.setText("Firmware files must be different");
					}
				}
			}
		});
		btnSelectFile1.setText(main.messages.getString("select_file"));

		Label lblFile2 = new Label(shell, SWT.NONE);
		lblFile2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,false, false, 2, 1));
		lblFile2.setText("Secondary Receiver Firmware File:");

		textFilePath2 = new Text(shell, SWT.BORDER);
		GridData gd_textFilePath2 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textFilePath2.widthHint = 300;
		textFilePath2.setLayoutData(gd_textFilePath2);
		textFilePath2.setText(firmwarePath2);


		Button btnSelectFile2 = new Button(shell, SWT.NONE);
		btnSelectFile2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		btnSelectFile2.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				FileDialog dialog = new FileDialog(shell, SWT.OPEN);
				dialog.setFilterExtensions(new String[] {"*.bin"});
				dialog.setFileName(textFilePath2.getText());
				dialog.setText("Choose Skytraq Rover firmware file");
				String path = dialog.open();

				if (path != null)
				{
					firmwarePath2 = "";
					textFilePath2.setText(path);

					if (firmwarePath1 == null || !firmwarePath1.equals(path))
					{
						if (!path.contains("_SECONDARY.bin")) 
						{
							textStatus.setText("Secondary file doesn't look right.");
						}
						else 
						{
							firmwarePath2 = path;
							textStatus.setText("Ready");
						}
					}
					else 
					{
						textStatus.setText("Firmware files must be different");
					}
				}
			}
		});
		btnSelectFile2.setText(main.messages.getString("select_file"));

		progressBar = new ProgressBar(shell, SWT.NONE);
		GridData gd_progressBar = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_progressBar.minimumHeight = 20;
		gd_progressBar.widthHint = 350;
		progressBar.setLayoutData(gd_progressBar);

		btnUpdate = new Button(shell, SWT.NONE);
		btnUpdate.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The button text doubles as the mode: "Update" starts a run and any other text
				// cancels it.
				if (btnUpdate.getText().compareTo("Update") == 0) 
				{
					// A run starts only for manufacturer id 3 with receiver model 2, and only
					// after the same checks the file choosers apply have passed again.
					switch(anPacket69.gnssManufacturerID) {
					case 3:
						// SkyTraq
						if (anPacket69.gnssReceiverModel ==  2)
						{
							if (firmwarePath1.length() == 0 || firmwarePath2.length() == 0)
							{
								textStatus.setText("Must choose two firmware files.");
							}
							else if (firmwarePath1.equals(firmwarePath2))
							{
								textStatus.setText("Firmware files must be different.");
							}
							else if (!firmwarePath1.contains("_PRIMARY.bin"))
							{
								textStatus.setText("Primary file doesn't look right.");
							}
							else if (!firmwarePath2.contains("_SECONDARY.bin"))
							{
								textStatus.setText("Secondary file doesn't look right.");
							}
							else 
							{
								textStatus.setText("Firmware Update in Progress 0.00%");

								// A new worker is created for every run; it reads the stored paths
								// when it starts.
								skytraqUpdateThread = new SkytraqUpdateThread();
								skytraqUpdateThread.start();

								btnUpdate.setText("Cancel");
							}
						}
						break;
					default:
						textStatus.setText("Wrong receiver type.");
					}
				}
				else
				{
					// Cancelling only interrupts the worker; its finally block does the cleanup.
					if (skytraqUpdateThread != null)
					{
						skytraqUpdateThread.interrupt();
					}

					textStatus.setText("Cancelled By User"); 
					btnUpdate.setText("Update");
				}
			}
		});
		btnUpdate.setText("Update");
		btnUpdate.setEnabled(false);


		// Select receiver to update
		if (Main.debugging)
		{
			// These checkboxes exist only when debugging; they decide which receivers the worker
			// updates.
			btnUpdateReceiver1 = new Button(shell, SWT.CHECK);
			btnUpdateReceiver1.setText("Update Receiver 1");
			btnUpdateReceiver1.setSelection(true);
			updateReceiver1 = btnUpdateReceiver1.getSelection();
			btnUpdateReceiver1.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent event)
				{
					updateReceiver1 = btnUpdateReceiver1.getSelection();
				}
			});

			btnUpdateReceiver2 = new Button(shell, SWT.CHECK);
			btnUpdateReceiver2.setText("Update Receiver 2");
			btnUpdateReceiver2.setSelection(true);
			updateReceiver2 = btnUpdateReceiver2.getSelection();
			btnUpdateReceiver2.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent event)
				{
					updateReceiver2 = btnUpdateReceiver2.getSelection();
				}
			});
		}


		// Sends a one-byte request naming packet 69 and reschedules itself every 1000 ms; the call
		// below sends the first request at once.
		timer = new Runnable() 
		{
			public void run()
			{
				// Transmit Packet69
				ANPacket packet = new ANPacket(1, 1);
				packet.data[0] = 69;

				main.transmitData(ANPacketDecoder.packetEncode(packet));

				main.display.timerExec(1000, this);
			}
		};
		timer.run();
	}


	/**
	 * An inner class, so it shares the stream buffer, state, deadline and file streams of its
	 * enclosing object.
	 */
	public class SkytraqUpdateThread extends Thread
	{		
		private Timer heartbeat;
		/**
		 * Read and incremented by stateMachine to limit boot-status resends.
		 */
		private int boot_status_count;

		/**
		 * Synchronized so wait() in the loop and notify() in update() use this thread's monitor.
		 */
		@Override
		public synchronized void run() {
			// 1. Try to load external GNSS firmware file. 
			File firmwareFile1 = new File(firmwarePath1);
			File firmwareFile2 = new File(firmwarePath2);
			System.out.println("Primary GNSS Receiver firmware file:   "+firmwareFile1.getName());
			System.out.println("Secondary GNSS Receiver firmware file: "+firmwareFile2.getName());

			boot_status_count = 0;
			try 
			{										
				// Open the GNSS firmware files (as 2M buffered streams)
				firmwareFileStream1 = new BufferedInputStream(new FileInputStream(firmwareFile1),2*1024*1024);
				// The mark is what lets the size pass and the chunk pass both start from byte 0.
				firmwareFileStream1.mark(2 * 1024 * 1024);

				// Open the GNSS firmware files (as 2M buffered streams)
				firmwareFileStream2 = new BufferedInputStream(new FileInputStream(firmwareFile2),2*1024*1024);
				firmwareFileStream2.mark(2 * 1024 * 1024);

				// 2. Identify first Receiver to update
				// If debugging, start with the selected receiver
				// If not debugging, start with the first receiver
				if(Main.debugging) {
					if(updateReceiver1) {
						receiver_id = 0;
					}
					else if(updateReceiver2) {
						receiver_id = 1;
					}
				}
				else {
					receiver_id = 0;
				}

				// The first step has no deadline; REQ_BOOT_STATUS sets its own 3000 ms deadline
				// once it sends.
				changeState(UpdateState.REQ_BOOT_STATUS, Long.MAX_VALUE);	

				heartbeat = new Timer();
				// Every 500 ms sends an empty pass-through packet on the current receiver's
				// channel. It reads receiver_id at send time, so it follows the switch to receiver
				// 1.
				class HeartbeatTask extends TimerTask {
					public void run() {
						ANPacket10 anPacket10 = new ANPacket10(receiver_id == 0 ? 5:6, new byte[0]);
						ANPacket packet = anPacket10.toANPacket();
						main.transmitData(ANPacketDecoder.packetEncode(packet));
						if (Main.debugging) {
							System.out.println(System.currentTimeMillis()+"ms  heartbeat "+receiver_id);
						}
					}
				};
				heartbeat.schedule(new HeartbeatTask(),0L,500L);


				// 3. State machine loop until completed
				boolean complete = false;
				while(true) {						
					// Returns after 100 ms or when update() notifies, and each return runs one
					// step.
					wait(100);
					// The lock is held across the whole step, so update() blocks until the step
					// ends, including its sleeps and sends.
					streamBufferMutex.lock();
					complete = stateMachine();							
					streamBufferMutex.unlock();
					// Checked before complete because a timeout sets both.
					if (error != 0) {
						System.out.println(System.currentTimeMillis()+"ms  completed "+receiver_id+" with error.");
						break;
					}
					else if(complete) {
						if (Main.debugging) {
							System.out.println(System.currentTimeMillis()+"ms  completed "+receiver_id);
						}
						// 4. Check if done all required updates. If so, stop. Else change to stage 2 and repeat. 
						boot_status_count = 0;								
						// After receiver 0, receiver 1 always follows unless debugging with its
						// box unchecked; finishing receiver 1 ends the run.
						if (receiver_id == 0){
							if(Main.debugging && !updateReceiver2) {
								if (Main.debugging) {
									System.out.println(System.currentTimeMillis()+"ms Done all GNSS update jobs (a).");
								}
								break;
							}

							if(Main.debugging) {
								System.out.println(System.currentTimeMillis()+"ms Starting receiver 1");
							}
							receiver_id = 1;								
							changeState(UpdateState.REQ_BOOT_STATUS, Long.MAX_VALUE);	
						}
						else {
							if (Main.debugging) {
								System.out.println(System.currentTimeMillis()+"ms Done all GNSS update jobs (b).");
							}
							break;
						}
					}
				} // end loop

				// Reports the result on the UI thread and resets the button to "Update".
				if (error == 0) 
				{
					main.display.asyncExec(new Runnable()
					{
						public void run() 
						{
							textStatus.setText("GNSS Firmware Update Complete");
							progressBar.setSelection(100);
							btnUpdate.setText("Update");
						}
					});
				}
				else 
				{
					main.display.asyncExec(new Runnable()
					{
						public void run() 
						{
							// Shows the percentage reached before the bar is cleared.
							textStatus.setText("GNSS Firmware Update Failed ("+progressBar.getSelection()+"%)");
							progressBar.setSelection(0);
							btnUpdate.setText("Update");
						}
					});
				}

			} 
			catch (final IOException e) 
			{
				main.display.asyncExec(new Runnable() 
				{
					public void run()
					{
						textStatus.setText("Error Reading Firmware File");					
						btnUpdate.setText("Update");
					}
				});	
			} 
			catch (final InterruptedException e)
			{
				// Ignore 
			} 
			finally
			{
				try
				{
					// Releases the lock if an interrupt arrived inside stateMachine; if the lock
					// is not held, the exception is absorbed.
					streamBufferMutex.unlock();
				}
				catch(final IllegalMonitorStateException e){}

				try
				{
					// Stops the heartbeat and closes both files on every exit path, including
					// cancel and errors.
					if(heartbeat != null) {
						heartbeat.cancel();
					}
					if(firmwareFileStream1 != null)
					{
						firmwareFileStream1.close();
					}
					if(firmwareFileStream2 != null)
					{
						firmwareFileStream2.close();
					}
				} 
				catch (final IOException e) 
				{
					e.printStackTrace();
				}
			}
		}	
	}
}
