package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
* Open log converter window
*/
class LogConverterListener extends SelectionAdapter {
    final Main main;

    LogConverterListener(Main main) {
        this.main = main;
    }

    /**
     * open the log converter user interface.
     */
    public void widgetSelected(final SelectionEvent arg0) {
        // Opens main's log converter, which builds its window on first use.
        main.logConverter.open();
    }
}
