package com.nordania.spatialManager;

/**
 * Stand-in for the GNSS receiver maker's external loader data, sent line by line by
 * SkytraqFirmwareUpdate before a receiver firmware image. That data is the receiver maker's own
 * and cannot be had, so the array is empty: the update sends no loader lines.
 */
public class SkytraqLoaderData {
	public static String[] loaderData = {};
}
