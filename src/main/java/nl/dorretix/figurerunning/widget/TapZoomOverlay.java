/*
 * A map overlay that feeds each touch into a GestureDetector. Through a GestureForwarder it
 * centres on a double-tapped point and zooms in, or centres on a long-pressed point and zooms out.
 * The map view is stored weakly on each touch. The helpers do nothing for a null view and swallow
 * any error from the map controller. handleFling returns false, so flings are left unconsumed
 * unless a subclass overrides it.
 */
package nl.dorretix.figurerunning.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.lang.ref.WeakReference;

public class TapZoomOverlay extends Overlay {
	WeakReference<MapView> mapViewRef;
	final GestureDetector gestureDetector;
	
	protected void centerAndZoomOut(final MapView mv, final MotionEvent e) {
		centerOn(mv, e);
		zoomOut(mv);
	}

	protected boolean handleFling(MapView map, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * Centers the map on the event location and zooms in.
	 * 
	 * @return true
	 */
	protected boolean centerAndZoomIn(final MapView view, final MotionEvent e) {
		centerOn(view, e);
		zoomIn(view);

		return true;
	}

	protected void zoomIn(final MapView view) {
		if (view != null) {
			try {
				view.getController().zoomIn();
			} catch (final Throwable e) {

			}
		}
	}

	protected void zoomOut(MapView view) {
		if (view != null) {
			try {
				view.getController().zoomOut();
			} catch (final Throwable e) {

			}
		}
	}

	protected void centerOn(final MapView view, final MotionEvent e) {
		if (view != null) {
			// The event's screen pixels are turned into a geographic point through the map's
			// current projection.
			final GeoPoint point = view.getProjection().fromPixels(
					(int) e.getX(), (int) e.getY());
			try {
				view.getController().setCenter(point);
			} catch (final Throwable e1) {
			}
		}
	}

	public TapZoomOverlay() {
		super();
		gestureDetector = new GestureDetector(new GestureForwarder(this));
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event, MapView mapView) {
		// The reference is refreshed before the detector runs, so the forwarder's callbacks see
		// this touch's map.
		mapViewRef = new WeakReference<MapView>(mapView);
		return gestureDetector.onTouchEvent(event);
	}

}
