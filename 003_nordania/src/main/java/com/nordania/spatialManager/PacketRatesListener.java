package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
* Open packet rates window
*/
class PacketRatesListener extends SelectionAdapter {
    final Main main;

    PacketRatesListener(Main main) {
        this.main = main;
    }

    /**
     * open the packet rates user interface.
     */
    public void widgetSelected(SelectionEvent e) {
        // Opens the single packet rates window that main holds, reusing it on each click.
        main.packetRates.open();
    }
}
