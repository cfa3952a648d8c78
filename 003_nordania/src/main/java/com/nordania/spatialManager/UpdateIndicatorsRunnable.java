package com.nordania.spatialManager;

// update the indicators, status and time from the latest packet 20
class UpdateIndicatorsRunnable implements Runnable {

  final Main main;

  UpdateIndicatorsRunnable(Main main) {
    this.main = main;
  }

  public void run() {
    main.updateGnssFixIndicator();
    main.updateSystemHealthIndicator();
    main.updateHeadingIndicator();

    // update status
    main.status.update(main.anPacket20.status);

    // update time indicator
    main.gnssTime.update(main.anPacket20.unixTimeStamp + main.anPacket20.microseconds * 1E-6,
        main.deviceRunningTime);
  }
}
