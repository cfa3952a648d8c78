/*
 * Selection handler that opens Main's terminal window; the about dialog listeners hold one only to
 * reach Main.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
* Open terminal
*/
class TerminalListener extends SelectionAdapter {
    final Main main;

    TerminalListener(Main main) {
        this.main = main;
    }

    /**
     * open the terminal user interface.
     */
    public void widgetSelected(final SelectionEvent e) {

      main.terminal.open();
    }
}
