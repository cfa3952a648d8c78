/*
 * Holds one numbered threat position as latitude and longitude values.
 */
package com.nordania.spatialManager;

public class Threat
{
	int threatNumber;
	double latitude;
	double longitude;
	
	public Threat(int threatNumber, double latitude, double longitude)
	{
		this.threatNumber = threatNumber;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
