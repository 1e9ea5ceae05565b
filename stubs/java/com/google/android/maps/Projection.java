// Stand-in for Google Maps v1 (com.google.android.maps.Projection), which no registry serves:
// converts between view pixels and microdegrees (MapView implements it with Web Mercator).
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	/**
	 * Fills out (or a new Point when out is null) with the view pixel of in, and returns it.
	 */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);

	float metersToEquatorPixels(float meters);
}
