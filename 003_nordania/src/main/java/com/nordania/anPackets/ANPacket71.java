package com.nordania.anPackets;

/**
 * Status of the north seeking routine, decoded from packet id 71.
 */
public class ANPacket71 {

    /** True only in North Seeking Routine mode after sensors have been initialised.*/
    public Boolean northSeekingInitialised;

    /** True during the simple seed phase of position initialisation, after which change in position relative to the seed point will be provided.*/
    public Boolean positionNotReady;

    /** True if the absolute roll angle exceeded the permitted threshold in the last sampling window.*/
    public Boolean excessiveRoll;

    /** True if the maximum pitch angle exceeded the permitted threshold in the previous sampling window.*/
    public Boolean excessivePitch;

    /** True if the unit experienced excessive lateral acceleration in the last sampling window.*/
    public Boolean excessiveMovement;

    /** Flag to indicate that the latitude has changed in the last recorded sampling window.*/
    public Boolean changeLatitude;

    /** Flag to indicate that the lever arm has changed since the unit was last started up.*/
    public Boolean changeLeverArm;

    /** Flag to indicate that the provided latitude is invalid or a computed latitude is yet to be initialised.*/
    public Boolean invalidLatitude;

    /** Flag to indicate whether total least squares (True) or weighted least squares was used.*/
    public Boolean method;

    /** array containing the number of samples in each quadrant.*/
    public int[] quadrantCount;

    /** The current estimated angle of rotation.*/
    public float currentRotationAngle;

    /** The quadrant relative to the initial orientation [0-3] in which the current rotation angle estimate lies.*/
    public int currentQuadrant;

    /** The North Seeking based estimate of the azimuth bias relative to the readings from the last full turn. (In radians)*/
    public float[] biasEstimate;

    /** The uncertainty of the turn bias estimate. (In radians)*/
    public float biasEstimateError;

    /**
     * Convert from binary ANPacket to ANPacket71 object.
     * Does not check that the data is formatted correctly.
     * @param packet Packet with id 71 to parse.
     */
    public ANPacket71(ANPacket packet) {

        // Byte 0 holds eight status flags, lowest bit first. Byte 1 and byte 3 are not read.
        this.northSeekingInitialised = (packet.data[0] & 0x01) != 0;
        this.positionNotReady = (packet.data[0] & 0x02) != 0;
        this.excessiveRoll = (packet.data[0] & 0x04) != 0;
        this.excessivePitch = (packet.data[0] & 0x08) != 0;
        this.excessiveMovement = (packet.data[0] & 0x10) != 0;
        this.changeLatitude = (packet.data[0] & 0x20) != 0;
        this.changeLeverArm = (packet.data[0] & 0x40) != 0;
        this.invalidLatitude = (packet.data[0] & 0x80) != 0;

        this.method = (packet.data[2] & 0x01) != 0;

        this.quadrantCount = new int[4];

        // Each count is an unsigned byte, so 0 to 255.
        this.quadrantCount[0] = packet.data[4] & 0xFF;
        this.quadrantCount[1] = packet.data[5] & 0xFF;
        this.quadrantCount[2] = packet.data[6] & 0xFF;
        this.quadrantCount[3] = packet.data[7] & 0xFF;

        this.currentRotationAngle = TypeConversion.bytesToFloat(packet.data, 8);

        this.biasEstimate = new float[3];

        this.biasEstimate[0] = TypeConversion.bytesToFloat(packet.data, 12);
        this.biasEstimate[1] = TypeConversion.bytesToFloat(packet.data, 16);
        this.biasEstimate[2] = TypeConversion.bytesToFloat(packet.data, 20);

        this.biasEstimateError = TypeConversion.bytesToFloat(packet.data, 24);

        // The quadrant is derived here, not read from the packet. It assumes radians, with
        // quadrant 0 within ±π/4 of the start and 2 beyond ±3π/4. Positive angles fall in 1 and
        // negative in 3. For example, 1.0 rad gives quadrant 1. Exactly π/4 is not below the
        // limit, so it lands in 1 or 3.
        if(Math.abs(this.currentRotationAngle) < (Math.PI / 4)){
            this.currentQuadrant = 0;
        }
        else if(Math.abs(this.currentRotationAngle) > ((3 * Math.PI) / 4)) {
            this.currentQuadrant = 2;
        }
        else if(this.currentRotationAngle > 0) {
            this.currentQuadrant = 1;
        }
        else {
            this.currentQuadrant = 3;
        }
    }
}
