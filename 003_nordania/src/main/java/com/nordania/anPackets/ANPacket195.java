/*
 * Reads and builds packet 195 payloads, which hold NMEA output rate settings, in three layouts
 * chosen by payload length. The 33 byte layout packs one rate code for each of two ports into a
 * byte, the 183 byte layout holds seven 26 byte Rates blocks, and any other length is a list of
 * (port, packet, rate) triples. The constructor fills gpio1 and gpio3 (plus logging and data_ports
 * for 183 bytes) or the triple arrays, and toANPacket turns the Rates objects back into a 183 or
 * 33 byte packet. The static and instance helpers turn the stored codes into labels, and
 * getTextOutput prints the triple list.
 */
package com.nordania.anPackets;

/**
 * Get/Set NMEA Output Settings Packet
 */
public class ANPacket195 {

    /// Valid NMEA fix behaviours
    public static final int NMEA_FIX_BEHAVIOUR_NORMAL = 0;
    public static final int NMEA_FIX_BEHAVIOUR_ALWAYS_3D = 1;
    /**
     * The upper bound that Rates.valid accepts for nmeaFixBehaviour; nmeaFixBehaviourString has a
     * label only for 0 and 1 and gives Unknown for 2.
     */
    public static final int NMEA_FIX_BEHAVIOUR_MAXIMUM = 2;

    /// Valid update rates
    public static final String[] outputRateStrings = {"Disabled", "0.1 Hz", "0.2 Hz", "0.5 Hz", "1 Hz", "2 Hz", "5 Hz", "10 Hz", "25 Hz", "50 Hz", "8 Hz"};

    /**
     * Rate codes are indexes into outputRateStrings, so code 10 is 8 Hz even though it sits after
     * 50 Hz; RATE_MAXIMUM (10) is the upper bound valid() checks for every rate field.
     */
    public static final int RATE_DISABLED = 0;
    public static final int RATE_0o1Hz = 1;
    public static final int RATE_0o2Hz = 2;
    public static final int RATE_0o5Hz = 3;
    public static final int RATE_1Hz = 4;
    public static final int RATE_2Hz = 5;
    public static final int RATE_5Hz = 6;
    public static final int RATE_10Hz = 7;
    public static final int RATE_25Hz = 8;
    public static final int RATE_50Hz = 9;
    public static final int RATE_8Hz = 10;
    public static final int RATE_MAXIMUM = RATE_8Hz;

    /// Valid input modes
    public static final int INPUT_MODE_INACTIVE = 0;
    /**
     * These codes are stored in Rates.inputMode and outputMode and named by portModeToString;
     * input and output codes differ apart from inactive (0) and passthrough (38).
     */
    public static final int INPUT_MODE_NMEA0183 = 6;
    public static final int INPUT_MODE_ANPP = 11;
    public static final int INPUT_MODE_GNSS_RECEIVER_PASSTHROUGH = 38;

    /// Valid output modes
    public static final int OUTPUT_MODE_INACTIVE = 0;
    public static final int OUTPUT_MODE_NMEA0183 = 7;
    public static final int OUTPUT_MODE_ANPP = 12;
    public static final int OUTPUT_MODE_GNSS_RECEIVER_PASSTHROUGH = 38;
    public static final int OUTPUT_MODE_TSS1 = 39;
    public static final int OUTPUT_MODE_SIMRAD1000 = 40;
    public static final int OUTPUT_MODE_SIMRAD3000 = 41;

    /**
     * 33 bytes is the permanent byte, the fix byte, 15 pairs of a rate byte and a zero byte, and a
     * final zero byte; 183 bytes is the permanent byte plus seven 26 byte Rates blocks (1 + 7 *
     * 26).
     */
    public static final int LENGTH_V1 = 33;
    public static final int LENGTH_V2 = 183;
    /**
     * Read as true for any nonzero byte 0 and written back as 1 or 0; toANPacket unboxes it, so it
     * must be set before that call.
     */
    public Boolean permanent;
    /**
     * gpio1 and gpio3 are filled by both Rates layouts, while logging and data_ports (four
     * entries) are filled only by the 183 byte layout and decide which layout toANPacket writes.
     */
    public Rates gpio1, gpio3, logging, data_ports[];

    // The 002 device's layout (any other length): fix behaviour and clear flag bytes, then 3-byte
    // entries holding port, packet ID and rate code.
    public int NMEAFixBehavior;
    public Boolean clearExisting;
    public int [] portID;
    public int [] packetID;
    public int [] packetRate;
    /**
     * Number of triples read into portID, packetID and packetRate; it stays 0 for the two Rates
     * layouts, which keeps getTextOutput empty for them.
     */
    public int settings;

    public ANPacket195() {

    }

    /**
     * Chooses the layout from p.length alone and reads p.data without checking it against that
     * length. In the list layout byte 0 feeds both permanent and NMEAFixBehavior.
     */
    public ANPacket195(ANPacket p) {
        int i;
        permanent = p.data[0] != 0;
        if (p.length == LENGTH_V1) {
            // Version 1 layout: gpio1 rate in the low nibble, gpio3 rate in the high nibble
            gpio1 = new Rates();
            gpio3 = new Rates();

            // The 33 byte layout has a single fix byte, so both ports get the same value.
            gpio1.nmeaFixBehaviour = gpio3.nmeaFixBehaviour = p.data[1] & 0xff;

            // Each rate byte holds gpio1 in bits 0 to 3 and gpio3 in bits 4 to 7; for example 0x47
            // gives gpio1 code 7 (10 Hz) and gpio3 code 4 (1 Hz). The 0xFF mask before the shift
            // keeps a sign bit from leaking into gpio3's value. The odd bytes in between are not
            // read.
            gpio1.gpzda = (p.data[2] & 0xf);
            gpio3.gpzda = ((p.data[2] & 0xFF) >> 4);
            gpio1.gpgga = (p.data[4] & 0xf);
            gpio3.gpgga = ((p.data[4] & 0xFF) >> 4);
            gpio1.gpvtg = (p.data[6] & 0xf);
            gpio3.gpvtg = ((p.data[6] & 0xFF) >> 4);
            gpio1.gprmc = (p.data[8] & 0xf);
            gpio3.gprmc = ((p.data[8] & 0xFF) >> 4);
            gpio1.gphdt = (p.data[10] & 0xf);
            gpio3.gphdt = ((p.data[10] & 0xFF) >> 4);
            gpio1.gpgll = (p.data[12] & 0xf);
            gpio3.gpgll = ((p.data[12] & 0xFF) >> 4);
            gpio1.pashr = (p.data[14] & 0xf);
            gpio3.pashr = ((p.data[14] & 0xFF) >> 4);
            gpio1.tss1 = (p.data[16] & 0xf);
            gpio3.tss1 = ((p.data[16] & 0xFF) >> 4);

            gpio1.simrad = (p.data[18] & 0xf);
            gpio3.simrad = ((p.data[18] & 0xFF) >> 4);
            gpio1.gprot = (p.data[20] & 0xf);
            gpio3.gprot = ((p.data[20] & 0xFF) >> 4);
            gpio1.gphev = (p.data[22] & 0xf);
            gpio3.gphev = ((p.data[22] & 0xFF) >> 4);
            gpio1.gpgsv = (p.data[24] & 0xf);
            gpio3.gpgsv = ((p.data[24] & 0xFF) >> 4);
            gpio1.pfecatt = (p.data[26] & 0xf);
            gpio3.pfecatt = ((p.data[26] & 0xFF) >> 4);
            gpio1.pfechve = (p.data[28] & 0xf);
            gpio3.pfechve = ((p.data[28] & 0xFF) >> 4);
            gpio1.gpgst = (p.data[30] & 0xf);
            gpio3.gpgst = ((p.data[30] & 0xFF) >> 4);
        } else if (p.length == LENGTH_V2) {
            // Version 2 layout: consecutive 26 byte rate blocks
            gpio3 = new Rates();
            // gpio3 comes first at offset 1 and gpio1 second at 27, the same order toANPacket
            // writes them in, so the two must change together.
            gpio3.read_new(p.data, 1);
            gpio1 = new Rates();
            gpio1.read_new(p.data, 27);
            logging = new Rates();
            logging.read_new(p.data, 53);
            data_ports = new Rates[4];
            for (i = 0; i < 4; i++) {
                data_ports[i] = new Rates();
                // Offsets step by 26 from 79, so the last port (i = 3) starts at 157 and its block
                // ends at byte 182, the last byte of a 183 byte payload.
                data_ports[i].read_new(p.data, 79 + (i * 26));
            }
        } else {
            NMEAFixBehavior = p.data[0] & 0xFF;
            // Any nonzero byte counts as set.
            clearExisting = (p.data[1] & 0xFF) > 0;
            // Leftover bytes are ignored: a length of 12 gives (12-2)/3 = 3 entries.
            settings = (p.length - 2) / 3;
            portID = new int[settings];
            packetID = new int[settings];
            packetRate = new int[settings];
            int offset = 2;
            // Each triple takes three bytes from offset 2, so the second triple is read from bytes
            // 5, 6 and 7.
            for (i = 0; i < settings; ++i) {
                portID[i] = p.data[offset] & 0xFF;
                packetID[i] = p.data[offset + 1] & 0xFF;
                packetRate[i] = p.data[offset + 2] & 0xFF;
                offset += 3;
            }
        }
    }

    /**
     * Writes the 183 byte layout when logging and data_ports are present, otherwise the 33 byte
     * layout from gpio1 and gpio3. It throws IndexOutOfBoundsException when a needed block is null
     * or fails valid(), and returns null when gpio1 or gpio3 is missing, as after reading the list
     * layout.
     */
    public ANPacket toANPacket() throws IndexOutOfBoundsException {
        if (gpio1 != null && gpio3 != null && logging != null && data_ports != null) {
            if (this.data_ports[0] != null && this.data_ports[1] != null && this.data_ports[2] != null && this.data_ports[3] != null) {
                int i;
                // Each of the seven blocks must pass valid() before anything is written, so a bad
                // block never yields a half-filled packet.
                if (gpio1.valid() && gpio3.valid() && logging.valid() && data_ports[0].valid() && data_ports[1].valid() && data_ports[2].valid() && data_ports[3].valid()) {
                    ANPacket p = new ANPacket(LENGTH_V2, 195);
                    if (permanent) p.data[0] = (byte) 1;
                    else p.data[0] = 0;

                    // write_new sets only the first 18 bytes of each 26 byte block, so bytes 19 to
                    // 26 of each block keep whatever the new packet holds.
                    this.gpio3.write_new(p.data, 1);
                    this.gpio1.write_new(p.data, 27);
                    this.logging.write_new(p.data, 53);
                    for (i = 0; i < 4; i++) {
                        this.data_ports[i].write_new(p.data, 79 + (i * 26));
                    }
                    return p;
                } else throw new IndexOutOfBoundsException();
            } else throw new IndexOutOfBoundsException();
        } else if (gpio1 != null && gpio3 != null) {
            // Range checks keep each rate within 0 to 10, so both fit in a four bit nibble when
            // packed below.
            if (gpio1.valid() && gpio3.valid()) {

                ANPacket p = new ANPacket(LENGTH_V1, 195);
                if (permanent) p.data[0] = (byte) 1;
                else p.data[0] = 0;
                // Only gpio1's fix behaviour is written; a different value in gpio3 is dropped.
                p.data[1] = (byte) gpio1.nmeaFixBehaviour;
                // gpio3's code moves to the high nibble; gpio1 = 7 and gpio3 = 4 pack to 0x47, the
                // byte the constructor splits back into the same two codes.
                p.data[2] = (byte) ((gpio1.gpzda) | (gpio3.gpzda << 4));
                p.data[3] = 0;
                p.data[4] = (byte) ((gpio1.gpgga) | (gpio3.gpgga << 4));
                p.data[5] = 0;
                p.data[6] = (byte) ((gpio1.gpvtg) | (gpio3.gpvtg << 4));
                p.data[7] = 0;
                p.data[8] = (byte) ((gpio1.gprmc) | (gpio3.gprmc << 4));
                p.data[9] = 0;
                p.data[10] = (byte) ((gpio1.gphdt) | (gpio3.gphdt << 4));
                p.data[11] = 0;
                p.data[12] = (byte) ((gpio1.gpgll) | (gpio3.gpgll << 4));
                p.data[13] = 0;
                p.data[14] = (byte) ((gpio1.pashr) | (gpio3.pashr << 4));
                p.data[15] = 0;
                p.data[16] = (byte) ((gpio1.tss1) | (gpio3.tss1 << 4));
                p.data[17] = 0;
                p.data[18] = (byte) ((gpio1.simrad) | (gpio3.simrad << 4));
                p.data[19] = 0;
                p.data[20] = (byte) ((gpio1.gprot) | (gpio3.gprot << 4));
                p.data[21] = 0;
                p.data[22] = (byte) ((gpio1.gphev) | (gpio3.gphev << 4));
                p.data[23] = 0;
                p.data[24] = (byte) ((gpio1.gpgsv) | (gpio3.gpgsv << 4));
                p.data[25] = 0;
                p.data[26] = (byte) ((gpio1.pfecatt) | (gpio3.pfecatt << 4));
                p.data[27] = 0;
                p.data[28] = (byte) ((gpio1.pfechve) | (gpio3.pfechve << 4));
                p.data[29] = 0;
                p.data[30] = (byte) ((gpio1.gpgst) | (gpio3.gpgst << 4));
                p.data[31] = 0;
                p.data[32] = 0;
                return p;
            } else throw new IndexOutOfBoundsException();
        } else return null;
    }

    /**
     * Convert update rate to string
     *
     * @param rate Raw integer rate
     * @return String representation of rate
     */
    public static String rateToString(int rate) {
        // Codes 0 to 10 index the table (10 gives "8 Hz"), and 11 or higher gives "Unknown Rate".
        if (rate < outputRateStrings.length)
            return outputRateStrings[rate];
        return "Unknown Rate";
    }

    public static String nmeaFixBehaviourString(int val) {
        if (val == NMEA_FIX_BEHAVIOUR_NORMAL)
            return "Normal";
        else if (val == NMEA_FIX_BEHAVIOUR_ALWAYS_3D)
            return "Always 3D Fix";
        else
            return "Unknown";
    }

    /**
     * Reads only gpio1, so it gives Unknown after the list layout, where gpio1 stays null.
     */
    public String nmeaFixBehaviourString() {
        if (gpio1 != null) {
            return nmeaFixBehaviourString(gpio1.nmeaFixBehaviour);
        } else
            return "Unknown";
    }

    public static String portModeToString(int mode) {
        String modeName = null;
        // The input and output passthrough codes are both 38, so one case label covers both; a
        // second label with the same value would not compile.
        switch (mode) {
            case INPUT_MODE_INACTIVE:
                modeName = "Inactive";
                break;
            case INPUT_MODE_NMEA0183:
            case OUTPUT_MODE_NMEA0183:
                modeName = "NMEA0183";
                break;
            case INPUT_MODE_ANPP:
            case OUTPUT_MODE_ANPP:
                modeName = "ANPP";
                break;
            case INPUT_MODE_GNSS_RECEIVER_PASSTHROUGH:
                modeName = "GNSS Receiver Passthrough";
                break;
            case OUTPUT_MODE_TSS1:
                modeName = "TSS1";
                break;
            case OUTPUT_MODE_SIMRAD1000:
                modeName = "Simrad 1000";
                break;
            case OUTPUT_MODE_SIMRAD3000:
                modeName = "Simrad 3000";
                break;
            default:
                modeName = "Unknown";
                break;
        }
        return modeName;
    }

    /**
     * Codes used by the list layout: RateString names packetRate values and getTextOutput compares
     * NMEAFixBehavior with NORMAL.
     */
    public static final int NORMAL = 0;
    public static final int ALWAYS_3D_FIX = 1;
    public static final int DISABLED = 0;
    public static final int HZ01 = 1;
    public static final int HZ02 = 2;
    public static final int HZ05 = 3;
    public static final int HZ1 = 4;
    public static final int HZ2 = 5;
    public static final int HZ5 = 6;
    public static final int HZ10 = 7;
    public static final int HZ25 = 8;
    public static final int HZ50 = 9;

    /**
     * Codes 1 to 9 give a label with one decimal, for example 4 gives "1.0 Hz"; 0 and every other
     * value fall through to "Disabled".
     */
    public String RateString(int r) {
        switch (r) {
            case HZ01: return "0.1 Hz";
            case HZ02: return "0.2 Hz";
            case HZ05: return "0.5 Hz";
            case HZ1: return "1.0 Hz";
            case HZ2: return "2.0 Hz";
            case HZ5: return "5.0 Hz";
            case HZ10: return "10.0 Hz";
            case HZ25: return "25.0 Hz";
            case HZ50: return "50.0 Hz";
        }
        return "Disabled";
    }

    /**
     * Packet codes held in packetID; getPacketName names them and is_aperiodic marks the ones that
     * have no rate.
     */
    public static final int NO_MESSAGE = 0;
    public static final int GPZDA = 1;
    public static final int GPGGA = 2;
    public static final int GPVTG = 3;
    public static final int GPRMC = 4;
    public static final int GPHDT = 5;
    public static final int GPGGL = 6;
    public static final int PASHR = 7;
    public static final int TSS1 = 8;
    public static final int SIMRAD = 9;
    public static final int GPGGA_REMOTE = 10;
    public static final int GPHTD_REMOTE = 11;
    public static final int GPDBS = 12;
    public static final int GPDBS_REMOTE = 13;
    public static final int PASHR_REMOTE = 14;

    /**
     * Codes outside the listed cases, including values above 14, give "Unknown".
     */
    public String getPacketName(int p) {
        switch (p) {
            case NO_MESSAGE: return "No Message";
            case GPZDA: return "GPZDA";
            case GPGGA: return "GPGGA";
            case GPVTG: return "GPVTG";
            case GPRMC: return "GPRMC";
            case GPHDT: return "GPHDT";
            case GPGGL: return "GPGGL";
            case PASHR: return "PASHR";
            case SIMRAD: return "Simrad";
            case GPGGA_REMOTE: return "GPGGA (Remote)";
            case GPHTD_REMOTE: return "GPHDT (Remote)";
            case GPDBS: return "GPDBS";
            case GPDBS_REMOTE: return "GPDBS (Remote)";
            case PASHR_REMOTE: return "PASHR (Remote)";
        }
        return "Unknown";
    }

    /**
     * True for NO_MESSAGE and the four remote codes, for which getTextOutput prints N/A instead of
     * the stored rate.
     */
    private boolean is_aperiodic(int p) {
        switch (p) {
            case NO_MESSAGE:
            case GPGGA_REMOTE:
            case GPHTD_REMOTE:
            case GPDBS_REMOTE:
            case PASHR_REMOTE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Text of the 002 device's layout; empty for the 33 and 183 byte layouts.
     */
    public String getTextOutput() {
        String ret = "";
        if (settings > 0) {
            ret += "--------------------------------- NMEA OUTPUT CONFIGURATION -------------------\r\n";
            // Any value other than NORMAL is printed as "Always 3D Fix".
            ret += "NMEA Fix Behavior = " + (NMEAFixBehavior == NORMAL ? "Normal" : "Always 3D Fix") + "\r\n";
            for (int i = 0; i < settings; ++i) {
                // One CRLF-terminated line per triple, in the order the triples were read.
                ret += "Port ID = " + portID[i] + ",Packet Name = " + getPacketName(packetID[i]) + (is_aperiodic(packetID[i]) ? ", Packet Rate  = N/A" : ", Packet Rate  = " + RateString(packetRate[i])) + "\r\n";
            }
            ret += "--------------------------------- NMEA OUTPUT CONFIGURATION -------------------\r\n\r\n";
        }
        return ret;
    }

    /**
     * Per-port settings, all codes as unsigned 0 to 255 values. Both layouts fill the rate fields
     * and the fix field, but only the 183 byte layout fills inputMode and outputMode, which the 33
     * byte layout leaves at 0 and never writes.
     */
    public class Rates {
        //	Input mode
        public int inputMode;//  input mode

        //	Output mode
        public int outputMode;//	output mode

        public int nmeaFixBehaviour;

        public int gpzda;
        public int gpgga;

        public int gpvtg;

        public int gprmc;

        public int gphdt;

        public int gpgll;

        public int pashr;

        public int tss1;

        public int simrad;

        public int gprot;

        public int gphev;

        public int gpgsv;

        public int pfecatt;

        public int pfechve;

        public int gpgst;

        /**
         * Reads 18 consecutive bytes from data starting at index, each masked to 0 to 255; the
         * rest of a 26 byte block is ignored.
         */
        void read_new(byte[] data, int index) {
            inputMode = data[0 + index] & 0xff;
            outputMode = data[1 + index] & 0xff;
            nmeaFixBehaviour = data[2 + index] & 0xff;
            gpzda = data[3 + index] & 0xff;
            gpgga = data[4 + index] & 0xff;
            gpvtg = data[5 + index] & 0xff;
            gprmc = data[6 + index] & 0xff;
            gphdt = data[7 + index] & 0xff;
            gpgll = data[8 + index] & 0xff;
            pashr = data[9 + index] & 0xff;
            tss1 = data[10 + index] & 0xff;
            simrad = data[11 + index] & 0xff;
            gprot = data[12 + index] & 0xff;
            gphev = data[13 + index] & 0xff;
            gpgsv = data[14 + index] & 0xff;
            pfecatt = data[15 + index] & 0xff;
            pfechve = data[16 + index] & 0xff;
            gpgst = data[17 + index] & 0xff;
        }

        /**
         * Writes the same 18 bytes in the same order read_new reads them, keeping only the low 8
         * bits of each field.
         */
        void write_new(byte[] data, int index) {
            data[0 + index] = (byte) (inputMode & 0xff);
            data[1 + index] = (byte) (outputMode & 0xff);
            data[2 + index] = (byte) (nmeaFixBehaviour & 0xff);
            data[3 + index] = (byte) (gpzda & 0xff);
            data[4 + index] = (byte) (gpgga & 0xff);
            data[5 + index] = (byte) (gpvtg & 0xff);
            data[6 + index] = (byte) (gprmc & 0xff);
            data[7 + index] = (byte) (gphdt & 0xff);
            data[8 + index] = (byte) (gpgll & 0xff);
            data[9 + index] = (byte) (pashr & 0xff);
            data[10 + index] = (byte) (tss1 & 0xff);
            data[11 + index] = (byte) (simrad & 0xff);
            data[12 + index] = (byte) (gprot & 0xff);
            data[13 + index] = (byte) (gphev & 0xff);
            data[14 + index] = (byte) (gpgsv & 0xff);
            data[15 + index] = (byte) (pfecatt & 0xff);
            data[16 + index] = (byte) (pfechve & 0xff);
            data[17 + index] = (byte) (gpgst & 0xff);
        }

        /**
         * Checks only nmeaFixBehaviour (0 to 2) and the fifteen rate fields (0 to 10); inputMode
         * and outputMode are not checked.
         */
        boolean valid() {
            boolean rVal = true;
            rVal = rVal && nmeaFixBehaviour >= NMEA_FIX_BEHAVIOUR_NORMAL;
            rVal = rVal && nmeaFixBehaviour <= NMEA_FIX_BEHAVIOUR_MAXIMUM;

            rVal = rVal && (gpzda >= RATE_DISABLED);
            rVal = rVal && (gpzda <= RATE_MAXIMUM);
            rVal = rVal && (gpgga >= RATE_DISABLED);
            rVal = rVal && (gpgga <= RATE_MAXIMUM);
            rVal = rVal && (gpvtg >= RATE_DISABLED);
            rVal = rVal && (gpvtg <= RATE_MAXIMUM);
            rVal = rVal && (gprmc >= RATE_DISABLED);
            rVal = rVal && (gprmc <= RATE_MAXIMUM);
            rVal = rVal && (gphdt >= RATE_DISABLED);
            rVal = rVal && (gphdt <= RATE_MAXIMUM);
            rVal = rVal && (gpgll >= RATE_DISABLED);
            rVal = rVal && (gpgll <= RATE_MAXIMUM);
            rVal = rVal && (pashr >= RATE_DISABLED);
            rVal = rVal && (pashr <= RATE_MAXIMUM);
            rVal = rVal && (tss1 >= RATE_DISABLED);
            rVal = rVal && (tss1 <= RATE_MAXIMUM);
            rVal = rVal && (simrad >= RATE_DISABLED);
            rVal = rVal && (simrad <= RATE_MAXIMUM);
            rVal = rVal && (gprot >= RATE_DISABLED);
            rVal = rVal && (gprot <= RATE_MAXIMUM);
            rVal = rVal && (gphev >= RATE_DISABLED);
            rVal = rVal && (gphev <= RATE_MAXIMUM);
            rVal = rVal && (gpgsv >= RATE_DISABLED);
            rVal = rVal && (gpgsv <= RATE_MAXIMUM);
            rVal = rVal && (pfecatt >= RATE_DISABLED);
            rVal = rVal && (pfecatt <= RATE_MAXIMUM);
            rVal = rVal && (pfechve >= RATE_DISABLED);
            rVal = rVal && (pfechve <= RATE_MAXIMUM);
            rVal = rVal && (gpgst >= RATE_DISABLED);
            rVal = rVal && (gpgst <= RATE_MAXIMUM);
            return rVal;
        }
    }
}
