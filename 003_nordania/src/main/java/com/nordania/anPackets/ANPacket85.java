package com.nordania.anPackets;

///
/// \brief Basic auxiliary information (packet 85) packet
///
/// General information about temperatures
///
public class ANPacket85
{
	/* DATA */
	public float accelerometerTemperature[] = new float[3]; ///< Temperatures of accelerometer parts
	public float gyroscopeTemperature[] = new float[3]; ///< Temperatures of the gyroscope parts
	public float magnetometersTemperature;	///< Temperature of the magnetometers
	public float pressureTemperature;		///< Temperature of the barometric pressure sensor

	/* FUNCTIONS */
	///
	/// \brief Constructor
	///
	public ANPacket85()
	{
		// Java already zeroes new float arrays and fields, so this loop only restates the
		// defaults.
		for(int i = 0; i < 3; i++)
		{
			this.accelerometerTemperature[i] = 0;
			this.gyroscopeTemperature[i] = 0;
		}

		this.magnetometersTemperature = 0;
		this.pressureTemperature = 0;
	}

	///
	/// \brief Basic auxiliary information (packet 85) packet constructor
	///
	/// Takes anPacket and fills fields automatically. Packet must be of type 85.
	///
	public ANPacket85(ANPacket anPacket)
	{
		// The payload is eight consecutive little-width floats: accelerometer at bytes 0-11,
		// gyroscope at 12-23, then magnetometer at 24 and pressure sensor at 28, so it must hold
		// at least 32 bytes.
		for(int i = 0; i < 3; i++)
		{
			this.accelerometerTemperature[i] = TypeConversion.bytesToFloat(anPacket.data, 0+4*i);
			this.gyroscopeTemperature[i] = TypeConversion.bytesToFloat(anPacket.data,12+4*i);
		}

		this.magnetometersTemperature = TypeConversion.bytesToFloat(anPacket.data, 24);
		this.pressureTemperature = TypeConversion.bytesToFloat(anPacket.data, 28);
	}
}
