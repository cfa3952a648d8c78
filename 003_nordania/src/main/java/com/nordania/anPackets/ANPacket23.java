package com.nordania.anPackets;

/**
 * Device status: the system status word (failures and alarms, bits 0 to 15) and the filter status
 * word (filter state, GNSS fix type and active aiding, bits 0 to 15), with CSV export.
 */
public class ANPacket23 {
	// System status flags
	public boolean systemFailure;
	public boolean accelerometerSensorFailure;
	public boolean gyroscopeSensorFailure;
	public boolean magnetometerSensorFailure;
	public boolean pressureSensorFailure;
	public boolean gnssFailure;
	public boolean accelerometerOverRange;
	public boolean gyroscopeOverRange;
	public boolean magnetometerOverRange;
	public boolean pressureOverRange;
	public boolean minimumTemperatureAlarm;
	public boolean maximumTemperatureAlarm;
	public boolean lowVoltageAlarm;
	public boolean highVoltageAlarm;
	public boolean gnssAntennaAlarm;
	public boolean dataOverflowAlarm;

	// Filter status flags
	public boolean orientationFilterInitialised;
	public boolean insFilterInitialised;
	public boolean headingInitialised;
	public boolean utcTimeValid;
	public int gnssFixType;
	public boolean event1Flag;
	public boolean event2Flag;
	public boolean internalGnssActive;
	public boolean magnetometersActive;
	public boolean velocityHeadingActive;
	public boolean atmosphericAltitudeActive;
	public boolean externalPositionActive;
	public boolean externalVelocityActive;
	public boolean externalHeadingActive;

	// Set when any system status flag is set
	public boolean statusAlert;
	// Set when gnssFixType is not 0; the programs clear it when the device falls silent
	public boolean gnssFix;

	/**
	 * Every flag is left false and the fix type 0.
	 */
	public ANPacket23() {
	}

	/**
	 * The 4-byte packet of the 001/003 device: system status u16 at 0, filter status u16 at 2.
	 */
	public ANPacket23(ANPacket packet) {
		// The data must hold at least 4 bytes.
		decode(TypeConversion.bytesToUInt16(packet.data, 0), TypeConversion.bytesToUInt16(packet.data, 2));
	}

	/**
	 * The 8-byte status block of the 002 device: system status u32 at offset, filter status u32 at
	 * offset + 4. Only the low 16 bits of each word carry flags.
	 */
	public ANPacket23(byte[] data, int offset) {
		// The data must hold offset + 8 bytes.
		decode(TypeConversion.bytesToUInt32(data, offset), TypeConversion.bytesToUInt32(data, offset + 4));
	}

	/**
	 * Both words are taken as long so the 002 device's u32 words fit. Bits above 15 are never
	 * read.
	 */
	private void decode(long systemStatus, long filterStatus) {
		systemFailure = (systemStatus & 0x0001) != 0;
		accelerometerSensorFailure = (systemStatus & 0x0002) != 0;
		gyroscopeSensorFailure = (systemStatus & 0x0004) != 0;
		magnetometerSensorFailure = (systemStatus & 0x0008) != 0;
		pressureSensorFailure = (systemStatus & 0x0010) != 0;
		gnssFailure = (systemStatus & 0x0020) != 0;
		accelerometerOverRange = (systemStatus & 0x0040) != 0;
		gyroscopeOverRange = (systemStatus & 0x0080) != 0;
		magnetometerOverRange = (systemStatus & 0x0100) != 0;
		pressureOverRange = (systemStatus & 0x0200) != 0;
		minimumTemperatureAlarm = (systemStatus & 0x0400) != 0;
		maximumTemperatureAlarm = (systemStatus & 0x0800) != 0;
		lowVoltageAlarm = (systemStatus & 0x1000) != 0;
		highVoltageAlarm = (systemStatus & 0x2000) != 0;
		gnssAntennaAlarm = (systemStatus & 0x4000) != 0;
		dataOverflowAlarm = (systemStatus & 0x8000) != 0;
		// Set when any of bits 0 to 15 is set, the same sixteen bits as the flags above.
		statusAlert = (systemStatus & 0xFFFF) != 0;

		orientationFilterInitialised = (filterStatus & 0x0001) != 0;
		insFilterInitialised = (filterStatus & 0x0002) != 0;
		headingInitialised = (filterStatus & 0x0004) != 0;
		utcTimeValid = (filterStatus & 0x0008) != 0;
		// Bits 4 to 6: 0 no fix, 1 2D, 2 3D, 3 SBAS, 4 differential, 5 Omnistar, 6 RTK float, 7 RTK fixed
		gnssFixType = (int) ((filterStatus >> 4) & 0x7);
		// The 0x7 mask keeps bit 7, event 1, out of the fix type. Filter status 0x00A3 gives fix
		// type 2 with event 1 set.
		gnssFix = gnssFixType != 0;
		event1Flag = (filterStatus & 0x0080) != 0;
		event2Flag = (filterStatus & 0x0100) != 0;
		internalGnssActive = (filterStatus & 0x0200) != 0;
		magnetometersActive = (filterStatus & 0x0400) != 0;
		velocityHeadingActive = (filterStatus & 0x0800) != 0;
		atmosphericAltitudeActive = (filterStatus & 0x1000) != 0;
		externalPositionActive = (filterStatus & 0x2000) != 0;
		externalVelocityActive = (filterStatus & 0x4000) != 0;
		externalHeadingActive = (filterStatus & 0x8000) != 0;
	}

	// CSV Export //
	/**
	 * Column order here must match getCSV_Data exactly.
	 */
	public String getCSV_Header() {
		return "System Failure,Accelerometer Sensor Failure,Gyroscope Sensor Failure,Magnetometer Sensor Failure,"
			+ "Pressure Sensor Failure,GNSS Failure,Accelerometer Over Range,Gyroscope Over Range,Magnetometer Over Range,"
			+ "Pressure Over Range,Minimum Temperature Alarm,Maximum Temperature Alarm,Low Voltage Alarm,High Voltage Alarm,"
			+ "GNSS Antenna Alarm,Data Overflow Alarm,Orientation Filter Initialised,INS Filter Initialised,Heading Initialised,"
			+ "UTC Time Valid,GNSS Fix Type,Event 1,Event 2,Internal GNSS Active,Magnetic Heading Active,Velocity Heading Active,"
			+ "Atmospheric Altitude Active,External Position Active,External Velocity Active,External Heading Active";
	}

	/**
	 * The same columns as getCSV_Header, each named as the validity of that status field.
	 */
	public String getCSV_ValidHeader() {
		// "System Failure,GNSS Failure" becomes "System Failure Valid,GNSS Failure Valid". The
		// last column has no comma, so its suffix is added after.
		return getCSV_Header().replace(",", " Valid,") + " Valid";
	}

	public String getCSV_Data() {
		// 30 columns: flags as 1 or 0, the fix type as its number 0 to 7. The "Magnetic Heading
		// Active" column holds magnetometersActive.
		return (systemFailure ? 1 : 0) + "," + (accelerometerSensorFailure ? 1 : 0) + "," + (gyroscopeSensorFailure ? 1 : 0) + ","
			+ (magnetometerSensorFailure ? 1 : 0) + "," + (pressureSensorFailure ? 1 : 0) + "," + (gnssFailure ? 1 : 0) + ","
			+ (accelerometerOverRange ? 1 : 0) + "," + (gyroscopeOverRange ? 1 : 0) + "," + (magnetometerOverRange ? 1 : 0) + ","
			+ (pressureOverRange ? 1 : 0) + "," + (minimumTemperatureAlarm ? 1 : 0) + "," + (maximumTemperatureAlarm ? 1 : 0) + ","
			+ (lowVoltageAlarm ? 1 : 0) + "," + (highVoltageAlarm ? 1 : 0) + "," + (gnssAntennaAlarm ? 1 : 0) + ","
			+ (dataOverflowAlarm ? 1 : 0) + "," + (orientationFilterInitialised ? 1 : 0) + "," + (insFilterInitialised ? 1 : 0) + ","
			+ (headingInitialised ? 1 : 0) + "," + (utcTimeValid ? 1 : 0) + "," + gnssFixType + ","
			+ (event1Flag ? 1 : 0) + "," + (event2Flag ? 1 : 0) + "," + (internalGnssActive ? 1 : 0) + ","
			+ (magnetometersActive ? 1 : 0) + "," + (velocityHeadingActive ? 1 : 0) + "," + (atmosphericAltitudeActive ? 1 : 0) + ","
			+ (externalPositionActive ? 1 : 0) + "," + (externalVelocityActive ? 1 : 0) + "," + (externalHeadingActive ? 1 : 0);
	}
}
