// Stand-in for Google Maps v1 (com.google.android.maps.Overlay), which no registry serves:
// something MapView draws over the map and hands touches to. By default it draws nothing and
// consumes nothing.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * @return true when the event is consumed, so overlays below do not see it
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
