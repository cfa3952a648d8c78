/*
 * Holds the boot mode from a one-byte packet, read unsigned for comparison with the four mode
 * constants; the no-argument constructor assumes APPLICATION.
 */
package com.nordania.anPackets;

public class ANPacket2 {
    public static final int BOOTLOADER = 0;
    public static final int APPLICATION = 1;
    public static final int PROGRAM_UPDATING = 2;
    public static final int APPLICATION_BOOTLOADER = 3;
    
    public static final int LENGTH = 1;
    
    public int bootMode;
    
	public ANPacket2() {
	    bootMode = APPLICATION;
	}
	
	public ANPacket2(ANPacket packet) {
		bootMode = packet.data[0] & 0xff;
	}
}
