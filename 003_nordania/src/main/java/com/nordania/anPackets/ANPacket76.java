package com.nordania.anPackets;

/**
 * External observation packet.
 */
public class ANPacket76 {

    /** The elapsed time [seconds] between the time of validity (TOV) of the external data and the time it is received. Set this to 0 for better performance if the delay is not accurately known */
    public float delay;

    /** The external north position, east position, and height aiding measurement. */
    public double position[];

    /** The external north velocity, east velocity, and height velocity aiding measurement. */
    public float velocity[];

    /** The expected uncertainty in the north position, east position and height aiding measurement. When these values are equal to 0, the values are automatically selected by the IMU based on the GNSS aiding mode.*/
    public float positionStandardDeviation[];

    /** The expected uncertainty in the north velocity, east velocity and height velocity aiding measurement. When these values are equal to 0, the values are automatically selected by the IMU based on the GNSS aiding mode. Only used if velocity valid is true.*/
    public float velocityStandardDeviation[];

    /** The external heading aiding measurement. Only used if heading valid is true.*/
    public float heading;

    /** The expected uncertainty the heading aiding measurement. When this value is 0, the value is automatically selected by the IMU based on the GNSS aiding mode. Only used if heading valid is true.*/
    public float headingStandardDeviation;

    /** The horizontal position is valid and will be used [0: Invalid, 1: Valid]. */
    public boolean horizontalPositionValid;

    /** The vertical position is valid and will be used [0: Invalid, 1: Valid]. */
    public boolean verticalPositionValid;

    /** The horizontal velocity is valid and will be used [0: Invalid, 1: Valid]. */
    public boolean horizontalVelocityValid;

    /** The vertical velocity is valid and will be used [0: Invalid, 1: Valid]. */
    public boolean verticalVelocityValid;

    /** The heading is valid and will be used [0: Invalid, 1: Valid]. */
    public boolean headingValid;

    /** Reset the heading to the provided value [0: Update Heading, 1: Reset to Heading]. */
    public boolean headingReset;

    /** The velocity is defined in the body frame [0: ENU Frame, 1: Body Frame]. */
    public boolean bodyVelocity;

    /** Reset the height of water to the provided value [0: Update water height, 1: Reset to water height].*/
    public boolean resetWaterHeight;

    /**
     * Arrays are allocated here so getCSV_Data can run on an instance that was never filled from a
     * packet.
     */
    public ANPacket76(){
        this.position = new double[3];
        this.velocity = new float[3];
        this.positionStandardDeviation = new float[3];
        this.velocityStandardDeviation = new float[3];
    }

    /**
     * Convert from binary ANPacket to ANPacket76 object.
     * Does not check that the data is formatted correctly.
     * @param packet Packet with id 76 to parse.
     */
    public ANPacket76(ANPacket packet){
        // Reads a 73-byte body. Positions are 8-byte doubles at 4, 12 and 20. After them, float
        // triplets start at 28, 40 and 52, each group 12 bytes apart.
        this.delay = TypeConversion.bytesToFloat(packet.data, 0);
        this.position = new double[3];
        this.velocity = new float[3];
        this.positionStandardDeviation = new float[3];
        this.velocityStandardDeviation = new float[3];

        for(int i = 0; i < 3; i++){
            this.position[i] = TypeConversion.bytesToDouble(packet.data, 4 + 8 * i);

            this.velocity[i] = TypeConversion.bytesToFloat(packet.data, 28 + 4 * i);

            this.positionStandardDeviation[i] = TypeConversion.bytesToFloat(packet.data, 40 + 4 * i);

            this.velocityStandardDeviation[i] = TypeConversion.bytesToFloat(packet.data, 52 + 4 * i);
        }

        this.heading = TypeConversion.bytesToFloat(packet.data, 64);
        this.headingStandardDeviation = TypeConversion.bytesToFloat(packet.data, 68);

        // Byte 72 holds eight flags, from bit 0 (horizontal position) to bit 7 (water height
        // reset).
        this.horizontalPositionValid = (packet.data[72] & 0x01) > 0;
        this.verticalPositionValid = (packet.data[72] & 0x02) > 0;
        this.horizontalVelocityValid = (packet.data[72] & 0x04) > 0;
        this.verticalVelocityValid = (packet.data[72] & 0x08) > 0;
        this.headingValid = (packet.data[72] & 0x10) > 0;
        this.headingReset = (packet.data[72] & 0x20) > 0;
        this.bodyVelocity = (packet.data[72] & 0x40) > 0;
        this.resetWaterHeight = (packet.data[72] & 0x80) > 0;
    }

    /**
     * The column order must stay in step with getCSV_Data; both list 21 columns.
     */
    public String getCSV_Header(){
        return "Delay,Latitude,Longitude,Height,Velocity North,Velocity East,Velocity Down,Latitude Standard Deviation,Longitude Standard Deviation,Height Standard Deviation,Velocity North Standard Deviation,Velocity East Standard Deviation,Velocity Down Standard Deviation,Heading,Heading Standard Deviation,Horizontal Position Valid,Vertical Position Valid,Horizontal Velocity Valid,Vertical Velocity Valid,Heading Valid,Heading Reset";
    }

    public String getCSV_Data(){
        // Latitude, longitude and heading are stored in radians and written in degrees, e.g. 0.5
        // rad gives about 28.648. Height, velocities and all standard deviations are written
        // unchanged. Flags are written as 1 or 0.
        return delay + "," + (position[0]*180.0/Math.PI) + "," + (position[1]*180.0/Math.PI) + "," + (position[2]) + "," +
                velocity[0] + "," + velocity[1] + "," + velocity[2] + "," +
                positionStandardDeviation[0] + "," + positionStandardDeviation[1] + "," + positionStandardDeviation[2] + "," +
                velocityStandardDeviation[0] + "," + velocityStandardDeviation[1] + "," + velocityStandardDeviation[2] + "," +
                (heading*180.0f/Math.PI) + "," + headingStandardDeviation + "," +
                (horizontalPositionValid ? 1 : 0) + "," + (verticalPositionValid ? 1 : 0) + "," +
                (horizontalVelocityValid ? 1 : 0) + "," + (verticalVelocityValid ? 1 : 0) + "," +
                (headingValid ? 1 : 0) + "," + (headingReset ? 1 : 0);
    }
}
