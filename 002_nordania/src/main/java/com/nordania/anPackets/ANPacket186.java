/*
 * Decodes a system-options payload from an ANPacket into public fields and renders them as a
 * framed text block; the no-argument constructor sets every field to zero instead. getTextOutput
 * turns the two coded bytes into labels through getOperationMode and getVehicleProfile, and prints
 * the two flag bytes as true or false.
 */
package com.nordania.anPackets;

public class ANPacket186 {
    public int operationMode;
    public int vehicleProfile;
    public int enablePressureDepthAiding;
    public float PressureDepthOffset;

    public int forceFixedVelocityOfSound;
    public float fixedVelocityOfSound;


    public ANPacket186()
    {
        operationMode=0;
        vehicleProfile=0;
        enablePressureDepthAiding=0;
        PressureDepthOffset=0;

        forceFixedVelocityOfSound=0;
        fixedVelocityOfSound=0;
    }

    public ANPacket186(ANPacket packet)
    {
            // Masking with 0xFF turns the signed Java byte into 0..255, so a raw byte of -1
            // becomes 255 rather than a negative mode code.
            operationMode = packet.data[0]&0xFF;
            vehicleProfile = packet.data[1]&0xFF;
            enablePressureDepthAiding = packet.data[2]&0xFF;
            // The float starts at byte 3 and the next single-byte field is read at 7, so the float
            // takes bytes 3 to 6; moving either offset shifts every later field.
            PressureDepthOffset = TypeConversion.bytesToFloat(packet.data,3);

            forceFixedVelocityOfSound = packet.data[7]&0xFF;
            fixedVelocityOfSound = TypeConversion.bytesToFloat(packet.data, 8);
    }

    public final static int UNCHANGED=0;
    public final static int MASTER=1;
    public final static int SLAVE=2;
    public final static int LISTEN_ONLY=3;
    /**
     * Values outside 0..3 fall through the switch and yield "Error!" rather than an exception, so
     * a 255 decoded from the packet still prints.
     */
    public String getOperationMode(int mode)
    {
        switch (mode)
        {
            case UNCHANGED: return "Unchanged";
            case MASTER: return "Master";
            case SLAVE: return "Slave";
            case LISTEN_ONLY: return "Listen Only";
        }
        return "Error!";
    }

    public final static int UNLIMITED=1;
    public final static int STATIONARY=2;
    public final static int BUOY=3;
    public final static int DIVER=4;
    public final static int OBSERVATION_CLASS_3D=5;
    public final static int WORK_CLASS_3D=6;
    public final static int TOWFISH=7;
    public final static int GLIDER=8;
    public final static int SMALL_BOAT=9;
    public final static int LARGE_SHIP=10;
    /**
     * UNCHANGED (0) is shared with the operation-mode codes, so profile codes run 0..10; anything
     * else, such as 11, returns "Error!".
     */
    public String getVehicleProfile(int profile)
    {
        switch (profile)
        {
            case UNCHANGED: return "Unchanged";
            case UNLIMITED: return "Unlimited";
            case STATIONARY: return "Stationary";
            case BUOY: return "Buoy";
            case DIVER: return "Diver";
            case OBSERVATION_CLASS_3D: return "3D Observation Class";
            case WORK_CLASS_3D: return "3D Work Class";
            case TOWFISH: return "Towfish";
            case GLIDER: return "Glider";
            case SMALL_BOAT: return "Small Boat";
            case LARGE_SHIP: return "Large Ship";
        }
        return "Error!";
    }

    public String getTextOutput()
    {
        String ret="--------------------------------- SYSTEM OPTIONS ------------------------------\r\n";
        ret += "Operation Mode = " + getOperationMode(operationMode) + "\r\n";
        ret += "Vehicle Profile = " + getVehicleProfile(vehicleProfile) + "\r\n";
        // Any nonzero byte counts as enabled, so 1 and 255 both print true.
        ret += "Enable Pressure Depth Aiding = " + (enablePressureDepthAiding>0 ? "true" : "false") + "\r\n";
        ret += "Pressure Depth Zero Offset = " + PressureDepthOffset + " meters\r\n";
        ret += "Force Fixed Velocity of Sound = " + (forceFixedVelocityOfSound>0 ? "true" : "false") + "\r\n";
        ret += "Fixed Velocity of Sound = " + fixedVelocityOfSound + "\r\n";

        ret += "--------------------------------- SYSTEM OPTIONS ------------------------------\r\n\r\n";

        return ret;
    }
}
