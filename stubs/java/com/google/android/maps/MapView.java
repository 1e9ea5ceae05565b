// Stand-in for Google Maps v1 (com.google.android.maps.MapView), which no registry serves: a plain
// view that keeps a centre and a zoom level, draws its overlays in order on a plain background (no
// tiles), hands touches to its overlays from last to first until one consumes them, and converts
// pixels and microdegrees with Web Mercator (256 px tiles, centre in the middle of the view).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 19;
	private static final double EARTH_CIRCUMFERENCE = 40075016.686;
	private static final double MAX_LATITUDE = 85.05112878;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private boolean satellite;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MIN_ZOOM;
	int[] pendingSpan;

	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double size = worldSize(zoom);
			out.x = (int) Math.round((mercatorX(in.getLongitudeE6()) - mercatorX(center.getLongitudeE6())) * size) + getWidth() / 2;
			out.y = (int) Math.round((mercatorY(in.getLatitudeE6()) - mercatorY(center.getLatitudeE6())) * size) + getHeight() / 2;
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize(zoom);
			double mx = mercatorX(center.getLongitudeE6()) + (x - getWidth() / 2) / size;
			double my = mercatorY(center.getLatitudeE6()) + (y - getHeight() / 2) / size;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
			return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round((mx - 0.5) * 360e6));
		}

		@Override
		public float metersToEquatorPixels(float meters) {
			return (float) (meters * worldSize(zoom) / EARTH_CIRCUMFERENCE);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	/** Width of the whole world in pixels at a zoom level. */
	static double worldSize(int zoom) {
		return 256.0 * (1 << zoom);
	}

	/** Longitude as a fraction of the world's width, 0 at -180. */
	static double mercatorX(int longitudeE6) {
		return longitudeE6 / 360e6 + 0.5;
	}

	/** Latitude as a fraction of the world's height, 0 at the top. */
	static double mercatorY(int latitudeE6) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitudeE6 / 1e6))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public int getLatitudeSpan() {
		return projection.fromPixels(0, 0).getLatitudeE6() - projection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() * 360e6 / worldSize(zoom));
	}

	/** Only the background shade shows it, as no tiles are drawn. */
	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	/** There are no zoom controls to show. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** There are no tiles to load. */
	public void preLoad() {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingSpan != null && w > 0 && h > 0) {
			int[] span = pendingSpan;
			pendingSpan = null;
			controller.zoomToSpan(span[0], span[1]);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xFF5A6B4E : 0xFFEDEAE2);
		// A copy, so an overlay may change the list while drawing.
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> copy = new ArrayList<Overlay>(overlays);
		for (int i = copy.size() - 1; i >= 0; i--) {
			if (copy.get(i).onTouchEvent(event, this)) {
				break;
			}
		}
		// The map takes every touch, so overlays see whole gestures.
		return true;
	}
}
