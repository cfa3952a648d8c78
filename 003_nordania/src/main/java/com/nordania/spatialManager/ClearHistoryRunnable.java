/*
 * Resets threatsLength to zero, empties the position history, gives the path the empty list,
 * removes the layer's renderables and redraws the globe canvas.
 */
package com.nordania.spatialManager;

class ClearHistoryRunnable implements Runnable {
    final ClearHistoryListener parent;

    ClearHistoryRunnable(ClearHistoryListener parent) {
        this.parent = parent;
    }

    public void run() {
        parent.main.threatsLength = 0;
        parent.main.positionHistory.clear();
        parent.main.positionHistoryPath.setPositions(parent.main.positionHistory);
        parent.main.positionHistoryLayer.removeAllRenderables();
        parent.main.worldWindCanvas.redraw();
    }
}
