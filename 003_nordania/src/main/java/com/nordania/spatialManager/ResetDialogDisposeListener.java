/*
 * On disposal of the reset dialog, disposes it and sets Main's resetDialog to null, so that field
 * shows no dialog until a new one is made.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
* Reset window dispose, set reset dialog to null
*/
class ResetDialogDisposeListener implements DisposeListener {
    final AlignmentConfigurationListener parent;

    ResetDialogDisposeListener(AlignmentConfigurationListener parent) {
        this.parent = parent;
    }

    public void widgetDisposed(DisposeEvent disposeEvent) {
        parent.main.resetDialog.dispose();
        parent.main.resetDialog = null;
    }
}
