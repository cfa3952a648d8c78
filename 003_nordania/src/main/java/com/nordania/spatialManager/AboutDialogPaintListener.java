/*
 * Paints the logo image at the top-left corner of the about dialog on each paint event.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;

/**
* About dialog listener to paint the logo
*/
class AboutDialogPaintListener implements PaintListener {
    final TerminalListener parent;

    AboutDialogPaintListener(TerminalListener parent) {
        this.parent = parent;
    }

    public void paintControl(final PaintEvent e) {
        // A new image is loaded from the classpath resource on every paint and disposed right
        // after drawing, so no image handle is kept between paints.
        final Image logo = new Image(parent.main.display, Main.class.getResourceAsStream("/images/an_logo.png"));
        e.gc.drawImage(logo, 0, 0);
        logo.dispose();
    }
}
