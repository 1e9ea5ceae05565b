/*
 * Zooms the map to level 18 and animates it to the track overlay's location.
 */
package nl.dorretix.figurerunning;

class ZoomToLocationRunnable implements Runnable {

    final FigureRunningMapActivity activity;

    ZoomToLocationRunnable(FigureRunningMapActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Any error, for example a missing map view, is swallowed and the runnable then does
        // nothing.
        try {
            activity.mapView.getController().setZoom(18);
            activity.mapView.getController().animateTo(activity.trackOverlay.getLocationGeoPoint());

        } catch (Throwable t) {
        }

    }
}
