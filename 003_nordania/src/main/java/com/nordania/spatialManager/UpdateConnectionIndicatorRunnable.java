/*
 * Runnable that calls Main's updateConnectionIndicator when run.
 */
package com.nordania.spatialManager;

/** Update the connection indicator */
class UpdateConnectionIndicatorRunnable implements Runnable {
  final Main main;

  UpdateConnectionIndicatorRunnable(Main main) {
    this.main = main;
  }

  public void run() {
    main.updateConnectionIndicator();
  }
}
