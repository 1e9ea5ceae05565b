/*
 * Relays gestures detected for a TapZoomOverlay back to it, passing the map view the overlay
 * stored at its latest touch. A weak reference can return null, so the overlay's zoom and centre
 * helpers check for null before use.
 */
package nl.dorretix.figurerunning.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

class GestureForwarder extends GestureDetector.SimpleOnGestureListener {
	final TapZoomOverlay owner;
	GestureForwarder(TapZoomOverlay owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public boolean onDoubleTap(final MotionEvent e) {
		return owner.centerAndZoomIn(owner.mapViewRef.get(), e);
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
		// The fling is consumed only when handleFling returns true.
		return owner.handleFling(owner.mapViewRef.get(), e1, e2,velocityX,velocityY);
	}

	/**
	 * Centers the map on the press and zooms out.
	 */
	@Override
	public void onLongPress(final MotionEvent e) {
		owner.centerAndZoomOut(owner.mapViewRef.get(), e);
	}

}
