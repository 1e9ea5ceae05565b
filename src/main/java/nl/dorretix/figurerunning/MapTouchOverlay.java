/*
 * On every map touch, stops the track overlay from following the location, records the touch time
 * and schedules the auto-center runnable, then passes the event to TapZoomOverlay.
 */
package nl.dorretix.figurerunning;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

import nl.dorretix.figurerunning.widget.TapZoomOverlay;

class MapTouchOverlay extends TapZoomOverlay {

    final FigureRunningMapActivity activity;

    MapTouchOverlay(FigureRunningMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        activity.trackOverlay.setFollowLocation(false);
        activity.lastTouchTime = SystemClock.elapsedRealtime();
        // Every touch posts another copy and none is removed here, so several may be pending 15
        // seconds apart from their touches.
        activity.handler.postDelayed(activity.autoCenterRunnable, 15000);
        return super.onTouchEvent(e, mapView);
    }
}
