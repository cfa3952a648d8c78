package com.nordania.spatialManager;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
* Open configuration export window
*/
class ConfigurationExportListener extends SelectionAdapter {
    final Main main;

    ConfigurationExportListener(Main main) {
        this.main = main;
    }

    /**
     * open the configuration export user interface.
     */
    public void widgetSelected(SelectionEvent e) {
        // Reuses the export window held by main, so each click opens the same instance.
        main.configurationExport.open();
    }
}
