/*
 * Receives location fixes for a TrackOverlay. It stores each accepted fix on the overlay and runs
 * the overlay's one-time first-fix callback. When following is on, it moves the map to fixes
 * outside the view, and it always asks the map to redraw.
 */
package nl.dorretix.figurerunning.widget;

import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.maps.GeoPoint;

class TrackLocationListener implements LocationListener {
	final TrackOverlay owner;
	private final Rect scratchRect;
	private long lastGpsTime;

	TrackLocationListener(TrackOverlay owner) {
		super();
		this.owner = owner;
		scratchRect = new Rect();
		lastGpsTime = 0;
	}

	@Override
	public void onLocationChanged(final Location loc) {
		if (loc == null)
			return;
		if (LocationManager.GPS_PROVIDER.equals(loc.getProvider())) {
			lastGpsTime = SystemClock.elapsedRealtime();
		}
		// A network fix is dropped when the stored fix came from another provider and a GPS fix
		// arrived under 15000 ms ago. E.g. GPS at t and network at t+5 s means the network fix is
		// ignored; at t+20 s it is accepted.
		if (!(LocationManager.NETWORK_PROVIDER.equals(loc.getProvider())
				&& owner.lastLocation != null
				&& !LocationManager.NETWORK_PROVIDER.equals(owner.lastLocation
						.getProvider()) && SystemClock.elapsedRealtime()
				- lastGpsTime < 15000l)) {
			owner.lastLocation = loc;
			// The callback runs once and is then cleared; with no callback set, the overlay stays
			// waiting.
			if (owner.waitingForFix) {
				if (owner.onFirstFix != null) {
					owner.onFirstFix.run();
					owner.onFirstFix = null;
					owner.waitingForFix = false;
				}
			}
		} else
			return;
		if (owner.followLocation && owner.mapView != null) {
			// The rect is in microdegrees with longitude as x and latitude as y, matching
			// contains(lon, lat). Only fixes outside the view move the map, zooming in to at least
			// level 18.
			owner.computeVisibleRect(owner.mapView, 1.f, scratchRect);
			int lat = (int) (loc.getLatitude() * 1e6), lon = (int) (loc
					.getLongitude() * 1e6);
			if (!scratchRect.contains(lon, lat)) {
				if (owner.mapView.getZoomLevel() < 18) {
					owner.mapView.getController().setZoom(18);
				}
				owner.mapView.getController().animateTo(
						new GeoPoint(lat, lon));
			}
		}
		if (owner.mapView != null) {
			// postInvalidate can be called from any thread, unlike invalidate.
			owner.mapView.postInvalidate();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
