package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
* Open raw sensors graph window
*/
class RawSensorsGraphListener extends SelectionAdapter {
    final Main main;

    RawSensorsGraphListener(Main main) {
        this.main = main;
    }

    /**
     * open the raw sensor graph user interface.
     */
    public void widgetSelected(SelectionEvent e) {
        // Reuses the window held by main rather than building a new one on each click.
        main.rawSensorsGraph.open();
    }
}
