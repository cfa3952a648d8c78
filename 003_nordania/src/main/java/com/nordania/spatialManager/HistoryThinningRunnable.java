/*
 * Removes history points in place, then hands the thinned list to the history path.
 */
package com.nordania.spatialManager;

/*
 *  Thins out the position history by removing points closer than HISTORY_RESOLUTION to the last kept point.
 */
class HistoryThinningRunnable implements Runnable {
    final NtripClientListener parent;

    HistoryThinningRunnable(NtripClientListener parent){
        this.parent = parent;
    }

    public void run(){
        // Histories of ten or fewer points are left as they are, but the path is still given the
        // list.
        if(parent.main.positionHistory.size()>10){
            final double[] last = parent.main.positionHistory.get(0).asRadiansArray();
            int i=1;
            while(i<parent.main.positionHistory.size()){
                final double[] c = parent.main.positionHistory.get(i).asRadiansArray();
                // The squared difference of the first two radian coordinates is compared with
                // HISTORY_RESOLUTION; a point 0.001 away in both gives 2e-6. Each point is
                // measured against the last kept point, not its neighbour, and i-- followed by i++
                // rechecks the same index, which now holds the next point.
                if(Math.pow(c[0] - last[0], 2)+Math.pow(c[1] - last[1], 2) < Main.HISTORY_RESOLUTION)
                    parent.main.positionHistory.remove(i--);
                else {
                    last[0] = c[0];
                    last[1] = c[1];
                }
                i++;
            }
        }
        parent.main.positionHistoryPath.setPositions(parent.main.positionHistory);
    }
}
