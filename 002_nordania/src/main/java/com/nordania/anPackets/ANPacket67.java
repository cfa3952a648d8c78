package com.nordania.anPackets;

public class ANPacket67 {

	// OBDII CAN Protocols
	public final static int PROTOCOL_UNKNOWN = 0;
	public final static int PROTOCOL_ISO_9141_2 = 1;
	public final static int PROTOCOL_ISO_14230_4_FAST = 2;
	public final static int PROTOCOL_ISO_14230_4_SLOW = 3;
	public final static int PROTOCOL_ISO_15765_4_250K_11_bit = 4;
	public final static int PROTOCOL_ISO_15765_4_250K_29_bit  =5;
	public final static int PROTOCOL_ISO_15765_4_500K_11_bit = 6;
	public final static int PROTOCOL_ISO_15765_4_500K_29_bit = 7;
	public final static int PROTOCOL_SAE_J1850_PWM = 8;
	public final static int PROTOCOL_SAE_J1850_VPW = 9;
	public final static int PROTOCOL_SAE_J1939 = 10;
	public final static int PROTOCOL_GENERAL_MOTORS = 11;
	public final static int PROTOCOL_FORD = 12;
	public final static int PROTOCOL_EUROPEAN = 13;
	public final static int PROTOCOL_JAPANESE = 14;
	
	/// Delay sensor is operating with, in seconds
	public float delay;
	
	/// Measured vehicle speed in m/s
	public float speed;
	
	/// Distance travelled (odometer) in metres
	public float distanceTravelled;
	
	/// Indicates if reverse gear status is supported on this vehicle
	public Boolean reverseDetectionSupported;

	/// The vehicle's OBDII CAN protocol identifier.
	public int protocol;

	/**
	 * A default constructor, creating an unpopulated data structure.
	 */
	public ANPacket67() {
		// Protocol 0 equals PROTOCOL_UNKNOWN, so getProtocolDescription returns an empty string
		// until a packet is parsed.
		delay = 0.0f;
		speed = 0.0f;
		distanceTravelled = 0.0f;
		reverseDetectionSupported = false;
		protocol = 0;
	}

	/**
	 * Create a data structure populated from packet data.
	 * 
	 * @param packet the packet to be unwrapped
	 */
	public ANPacket67(ANPacket packet) {
		// Three 4-byte floats at offsets 0, 4 and 8 come before the flag byte at 12, so
		// packet.data needs 13 bytes.
		delay = TypeConversion.bytesToFloat(packet.data, 0);

		speed = TypeConversion.bytesToFloat(packet.data, 4);

		distanceTravelled = TypeConversion.bytesToFloat(packet.data, 8);

		// Bit 0 of byte 12 flags reverse-gear support. The same byte's upper nibble is the
		// protocol, masked with 0xFF before >>> so sign extension cannot turn it negative. For
		// example, byte 0xA1 gives 10, PROTOCOL_SAE_J1939.
		if ((packet.data[12] & 0x01) == 0x01)
			reverseDetectionSupported = true; // Supported
		else
			reverseDetectionSupported = false; // Not supported

		// The protocol identifier is held in the upper 4 bits.
		protocol = (packet.data[12] & 0xFF) >>> 4; // vehicle protocol
	}

	/**
	 * Returns a String representation of the OBDII communications protocol
	 * identified for the current vehicle
	 * 
	 * @return a String description of the OBDII CAN bus protocol detected
	 */
	public String getProtocolDescription() {
		// Protocol 0 and any value outside 1 to 14 fall to the default case. The method then
		// returns an empty string and never returns null.
		switch (protocol) {
		case PROTOCOL_ISO_9141_2:
			return "ISO 9141-2";
		case PROTOCOL_ISO_14230_4_FAST:
			return "ISO 14230-4 Fast";
		case PROTOCOL_ISO_14230_4_SLOW:
			return "ISO 14230-4 Slow";
		case PROTOCOL_ISO_15765_4_250K_11_bit:
			return "ISO 15765-4 250K 11-bit";
		case PROTOCOL_ISO_15765_4_250K_29_bit:
			return "ISO 15765-4 250K 29-bit";
		case PROTOCOL_ISO_15765_4_500K_11_bit:
			return "ISO 15765-4 500K 11-bit";
		case PROTOCOL_ISO_15765_4_500K_29_bit:
			return "ISO 15765-4 500K 29-bit";
		case PROTOCOL_SAE_J1850_PWM:
			return "SAE J1850 PWM";
		case PROTOCOL_SAE_J1850_VPW:
			return "SAE J1850 VPW";
		case PROTOCOL_SAE_J1939:
			return "SAE J1939";
		case PROTOCOL_GENERAL_MOTORS:
			return "General Motors";
		case PROTOCOL_FORD:
			return "Ford";
		case PROTOCOL_EUROPEAN:
			return "European";
		case PROTOCOL_JAPANESE:
			return "Japanese";
		default:
			return "";
		}
	}

}
