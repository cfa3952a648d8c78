package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
* Open filter options window
*/
class FilterOptionsListener extends SelectionAdapter {
    final Main main;

    FilterOptionsListener(Main main) {
        this.main = main;
    }

    /**
     * open the filter options user interface.
     */
    public void widgetSelected(SelectionEvent e) {
        // Opens the single filter options window that main holds, reusing it on each click.
        main.filterOptions.open();
    }
}
