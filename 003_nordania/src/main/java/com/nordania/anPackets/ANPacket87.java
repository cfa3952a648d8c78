/*
 * Decodes a raw sensor measurement packet into three status flags and eight float triples. The
 * decoding constructor reads the flag bits from the first payload byte, then pulls each triple
 * from a fixed 12-byte block. The no-argument constructor leaves every value at zero and every
 * flag false.
 */
package com.nordania.anPackets;

///
/// \brief Raw sensor data (87) packet
///
/// Raw interferometer measurements from the sensor
///
public class ANPacket87
{
    /* DATA */
    public boolean systemFailure = false;
    public boolean interrogationActive = false;
    public boolean measurementReady = false;

    /**
     * Each array holds exactly three entries, and the loops in both constructors depend on that
     * size.
     */
    public float populationDifference[] = new float[3];
    public float populationDifferenceStandardDeviation[] = new float[3];
    public float fringeContrast[] = new float[3];
    public float fringeContrastStandardDeviation[] = new float[3];
    public float fringeOffset[] = new float[3];
    public float fringeOffsetStandardDeviation[] = new float[3];
    public float interrogationTime[] = new float[3];
    public float laserPhase[] = new float[3];

    /* FUNCTIONS */
    ///
    /// \brief Constructor
    ///
    public ANPacket87()
    {
        for(int i = 0; i < 3; i++)
        {
            populationDifference[i] = 0;
            populationDifferenceStandardDeviation[i] = 0;
            fringeContrast[i] = 0;
            fringeContrastStandardDeviation[i] = 0;
            fringeOffset[i] = 0;
            fringeOffsetStandardDeviation[i] = 0;
            interrogationTime[i] = 0;
            laserPhase[i] = 0;
        }
    }

    ///
    /// \brief Initialise packet from an AN Packet
    ///
    /// This function fills in the available fields in the packet with data
    /// obtained by anPacket. The packet must be of type 87.
    ///
    public ANPacket87(ANPacket anPacket)
    {
        systemFailure = false;
        interrogationActive = false;
        measurementReady = false;

        // Each decoded instance gets freshly allocated arrays, which replace those made by the
        // field initializers.
        populationDifference = new float[3];
        populationDifferenceStandardDeviation = new float[3];
        fringeContrast = new float[3];
        fringeContrastStandardDeviation = new float[3];
        fringeOffset = new float[3];
        fringeOffsetStandardDeviation = new float[3];
        interrogationTime = new float[3];
        laserPhase = new float[3];

        // Status flags
        systemFailure = (anPacket.data[0] & 0x01) != 0;
        // Only bits 0 to 2 of data[0] are read, so any higher bits are ignored.
        interrogationActive = (anPacket.data[0] & 0x02) != 0;
        measurementReady = (anPacket.data[0] & 0x04) != 0;

        // Each field is sent as three consecutive floats (x,y,z)
        for(int i = 0; i < 3; i++)
        {
            // Floats begin at byte 2, so data[1] is never read, and fields sit 12 bytes apart. For
            // example, laserPhase[1] starts at 86 + 4 = 90, and the last float ends at byte 97, so
            // data must hold at least 98 bytes.
            populationDifference[i] = TypeConversion.bytesToFloat(anPacket.data, 2 + i*4);
            populationDifferenceStandardDeviation[i] = TypeConversion.bytesToFloat(anPacket.data, 14 + i*4);
            fringeContrast[i] = TypeConversion.bytesToFloat(anPacket.data, 26 + i*4);
            fringeContrastStandardDeviation[i] = TypeConversion.bytesToFloat(anPacket.data, 38 + i*4);
            fringeOffset[i] = TypeConversion.bytesToFloat(anPacket.data, 50 + i*4);
            fringeOffsetStandardDeviation[i] = TypeConversion.bytesToFloat(anPacket.data, 62 + i*4);
            interrogationTime[i] = TypeConversion.bytesToFloat(anPacket.data, 74 + i*4);
            laserPhase[i] = TypeConversion.bytesToFloat(anPacket.data, 86 + i*4);
        }
    }
}
