/*
 * Selection handler that opens Main's firmware update window each time its control is selected.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
* Open firmware update window
*/
class FirmwareUpdateListener extends SelectionAdapter {
    final Main main;

    FirmwareUpdateListener(Main main) {
        this.main = main;
    }

    public void widgetSelected(final SelectionEvent arg0){
        main.firmwareUpdate.open();
    }
}
