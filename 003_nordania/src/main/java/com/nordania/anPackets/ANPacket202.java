/*
 * Parses and builds a 30-byte type-202 packet holding four network port entries of 7 bytes each: a
 * 4-byte IP address, a 2-byte port and a 1-byte mode. The entries start at offset 2. The target
 * device number given at construction is passed to ANPacket11's address converters for every
 * entry, and when building it also decides byte 0. toANPacket builds only when all four entries
 * exist and pass valid().
 */
package com.nordania.anPackets;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ANPacket202 {

    public static final String[] portModeStrings = {"None", "Reserved", "TCP Server", "TCP Client", "UDP"};
    
    public static final int MODE_NONE = 0;
    public static final int MODE_TCP_SERVER = 2;
    public static final int MODE_TCP_CLIENT = 3;
    public static final int MODE_UDP = 4;
    
    public static final int LENGTH = 30;

    /**
     * The inner Ports entries read this field, so entries must be created through an ANPacket202
     * instance.
     */
    private int targetDevice;

    public class Ports {
        public InetAddress ipAddress;
        public int tcpUdpPort;
        public int mode;

        /**
         * Reads the IP from offset..offset+3, the port from +4..+5 and the mode from +6. If the
         * address conversion throws, the stack trace is printed and ipAddress keeps its prior
         * value (null for a new entry), while parsing of the port and mode goes on.
         */
        void read_new(byte[] data, int offset) {
            {
                try {
                    ipAddress = ANPacket11.bytestoInetAddress(data, offset, targetDevice);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                offset += 4;
            }
            tcpUdpPort = TypeConversion.bytesToUInt16(data, offset);
            offset += 2;
            mode = data[offset] & 0xff;
        }

        void write_new(byte[] data, int offset) {
            ANPacket11.iNetAddresstoBytes(ipAddress, data, offset, targetDevice);
            offset += 4;
            TypeConversion.int16ToBytes(data, offset, tcpUdpPort);
            offset += 2;
            data[offset] = (byte) (mode & 0xff);
        }

        boolean valid() {
            // Accepts ports 1-65534; 0 and 65535 fail.
            if (tcpUdpPort <= 0 || tcpUdpPort >= 0xFFFF) {
                return false;
            } else {
                // Mode 1 ("Reserved") is rejected even though modeToString names it.
                switch (mode) {
                case MODE_NONE:
                case MODE_TCP_SERVER:
                case MODE_TCP_CLIENT:
                case MODE_UDP:
                    break;
                default:
                    return false;
                }
            }
            return true;
        }
    }

    public Ports dataPorts[];

    public ANPacket202(int targetDevice) {
        this.targetDevice = targetDevice;
    }

    public ANPacket202(ANPacket packet, int targetDevice) {
        this.targetDevice = targetDevice;

        // Packets of any other length leave dataPorts null, and toANPacket then returns null.
        switch (packet.length) {
        case LENGTH:
            dataPorts = new Ports[4];
            for (int i = 0; i < 4; i++) {
                dataPorts[i] = new Ports();
                // Entry i starts at 2 + 7i, which gives offsets 2, 9, 16 and 23; the last entry
                // ends at byte 29, filling the 30 bytes.
                dataPorts[i].read_new(packet.data, 2 + i * 7);
            }
            break;
        }
    }

    public ANPacket toANPacket() throws IndexOutOfBoundsException {
        if (dataPorts == null) {
            return null;
        }
        // A missing or invalid entry is signalled with IndexOutOfBoundsException.
        if ((dataPorts[0] == null) || (dataPorts[1] == null) || (dataPorts[2] == null) || (dataPorts[3] == null)) {
            throw new IndexOutOfBoundsException();
        }

        if (!(dataPorts[0].valid() && dataPorts[1].valid() && dataPorts[2].valid() && dataPorts[3].valid())) {
            throw new IndexOutOfBoundsException();
        }

        ANPacket packet = new ANPacket(LENGTH, 202);
    	// Only device 19 gets a header value in byte 0; for other devices the byte is left as the
    	// new packet has it.
    	if (targetDevice == 19) {
	        packet.data[0] = 15;
    	}

        for (int i = 0; i < 4; i++) {
            dataPorts[i].write_new(packet.data, 2 + i * 7);
        }

        return packet;
    }

    /**
     * Modes 0-4 index the string table; e.g. 5 gives "Unknown Mode".
     */
    public static String modeToString(int mode) {
        if (mode < portModeStrings.length) {
            return portModeStrings[mode];
        } else {
            return "Unknown Mode";
        }
    }
}
