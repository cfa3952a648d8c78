package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
* Open serial passthrough window
*/
class SerialPassthroughListener extends SelectionAdapter {
    final Main main;

    SerialPassthroughListener(Main main) {
        this.main = main;
    }

    /**
     * open the serial passthrough user interface.
     */
    public void widgetSelected(final SelectionEvent e) {
        // Opens the single serial passthrough window that main holds, reusing it on each click.
        main.serialPassthrough.open();
    }
}
