/*
 * A map tab holding a map view and a status text line. The status text is kept in a field, so it
 * can be set before the view exists and applied in onMapViewCreated. A MapViewListener receives
 * the map view whichever happens first: the view being created or the listener being set.
 */
package nl.dorretix.figurerunning.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.figurerunning.app.R;
import com.google.android.maps.MapView;

public class FigureMapFragment extends MapTabFragment {
    private String description;
    private MapView mapView;
    private TextView infoText;
    private MapViewListener mapViewListener;

    public FigureMapFragment() {
        super(R.layout.figurerun_mapview, false, true);
    }

    @Override
    public void onMapViewCreated(final View view, final Bundle savedInstanceState) {
        infoText = (TextView) view.findViewById(R.id.text);

        mapView = (MapView) view.findViewById(R.id.mapView);

        mapView.setBuiltInZoomControls(false);

        if (mapViewListener != null) {
            mapViewListener.onMapViewReady(mapView);
        }

        setStatusMessage(description);
    }

    /**
     * Null hides the text view. Until the view exists, the value is only stored.
     */
    public void setStatusMessage(final String description) {
        this.description = description;

        if (infoText != null) {
            if (description == null) {
                infoText.setVisibility(View.GONE);
            } else {
                infoText.setText(description);
                infoText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This only takes effect once the view exists; calls made before that are dropped.
     */
    public void setOnStatusClickListener(final View.OnClickListener listener) {
        if (infoText != null) {
            infoText.setOnClickListener(listener);
        }
    }

    public void setMapViewListener(final MapViewListener mapViewListener) {
        this.mapViewListener = mapViewListener;

        if (mapView != null && mapViewListener != null) {
            mapViewListener.onMapViewReady(mapView);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared so that setMapViewListener never hands out a map view from a destroyed layout.
        mapView = null;
    }
}
