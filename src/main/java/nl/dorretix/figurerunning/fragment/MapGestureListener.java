/*
 * Map overlay that turns horizontal flings into gallery navigation: a right-to-left fling calls
 * onNext and a left-to-right fling calls onPrevious on the owner's listener.
 */
package nl.dorretix.figurerunning.fragment;

import android.view.MotionEvent;

import com.google.android.maps.MapView;

import nl.dorretix.figurerunning.widget.TapZoomOverlay;

class MapGestureListener extends TapZoomOverlay {

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private final GalleryFragment owner;

	MapGestureListener(GalleryFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean handleFling(MapView mapView, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean handled = false;
		// Flings that drift more than 250 px vertically are ignored. For example, x going from 400
		// to 250 (150 px) at velocity 300 with 40 px of drift counts as next. A recognised swipe
		// returns true even when no listener is set.
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			// Fling was really vertical.
		} else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			// right to left swipe
			if (owner.listener != null) {
				owner.listener.onNext();
			}
			handled = true;
		} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			if (owner.listener != null) {
				owner.listener.onPrevious();
			}
			handled = true;
		}

		return handled;
	}

}
