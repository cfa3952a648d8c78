package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
* Open magnetic calibration window
*/
class MagneticCalibrationListener extends SelectionAdapter {
    
    final Main main;

    MagneticCalibrationListener(Main main) {
        this.main = main;
    }

    /**
     * open the magnetic calibration user interface.
     */
    public void widgetSelected(final SelectionEvent arg0) {
        // Opens the single magnetic calibration window that main holds, reusing it on each click.
        main.magneticCalibration.open();
    }


}
