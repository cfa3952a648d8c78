/*
 * Reacts to the about dialog being disposed by disposing it and setting Main's aboutDialog
 * reference to null, so a later open can build a new one.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/*
* About window dispose, set about dialog to null
*/
class AboutDialogDisposeListener implements DisposeListener {
    final TerminalListener parent;

    AboutDialogDisposeListener(TerminalListener parent) {
        this.parent = parent;
    }

    public void widgetDisposed(final DisposeEvent disposeEvent) {
        parent.main.aboutDialog.dispose();
        parent.main.aboutDialog = null;
    }
}
