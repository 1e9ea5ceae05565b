// Stand-in for Google Maps v1 (com.google.android.maps.MapController), which no registry serves:
// moves and zooms its MapView. Moves are immediate (no animation).
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	/**
	 * Clamped to the zoom levels the map has; returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mapView.postInvalidate();
		return mapView.zoom;
	}

	public boolean zoomIn() {
		int old = mapView.zoom;
		return setZoom(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = mapView.zoom;
		return setZoom(old - 1) != old;
	}

	/**
	 * Picks the largest zoom at which both spans, around the current centre, fit in the view.
	 * Before the view has a size the spans are kept and applied once it gets one.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
			mapView.pendingSpan = new int[] { latSpanE6, lonSpanE6 };
			return;
		}
		int lat = mapView.center.getLatitudeE6();
		double width = Math.abs(lonSpanE6) / 360e6;
		double height = Math.abs(MapView.mercatorY(lat - latSpanE6 / 2) - MapView.mercatorY(lat + latSpanE6 / 2));
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM && (width * MapView.worldSize(zoom) > mapView.getWidth()
				|| height * MapView.worldSize(zoom) > mapView.getHeight())) {
			zoom--;
		}
		setZoom(zoom);
	}
}
