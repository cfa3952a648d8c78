package com.nordania.spatialManager;

/**
 * Fixed-length history of samples for the charts. It starts full of zeros, so the charts span
 * the whole x axis and peek() has a value before the first sample. The reader thread pushes and
 * the UI thread reads, so access is synchronized.
 */
public class LinkedList {
	private double[] samples;
	private int newest;

	public LinkedList(int capacity) {
		samples = new double[capacity];
		// The first push lands at index 0, and until then getArray() starts at index 0.
		newest = capacity - 1;
	}

	/**
	 * Stores the newest sample in place of the oldest.
	 */
	public synchronized void pushPop(double sample) {
		newest = (newest + 1) % samples.length;
		samples[newest] = sample;
	}

	public synchronized double peek() {
		return samples[newest];
	}

	/**
	 * Returns a copy of the samples, oldest first.
	 */
	public synchronized double[] getArray() {
		double[] array = new double[samples.length];
		// With capacity 5 and newest 1, oldest is 2: indices 2 to 4 are copied, then 0 to 1.
		int oldest = (newest + 1) % samples.length;
		System.arraycopy(samples, oldest, array, 0, samples.length - oldest);
		System.arraycopy(samples, 0, array, samples.length - oldest, oldest);
		return array;
	}
}
