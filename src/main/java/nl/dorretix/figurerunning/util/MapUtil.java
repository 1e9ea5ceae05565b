/*
 * Fits a MapView to the bounds of a track plus an optional current fix. Also snapshots a view's
 * drawing into a standalone bitmap.
 */
package nl.dorretix.figurerunning.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import nl.dorretix.figurerunning.model.TrackPoint;

public class MapUtil {
	public static void zoomToTrack(List<TrackPoint> trackPoints, GeoPoint fix, MapView mapView, boolean animate) {
		// The list is copied so that adding the fix leaves the caller's list unchanged.
		List<TrackPoint> boundingPoints = new ArrayList<TrackPoint>(trackPoints);
		if(fix != null) {
			TrackPoint tp = new TrackPoint();
			tp.geoPoint = fix;
			boundingPoints.add(tp);
		}
		// With fewer than two points there is no span to fit, so the map is left as it is.
		if(boundingPoints.size() >= 2) {
			Rect bounding = new Rect();
			// Bounds start at the opposite extremes so the first point sets every edge; longitudes
			// go into left/right and latitudes into top/bottom, in microdegrees.
			bounding.left = Integer.MAX_VALUE;
			bounding.right = Integer.MIN_VALUE;
			bounding.top = Integer.MAX_VALUE;
			bounding.bottom = Integer.MIN_VALUE;
			
			for(TrackPoint tp : boundingPoints) {
				if(tp.geoPoint == null) {
					tp.createGeoPoint();
				}
				bounding.left = Math.min(tp.geoPoint.getLongitudeE6(), bounding.left);
				bounding.right = Math.max(tp.geoPoint.getLongitudeE6(), bounding.right);
				bounding.top = Math.min(tp.geoPoint.getLatitudeE6(), bounding.top);
				bounding.bottom = Math.max(tp.geoPoint.getLatitudeE6(), bounding.bottom);
			}
			
			if(animate) {
				mapView.getController().animateTo(new GeoPoint(bounding.centerY(), bounding.centerX()));
			} else {
				mapView.getController().setCenter(new GeoPoint(bounding.centerY(), bounding.centerX()));
			}
			// For example, latitudes 52000000..52010000 and longitudes 4000000..4020000 center at
			// (52005000, 4010000) and zoom to a span of 10000 by 20000.
			mapView.getController().zoomToSpan(Math.abs(bounding.height()), Math.abs(bounding.width()));
		}
	}

	public static Bitmap captureView(View view) {
		// The cache settings are saved here and restored at the end, so the capture leaves the
		// view's drawing-cache state as it found it.
		boolean cacheEnabled = view.isDrawingCacheEnabled();
		int cacheQuality = view.getDrawingCacheQuality();		
		
		view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		view.setDrawingCacheEnabled(true);
		view.invalidate();
		
		// The cached bitmap belongs to the view, so a copy is returned; the result is null when no
		// cache could be built.
		Bitmap image = view.getDrawingCache(true);
		if(image != null) {
			image = image.copy(Bitmap.Config.ARGB_8888, false);
		}
		
		view.setDrawingCacheEnabled(cacheEnabled);
		view.setDrawingCacheQuality(cacheQuality);
		return image;
	}
}
