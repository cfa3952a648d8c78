package com.nordania.anPackets;

/**
 * Raw sensors: accelerometers (m/s/s), gyroscopes (rad/s) and magnetometers (mG) at 0, 12 and 24,
 * then IMU temperature, pressure and pressure temperature floats at 36, 40 and 44. The 001/003
 * device sends these 48 bytes; the 002 device sends 52, one more float at 48.
 */
public class ANPacket28 {
	public float[] accelerometers;
	public float[] gyroscopes;
	public float[] magnetometers;
	public float imuTemperature;
	public float pressure;
	public float pressureTemperature;
	// Only in the 52-byte packet of the 002 device; 0 otherwise
	public float additionalSensor;

	public ANPacket28() {
		this.accelerometers = new float[3];
		this.gyroscopes = new float[3];
		this.magnetometers = new float[3];
	}

	/**
	 * The data must hold at least 48 bytes.
	 */
	public ANPacket28(ANPacket packet) {
		this();
		for (int i = 0; i < 3; i++) {
			this.accelerometers[i] = TypeConversion.bytesToFloat(packet.data, 4 * i);
			this.gyroscopes[i] = TypeConversion.bytesToFloat(packet.data, 12 + 4 * i);
			this.magnetometers[i] = TypeConversion.bytesToFloat(packet.data, 24 + 4 * i);
		}
		this.imuTemperature = TypeConversion.bytesToFloat(packet.data, 36);
		this.pressure = TypeConversion.bytesToFloat(packet.data, 40);
		this.pressureTemperature = TypeConversion.bytesToFloat(packet.data, 44);
		// A 48-byte packet leaves additionalSensor at 0, so its CSV column reads 0.0.
		if (packet.length >= 52) {
			this.additionalSensor = TypeConversion.bytesToFloat(packet.data, 48);
		}
	}

	/**
	 * Column order must match getCSV_Data one for one.
	 */
	public String getCSV_Header() {
		return "Accelerometer X,Accelerometer Y,Accelerometer Z,Gyroscope X,Gyroscope Y,Gyroscope Z,"
			+ "Magnetometer X,Magnetometer Y,Magnetometer Z,IMU Temperature,Pressure,Pressure Temperature,Additional Sensor";
	}

	/**
	 * Gyroscopes are written in degrees per second, as the 002 packet 20 CSV writes angular
	 * velocity.
	 */
	public String getCSV_Data() {
		// The float is multiplied by 180 first, then divided as a double. 1.0 rad/s is written as
		// 57.29577951308232.
		return accelerometers[0] + "," + accelerometers[1] + "," + accelerometers[2] + ","
			+ gyroscopes[0] * 180 / Math.PI + "," + gyroscopes[1] * 180 / Math.PI + "," + gyroscopes[2] * 180 / Math.PI + ","
			+ magnetometers[0] + "," + magnetometers[1] + "," + magnetometers[2] + ","
			+ imuTemperature + "," + pressure + "," + pressureTemperature + "," + additionalSensor;
	}
}
