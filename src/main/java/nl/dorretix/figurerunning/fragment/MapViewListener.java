/*
 * Callback that receives a map view once it has been created.
 */
package nl.dorretix.figurerunning.fragment;

import com.google.android.maps.MapView;

public interface MapViewListener {
    public void onMapViewReady(MapView mapView);
}
