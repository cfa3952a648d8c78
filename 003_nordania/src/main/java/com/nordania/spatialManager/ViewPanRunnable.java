package com.nordania.spatialManager;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;

/*
* Pans the view to the current position, or to a global view if there is no position.
*/
class ViewPanRunnable implements Runnable {
    final FirmwareUpdateListener parent;

    ViewPanRunnable(FirmwareUpdateListener parent) {
        this.parent = parent;
    }

    public void run() {
        final BasicOrbitView view = (BasicOrbitView) parent.main.worldWindCanvas.getView();

        // A position is taken as valid only when both latitude and longitude are nonzero; points
        // on the equator or the prime meridian fall back to the global view.
        if (parent.main.anPacket20.position[0] != 0 && parent.main.anPacket20.position[1] != 0) // only pan to
            // position if it is
            // valid.
            view.addPanToAnimator(new Position(LatLon.fromRadians(
                    parent.main.anPacket20.position[0], parent.main.anPacket20.position[1]),
                    10000), Angle.fromRadians(0), Angle.fromRadians(0), 1, 2000, false);
        else
            // pan to global view if the position is empty/invalid.
            view.addPanToAnimator(new Position(LatLon.fromRadians(0,0),
                    20000000), Angle.fromRadians(0), Angle.fromRadians(0), 1, 2000, false);
    }
}
