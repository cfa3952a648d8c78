package com.nordania.logConversion;

public class LogConversionTool implements LogConversionEvents {

	/**
	 * Set through the callback on the conversion thread and read by the main thread's polling loop,
	 * hence volatile.
	 */
	private volatile boolean finished = false;

	public static void main(String[] args) {

		if (args.length==0) {
			System.out.println("Need filename as argument");
			// Exits with status 0 even though no file was given.
			System.exit(0);
		}

		LogConversionTool logConversionTool = new LogConversionTool();

		// The constructor is expected to start the conversion and report through this object's
		// callbacks; main then polls until updateCompletion reports true.
		new LogConversion(args[0], logConversionTool, 
				16,
				new float[] {0,0,0},
				true,
				true,
				"Log Conversion Tool");

		// Wait for conversion to be complete
		while (!logConversionTool.finished) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt only prints the trace and polling continues until finished.
				e.printStackTrace();
			}			
		}
	}

	@Override
	public void updatePercentageCompletion(int percentage) {
		System.out.println(percentage + "% Complete");
	}

	@Override
	public void updateStatusMessage(String message) {
		System.out.println(message);
	}

	@Override
	public void updateCompletion(boolean complete) {
		this.finished = complete;
	}

}
