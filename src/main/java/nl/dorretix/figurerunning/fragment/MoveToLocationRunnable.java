/*
 * Smoothly pans the sketch fragment's map to the overlay's current location point, reading both
 * fields at the moment it runs.
 */
package nl.dorretix.figurerunning.fragment;

class MoveToLocationRunnable implements Runnable {
    final SketchFragment fragment;

    MoveToLocationRunnable(final SketchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.mapView.getController().animateTo(fragment.sketchOverlay.getLocationGeoPoint());
    }
}
