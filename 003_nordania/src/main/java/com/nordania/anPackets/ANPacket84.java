/*
 * Decodes one packet of the satellites-in-view series into per-satellite records. The constructor
 * that takes an ANPacket reads the packet count and index from the first two bytes and checks the
 * length and the numbering. It then walks the rest of the payload in 9-byte records, filling one
 * SatelliteExt per record and counting satellites per navigation system. Each SatelliteExt turns
 * its numeric system code and signal flags back into readable labels. A rejected packet leaves the
 * satellite array empty and every count at zero.
 */
package com.nordania.anPackets;

///
/// \brief Satellites in View Extended (84) packet
///
/// Information about the satellites in view and the signals that our receiver(s)
/// are tracking.
///
public class ANPacket84
{
    ///
    /// \brief Extended information about a satellite
    ///
    public static class SatelliteExt
    {
        /**
         * Numeric system code read from the first byte of the record; navigationSystemString maps
         * 1 to 8 to names.
         */
        public int navigationSystem;

        public int prn;

        /// Signal structure
        public boolean l1_ca = false; // L1C/A, B1 or E1OS
        public boolean l1_c  = false; // L1C
        public boolean l1_p  = false; // L1P
        public boolean l1_m  = false; // L1M
        public boolean l2_c  = false; // L2C or B2
        public boolean l2_p  = false; // L2P
        public boolean l2_m  = false; // L2M
        public boolean l5    = false; // L5, B3 or E5

        /**
         * Elevation comes from one unsigned byte, so it lies in 0 to 255, and azimuth from two
         * bytes read as an unsigned 16-bit value.
         */
        public int elevation;
        public int azimuth;
        public int primary_snr;
        public int secondary_snr;

        /// Used by receivers
        public boolean visible_receiver_1;
        public boolean visible_receiver_2;
        public boolean used_in_primary_position;
        public boolean used_in_moving_baseline;

        /**
         * Any code outside 1 to 8, including 0, falls to the default and yields an empty string
         * rather than an error.
         */
        public String navigationSystemString()
        {
            switch(navigationSystem)
            {
                case 1: return "GPS";
                case 2: return "GLONASS";
                case 3: return "BeiDou";
                case 4: return "Galileo";
                case 5: return "SBAS";
                case 6: return "QZSS";
                case 7: return "StarFire";
                case 8: return "Omnistar";
                default: return "";
            }
        }

        /**
         * Appends one label plus a trailing space for each set flag, in bit order, and renames
         * some bands for BeiDou (3) and Galileo (4). For example, a BeiDou satellite with l1_ca
         * and l5 set gives "B1 B3 ", while a Galileo satellite with l2_c set still gives "L2C ".
         * With no flags set, the result is empty.
         */
        public String frequenciesString()
        {
            String frequencies = "";

            if(l1_ca)
            {
                if(navigationSystem == 3)
                {
                    frequencies = frequencies + "B1 ";
                }
                else if(navigationSystem == 4)
                {
                    frequencies = frequencies + "E1OS ";
                }
                else
                {
                    frequencies = frequencies + "L1C/A ";
                }
            }
            if(l1_c)
            {
                frequencies = frequencies + "L1C ";
            }
            if(l1_p)
            {
                frequencies = frequencies + "L1P ";
            }
            if(l1_m)
            {
                frequencies = frequencies + "L1M ";
            }
            if(l2_c)
            {
                if(navigationSystem == 3)
                {
                    frequencies = frequencies + "B2 ";
                }
                else
                {
                    frequencies = frequencies + "L2C ";
                }
            }
            if(l2_p)
            {
                frequencies = frequencies + "L2P ";
            }
            if(l2_m)
            {
                frequencies = frequencies + "L2M ";
            }
            if(l5)
            {
                if(navigationSystem == 3)
                {
                    frequencies = frequencies + "B3 ";
                }
                else if(navigationSystem == 4)
                {
                    frequencies = frequencies + "E5 ";
                }
                else
                {
                    frequencies = frequencies + "L5 ";
                }
            }

            return frequencies;
        }
    }

    /* DATA */
    public int totalPackets;
    public int packetIndex;
    /**
     * Only the decoding constructor fills these tallies. Satellites with codes other than 1 to 5
     * are decoded but not counted in any of them.
     */
    public int gpsSatellites      = 0;
    public int glonassSatellites  = 0;
    public int beidouSatellites   = 0;
    public int galileoSatellites  = 0;
    public int sbasSatellites     = 0;

    public int MAX_SATS = 28;
    public int MAX_PACKETS = 3;
    public SatelliteExt satellites[] = new SatelliteExt[0];

    /* FUNCTIONS */
    ///
    /// \brief Constructor
    ///
    public ANPacket84()
    {
        satellites = new SatelliteExt[0];
    }

    /**
     * data[0] and data[1] are read before the length is checked, so the payload needs at least two
     * bytes.
     */
    public ANPacket84(ANPacket packet)
    {
        totalPackets = packet.data[0]&0xFF;
        packetIndex = packet.data[1]&0xFF;

        // Each satellite record is 9 bytes after the 2-byte header. A 38-byte packet gives (38 -
        // 2) / 9 = 4 records, and the largest accepted length, 254, gives 28.
        int NUM_SATS = (packet.length-2)/9;

        // A valid length is 2 plus a multiple of 9 and at most 255 bytes; on failure the fields
        // are reset and the satellites array stays empty.
        if(packet.length > 255 || (packet.length%9) != 2)
        {
            System.out.printf("Error: ANPacket84 invalid length %d.\n",packet.length);
            totalPackets = 0;
            packetIndex = 0;
            return;
        }

        // Packet numbering is 1-based: the index must lie in 1..totalPackets and the total may not
        // exceed MAX_PACKETS, so 0/0 or 4/3 is rejected with the array left empty.
        if(totalPackets > MAX_PACKETS || packetIndex > totalPackets || packetIndex < 1 || totalPackets < 1)
        {
            System.out.printf("Error: ANPacket84 bad packet num %d/%d\n", packetIndex, totalPackets);
            totalPackets = 0;
            packetIndex = 0;
            return;
        }


        satellites = new SatelliteExt[NUM_SATS];
        for(int i = 0; i < NUM_SATS; i++)
        {
            satellites[i] = new SatelliteExt();

            // Record i starts at 2 + 9*i, holding system, PRN, signal flags, elevation, a two-byte
            // azimuth, primary SNR, secondary SNR and receiver flags in that order. For i = 2, the
            // record spans bytes 20 to 28.
            satellites[i].navigationSystem = packet.data[2 + 9*i]&0xFF;
            satellites[i].prn = packet.data[2 + 9*i+1]&0xFF;

            // Bits 0 to 7 map in order to l1_ca, l1_c, l1_p, l1_m, l2_c, l2_p, l2_m and l5.
            // Testing 0x80 still works on a negative byte because sign extension keeps bit 7 set.
            byte sigs = packet.data[2 + 9*i+2];
            if((sigs & 0x01)!=0)
            {   satellites[i].l1_ca = true;
            }
            if((sigs & 0x02)!=0)
            {   satellites[i].l1_c = true;
            }
            if((sigs & 0x04)!=0)
            {   satellites[i].l1_p = true;
            }
            if((sigs & 0x08)!=0)
            {   satellites[i].l1_m = true;
            }
            if((sigs & 0x10)!=0)
            {   satellites[i].l2_c = true;
            }
            if((sigs & 0x20)!=0)
            {   satellites[i].l2_p = true;
            }
            if((sigs & 0x40)!=0)
            {   satellites[i].l2_m = true;
            }
            if((sigs & 0x80)!=0)
            {   satellites[i].l5 = true;
            }

            satellites[i].elevation = packet.data[2 + 9*i+3]&0xFF;
            satellites[i].azimuth = TypeConversion.bytesToUInt16(packet.data, 2 + 9*i+4);

            satellites[i].primary_snr = packet.data[2 + 9*i+6]&0xFF;
            satellites[i].secondary_snr = packet.data[2 + 9*i+7]&0xFF;

            // The variable is reused for the last byte of the record, where bits 0 to 3 mark
            // visibility to each receiver and use in the primary position and the moving baseline.
            // Bits 4 to 7 are ignored.
            sigs = packet.data[2 + 9*i+8];
            if((sigs & 0x01) !=0)
            {   satellites[i].visible_receiver_1 = true;
            }
            if((sigs & 0x02) != 0)
            {   satellites[i].visible_receiver_2 = true;
            }
            if((sigs & 0x04) != 0)
            {   satellites[i].used_in_primary_position = true;
            }
            if((sigs & 0x08) != 0)
            {   satellites[i].used_in_moving_baseline = true;
            }

            // Sats in system: 1 GPS, 2 GLONASS, 3 BeiDou, 4 Galileo, 5 SBAS
            if(satellites[i].navigationSystem == 1) {
                gpsSatellites++;
            } else if(satellites[i].navigationSystem == 2) {
                glonassSatellites++;
            } else if(satellites[i].navigationSystem == 3) {
                beidouSatellites++;
            } else if(satellites[i].navigationSystem == 4) {
                galileoSatellites++;
            } else if(satellites[i].navigationSystem == 5) {
                sbasSatellites++;
            }
        }
    }

};
