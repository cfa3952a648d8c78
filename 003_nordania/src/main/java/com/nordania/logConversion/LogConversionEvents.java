package com.nordania.logConversion;

/**
 * Progress of a log conversion or playback, reported from its thread.
 */
public interface LogConversionEvents {
	/**
	 * Calls arrive on the conversion thread, not the caller's.
	 */
	void updatePercentageCompletion(int percentage);

	void updateStatusMessage(String message);

	void updateCompletion(boolean complete);
}
