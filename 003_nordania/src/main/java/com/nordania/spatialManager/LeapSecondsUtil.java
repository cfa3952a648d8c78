package com.nordania.spatialManager;

/**
 * Main creates one on a background thread at start; nothing reads it.
 */
public class LeapSecondsUtil {
	/**
	 * No fields, so constructing one has no effect.
	 */
	public LeapSecondsUtil() {
	}
}
