package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
* Open alignment configuration window
*/
class AlignmentConfigurationListener extends SelectionAdapter {
    final Main main;

    AlignmentConfigurationListener(Main main) {
        this.main = main;
    }

    /**
     * open the alignment configuration user interface.
     */
    public void widgetSelected(SelectionEvent e) {
        // Opens the single alignment configuration window that main holds, reusing it on each
        // click.
        main.alignmentConfiguration.open();
    }
}
