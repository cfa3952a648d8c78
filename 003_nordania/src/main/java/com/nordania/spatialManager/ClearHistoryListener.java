/*
 * Selection handler that clears the position history by queuing a ClearHistoryRunnable.
 */
package com.nordania.spatialManager;

import javax.swing.SwingUtilities;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearHistoryListener extends SelectionAdapter {
    final Main main;

    ClearHistoryListener(Main main) {
        this.main = main;
    }

    /**
     * clears the history and updates the path thereof
     */
    public void widgetSelected(final SelectionEvent e) {
        // The clearing is posted to the Swing event queue with invokeLater, not run on the thread
        // that delivered this selection event.
        SwingUtilities.invokeLater(new ClearHistoryRunnable(this));
    }
}
