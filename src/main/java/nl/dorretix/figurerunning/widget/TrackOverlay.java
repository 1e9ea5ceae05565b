/*
 * Draws a recorded track of TrackPoints on a map, plus optionally the current fix with its
 * accuracy circle, a head dot on the last point and a corner marker. Points arrive either all at
 * once through setTrack and addPoints, or singly through a bounded queue that drawTrack drains
 * during drawing. The points list is the lock taken by draw and by the methods that add, clear,
 * replace or hide points. A TrackRenderer turns points into paths: fully when the track changed or
 * the view moved, otherwise only for newly drained points. startLocationUpdates registers a
 * TrackLocationListener that writes lastLocation and waitingForFix here.
 */
package nl.dorretix.figurerunning.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import nl.dorretix.figurerunning.model.TrackPoint;

public class TrackOverlay extends Overlay {
	private final TrackRenderer renderer;
	private final float strokeWidth;
	private final float dotRadius;
	private final Paint accuracyFillPaint;
	private final Paint outlinePaint;
	private Drawable markerDrawable;
	private boolean showHeadMarker = false;
	private boolean locating = false;
	/**
	 * Radius in metres of the outline circle drawn when the accuracy colour is 0.
	 */
	private float eraserRadius = 0;

	private final List<TrackPoint> points;
	private final BlockingQueue<TrackPoint> pendingPoints;
	private final Context appContext;
	/**
	 * The area, at 1.5 times the view, that the segments were last built for; a change to it, or
	 * to lastTopLeft, forces a full rebuild.
	 */
	private Rect drawnRect = new Rect();
	private final Rect scratchRect = new Rect();
	private GeoPoint lastTopLeft;
	private final Point scratchPoint = new Point();
	Location lastLocation;
	boolean waitingForFix;
	private final LocationListener locationListener;
	private final Paint headPaint;
	/**
	 * Set whenever points are replaced, cleared or recoloured, so the next draw rebuilds every
	 * segment.
	 */
	private boolean dirty;

	boolean followLocation = false;
	MapView mapView;
	Runnable onFirstFix;

	private boolean visible = true;

	public TrackOverlay(final Context context) {
		points = new ArrayList<TrackPoint>();
		// 7 dp in pixels, used both as the track stroke and as the head dot's radius.
		strokeWidth = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 7.f, context
						.getResources().getDisplayMetrics());
		renderer = new TrackRenderer(strokeWidth);
		dirty = false;
		locationListener = new TrackLocationListener(this);
		headPaint = new Paint();
		dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.f,
				context.getResources().getDisplayMetrics());
		// Holds up to 10000 points in fair order; offers beyond that fail.
		pendingPoints = new ArrayBlockingQueue<TrackPoint>(10000, true);
		this.lastTopLeft = new GeoPoint(0, 0);
		this.appContext = context.getApplicationContext();

		accuracyFillPaint = new Paint();
		// A non-zero fill colour selects the filled dot style in drawAccuracy.
		accuracyFillPaint.setColor(0x1F6666FF);
		accuracyFillPaint.setStyle(Paint.Style.FILL);
		accuracyFillPaint.setAntiAlias(true);
		
		outlinePaint = new Paint();
		outlinePaint.setColor(0xFF000000);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2.f, context
				.getResources().getDisplayMetrics()));
		outlinePaint.setAntiAlias(true);

	}
	
	public TrackOverlay(Context context, MapView view) {
		this(context);
		this.mapView = view;
	}
	
	public void setMapView(MapView view) {
		this.mapView = view;
	}

	/**
	 * Never blocks: it returns false and drops the point when 10000 are already waiting. Queued
	 * points join the list only at the next draw.
	 */
	public boolean enqueuePoint(TrackPoint p) {
		return pendingPoints.offer(p);
	}

	/**
	 * Adds the points to the track at once (not through the queue), so callers that zoom to
	 * getPoints right after see them.
	 */
	public void addPoints(List<TrackPoint> track) {
		synchronized (points) {
			points.addAll(track);
			dirty = true;
		}
	}

	public void clearTrack() {
		synchronized (points) {
			points.clear();
			// Queued points are cleared too, so they do not reappear at the next draw.
			pendingPoints.clear();
			dirty = true;
		}
	}

	public synchronized void startLocationUpdates() {
		final LocationManager locMgr = (LocationManager) appContext
				.getSystemService(Context.LOCATION_SERVICE);
		// Re-arming waitingForFix lets the listener run onFirstFix on the first accepted fix.
		waitingForFix = true;
		// Updates are asked for at most every 1000 ms and every 1 m of movement.
		locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000l,
				1.f, locationListener);
		try {
			locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					1000l, 1.f, locationListener);
		} catch (IllegalArgumentException ex) {
			// ignore: network provider may not exist
		}

		// Seeds the fix with a last known location no older than 15000 ms, GPS first and then
		// network, or else null. E.g. a 20 s old GPS fix is passed over for a 10 s old network
		// one.
		lastLocation = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastLocation == null || lastLocation.getTime() < System.currentTimeMillis()-15000) {
			lastLocation = locMgr
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastLocation != null && lastLocation.getTime() < System.currentTimeMillis()-15000) {
				lastLocation = null;
			}
		}
		if (mapView != null) {
			mapView.postInvalidate();
		}
		// While locating is set, draw shows the accuracy circle.
		locating = true;
	}

	public synchronized void stopLocationUpdates() {
		final LocationManager locMgr = (LocationManager) appContext
				.getSystemService(Context.LOCATION_SERVICE);
		locMgr.removeUpdates(locationListener);
		locating = false;
	}
	
	public void setTrack(List<TrackPoint> track) {
		synchronized (points) {
			pendingPoints.clear();
			points.clear();
			points.addAll(track);
			dirty = true;
		}
	}

	public void setFollowLocation(boolean b) {
		followLocation = b;
	}
	
	@Override
	public void draw(final Canvas canvas, final MapView mapView,
			final boolean shadow) {
		// Nothing is drawn in the shadow pass, so each frame draws the overlay once.
		if (shadow || !visible)
			return;
		// save and restore keep drawAccuracy's clip from reaching later overlays.
		canvas.save();
		// The track is drawn under the list's lock, which clearing or replacing it also takes.
		synchronized (points) {
			drawTrack(canvas, mapView);
		}
		if (locating) {
			drawAccuracy(canvas, mapView);
		}
		if (markerDrawable != null) {
			drawMarker(canvas,mapView);
		}
		canvas.restore();
	}

	/**
	 * Draws the end marker at its intrinsic size in the canvas's top-right corner.
	 */
	private void drawMarker(Canvas canvas, MapView mapView) {
		int w = markerDrawable.getIntrinsicWidth();
		int h = markerDrawable.getIntrinsicHeight();
		int left = canvas.getWidth() - w;
		markerDrawable.setBounds(left,0,left+w,h);
		markerDrawable.draw(canvas);
	}

	void drawAccuracy(final Canvas canvas, final MapView mapView) {
		final Projection proj = mapView.getProjection();
		if (lastLocation != null) {
			int x, y;
			proj.toPixels(getLocationGeoPoint(), scratchPoint);
			x = scratchPoint.x;
			y = scratchPoint.y;
		
			// The colour is kept because setAlpha changes the paint's colour; it is put back after
			// drawing, so the next frame starts from it.
			int color = accuracyFillPaint.getColor();
			float radius = proj.metersToEquatorPixels(lastLocation
						.getAccuracy());
			// A large radius is drawn smaller on a canvas scaled up around the fix. E.g. radius
			// 5000 with minSide 1000 gives scale 8 and a drawn radius of 625.
			int minSide = Math.min(canvas.getWidth(), canvas.getHeight());
			int scale = 1;
			float scaledRadius = radius;
			while (scaledRadius > minSide) {
				scale *= 2;
				scaledRadius /= 2;
			}
			canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
			// Fill colour 0 switches to an outline-only circle of eraserRadius, at least 10 px.
			if (color != 0) {
				// The faint circle is drawn only when the accuracy is wider than the dot.
				if (radius > dotRadius) {
					accuracyFillPaint.setAlpha(0x32);
					canvas.save();
					canvas.scale(scale, scale, x, y);
					canvas.drawCircle(x, y, radius / scale, accuracyFillPaint);
					canvas.restore();
				}
				// The outline ring goes under a filled dot; network fixes get alpha 0xC0, and
				// other fixes keep the colour's own alpha.
				canvas.drawCircle(x, y, dotRadius, outlinePaint);
				accuracyFillPaint.setColor(color);
				if (LocationManager.NETWORK_PROVIDER.equals(lastLocation.getProvider())) {
					accuracyFillPaint.setAlpha(0xC0);
				}
				canvas.drawCircle(x, y, dotRadius, accuracyFillPaint);
				accuracyFillPaint.setColor(color);
			} else {
				// The eraser radius in metres is converted at the equator's scale.
				radius = proj.metersToEquatorPixels(eraserRadius);
				if (radius < 10) radius = 10;
				canvas.drawCircle(x, y, radius,outlinePaint);
			}
		}
	}

	public void setAccuracyColor(int accuracyColor) {
		accuracyFillPaint.setColor(accuracyColor);
		if (mapView != null) {
			// invalidate is meant for the UI thread, so this setter is too.
			mapView.invalidate();
		}
	}

	public synchronized void setOnFirstFix(Runnable runnable) {
		// Setting a callback also re-arms waiting, so it runs on the next accepted fix.
		onFirstFix = runnable;
		waitingForFix = true;
	}

	void drawTrack(final Canvas canvas, final MapView mapView) {
		final Projection proj = mapView.getProjection();
		// The geographic point at the screen's top-left corner; together with drawnRect it detects
		// panning and zooming.
		GeoPoint topLeft = proj.fromPixels(0, 0);
		// add all TrackPoints from pendingPoints

		// draw holds the list's lock, which hidePoints also takes.
		final int added = pendingPoints.drainTo(points);
		final int numPoints = points.size();

		Rect nextDrawnRect = computeVisibleRect(mapView, 1.5f, scratchRect);

		boolean forceDraw = (dirty || !nextDrawnRect.equals(drawnRect) || !topLeft
				.equals(lastTopLeft));
		// Without a forced rebuild, building restarts at the last old point so new lines join it.
		// E.g. 100 points with 3 just drained gives 96. An empty list before the drain gives -1,
		// which the renderer treats as a full rebuild.
		int firstNew = (forceDraw ? 0 : numPoints - added - 1);
		if (added > 0 || forceDraw) {
			dirty = false;
			renderer.updateSegments(points, proj, nextDrawnRect, firstNew);
			drawnRect = nextDrawnRect;
			lastTopLeft = topLeft;
			renderer.setStrokeWidth(strokeWidth);
		}
		// Cached segments are drawn every frame, even when nothing was rebuilt.
		renderer.drawSegments(canvas);

		// draw last point
		if (showHeadMarker && !points.isEmpty()) {
			final TrackPoint last = points.get(points.size() - 1);
			// The geo point is created before projecting, since it may not exist yet.
			last.createGeoPoint();
			proj.toPixels(last.geoPoint, scratchPoint);
			headPaint.reset();
			headPaint.setColor(last.color);
			headPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			headPaint.setAntiAlias(true);
			canvas.drawCircle(scratchPoint.x, scratchPoint.y,
					strokeWidth, headPaint);
		}
	}

	/**
	 * Returns the map's visible area in microdegrees, with longitude as x and latitude as y,
	 * centred on the map centre and scaled by overscan. E.g. a longitude span of 20000 at 1.5
	 * gives 15000 on each side. A null result makes it allocate a new Rect.
	 */
	Rect computeVisibleRect(final MapView mapView, final float overscan,
			Rect result) {
		if (result == null) {
			result = new Rect();
		}
		final int lonSpan = (int) (mapView.getLongitudeSpan() * overscan);
		final int latSpan = (int) (mapView.getLatitudeSpan() * overscan);
		final int centerLon = mapView.getMapCenter().getLongitudeE6();
		final int centerLat = mapView.getMapCenter().getLatitudeE6();
		result.set(centerLon - lonSpan / 2, centerLat - latSpan / 2, centerLon
				+ lonSpan / 2, centerLat + latSpan / 2);
		return result;
	}

	/**
	 * Converts the stored fix to microdegrees; null while there is no fix.
	 */
	public GeoPoint getLocationGeoPoint() {
		if (lastLocation != null) {
			return new GeoPoint((int) (lastLocation.getLatitude() * 1e6),
					(int) (lastLocation.getLongitude() * 1e6));
		}
		return null;
	}

	/**
	 * Returns the live list, so callers see later changes; it locks the overlay object, not the
	 * list that draw locks.
	 */
	public synchronized List<TrackPoint> getPoints() {
		return points;
	}

	/**
	 * The last drawn track point, or null when there is none.
	 */
	public GeoPoint getLastPoint() {
		synchronized (points) {
			if (points.isEmpty()) {
				return null;
			}
			final TrackPoint last = points.get(points.size() - 1);
			last.createGeoPoint();
			return last.geoPoint;
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e, final MapView mapView) {
		// Returns false, so touches are not treated as handled here.
		return false;
	}

	public void setEraserSize(float size) {
		this.eraserRadius = size;
	}

	public void setKeepOutside(boolean b) {
		renderer.setKeepOutside(b);
	}

	/**
	 * Any value above -1 replaces each segment's alpha at draw time.
	 */
	public void setAlpha(int i) {
		renderer.setAlpha(i);
	}

	/**
	 * A faded track is drawn without colour saturation, in greys.
	 */
	public void setFaded(boolean faded) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		renderer.paint.setColorFilter(faded ? new ColorMatrixColorFilter(matrix) : null);
	}

	/**
	 * Hides points by setting their colour to 0, which the renderer never draws. indexOf matches
	 * by equals, so only the first equal point in the list is recoloured, and points not found are
	 * ignored.
	 */
	public void hidePoints(List<TrackPoint> clearedPoints) {
		synchronized (points) {
			// Points still queued are taken in first, so they are cleared too.
			pendingPoints.drainTo(points);
			for (TrackPoint p : clearedPoints) {
				final int pIndex = points.indexOf(p);
				if (pIndex > -1) {
					points.get(pIndex).color = 0;
				}
			}
			dirty = true;
		}
	}

	public void setVisible(boolean val) {
		visible = val;
	}

	public void setEndMarker(Drawable d) {
		this.markerDrawable = d;
	}

	public void setPlayerMode(boolean b) {
		// Turns on the dot drawn at the track's last point.
		showHeadMarker  = b;
	}
}
