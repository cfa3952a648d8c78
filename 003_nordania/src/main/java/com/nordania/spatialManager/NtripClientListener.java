/*
 * Selection handler that opens Main's NTRIP client window; HistoryThinningRunnable also holds one
 * only to reach Main.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/*
* Open the NTRIP client
*/
class NtripClientListener extends SelectionAdapter {
    final Main main;

    NtripClientListener(Main main) {
        this.main = main;
    }

    public void widgetSelected(final SelectionEvent e) {
        main.ntripclient.open();
    }
}
