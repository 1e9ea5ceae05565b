/*
 * Overrides TapZoomOverlay's centerAndZoomOut hook, so that this gesture adds a sketch point at
 * the touch position in the parent fragment. The float coordinates are truncated to whole pixels.
 */
package nl.dorretix.figurerunning.fragment;

import android.view.MotionEvent;

import com.google.android.maps.MapView;

import nl.dorretix.figurerunning.widget.TapZoomOverlay;

class TouchListener extends TapZoomOverlay {
    final SketchFragment parent;

    TouchListener(final SketchFragment parent) {
        this.parent = parent;
    }

    @Override
    protected void centerAndZoomOut(final MapView mapView, final MotionEvent e) {
        parent.addPoint(mapView, (int) e.getX(), (int) e.getY());
    }
}
