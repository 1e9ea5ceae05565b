// Stand-in for Google Maps v1 (com.google.android.maps.MapActivity), which no registry serves:
// the activity that hosts a MapView, with the two hooks a map activity answers.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();

	protected boolean isLocationDisplayed() {
		return false;
	}
}
