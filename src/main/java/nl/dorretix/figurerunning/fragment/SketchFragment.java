/*
 * Lets the user draw a sketch on a map as a list of track points. A TouchListener overlay turns a
 * gesture into addPoint, which converts screen pixels into a point in the current pencil color and
 * queues it on the TrackOverlay. Undo and clear rewrite that overlay's track. The overlay and map
 * view are rebuilt with each view and dropped in onDestroyView, and each new overlay gets a copy
 * of trackPoints. The pencil color survives recreation through the saved state.
 */
package nl.dorretix.figurerunning.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.figurerunning.app.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import nl.dorretix.figurerunning.analytics.AnalyticsTracker;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.widget.TapZoomOverlay;
import nl.dorretix.figurerunning.widget.TrackOverlay;

/**
 * Map where each long press adds a point in the current pencil color. It offers color choice, undo of the
 * last point and a jump to the current location.
 */
public class SketchFragment extends MapTabFragment {
    /**
     * The color for new points. It starts as dark gray, is restored from saved state and is
     * changed by the color dialog listeners.
     */
    int pencilColor;
    /**
     * Package-visible for MoveToLocationRunnable. It is null between onDestroyView and the next
     * onMapViewCreated.
     */
    MapView mapView;
    TrackOverlay sketchOverlay;
    /**
     * The last list given to setTrackPoints. It is copied into each new overlay, so the overlay
     * never holds this list itself.
     */
    private List<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
    /**
     * Overlay that routes long presses to addPoint.
     */
    private final TapZoomOverlay touchListener = new TouchListener(this);

    public SketchFragment() {
        super(R.layout.mapview, false, false);

        // Without this, onCreateOptionsMenu is not called and the sketch menu items never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pencilColor = getResources().getColor(R.color.pencil_dark_gray);
        // The overlay is also created here so getPoints and setTrackPoints have one before the
        // view exists.
        sketchOverlay = new TrackOverlay(getActivity());
    }

    public List<TrackPoint> getPoints() {
        // Returns null once the view is destroyed, since onDestroyView clears the overlay.
        return sketchOverlay != null ? sketchOverlay.getPoints() : null;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Fragment dialog = getSherlockActivity().getSupportFragmentManager().findFragmentByTag("dialog");

        // A recreated color dialog has no listener, because the listener is not kept in its
        // arguments, so a new one is attached here.
        if (dialog != null && dialog instanceof ColorPickerDialogFragment) {
            ((ColorPickerDialogFragment) dialog).setOnColorSelectedListener(new PencilColorListener(this));
        }

        if (savedInstanceState != null) {
            pencilColor = savedInstanceState.getInt("pencil");
        }
    }

    protected void addPoint(final MapView mapView, final int x, final int y) {
        // Screen pixels become a geographic point whose coordinates are integers in millionths of
        // a degree; for example, 52.3702 degrees is stored as 52370200.
        final GeoPoint geoPoint = mapView.getProjection().fromPixels(x, y);
        final TrackPoint trackPoint = new TrackPoint();

        trackPoint.color = pencilColor;
        trackPoint.timestamp = System.currentTimeMillis();
        trackPoint.latitude = geoPoint.getLatitudeE6();
        trackPoint.longitude = geoPoint.getLongitudeE6();

        sketchOverlay.enqueuePoint(trackPoint);

        // Gives long-press feedback to confirm the point was placed.
        getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        mapView.invalidate();
    }

    @Override
    protected void onMapViewCreated(final View view, final Bundle savedInstanceState) {
        mapView = (MapView) view.findViewById(R.id.mapView);

        // Satellite mode follows the "satellite" preference and is off by default.
        mapView.setSatellite(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("satellite", false));

        // onDestroyView dropped the overlay when this view replaces an earlier one.
        if (sketchOverlay == null) {
            sketchOverlay = new TrackOverlay(getActivity());
        }
        sketchOverlay.setMapView(mapView);
        sketchOverlay.setKeepOutside(true);

        // Clearing first stops a reused map view from holding overlays twice. The touch overlay is
        // added before the sketch overlay.
        mapView.getOverlays().clear();
        mapView.getOverlays().add(touchListener);
        mapView.getOverlays().add(sketchOverlay);

        if (trackPoints != null) {
            // A copy is passed, so changes to the overlay's list leave trackPoints as it was.
            sketchOverlay.setTrack(new ArrayList<TrackPoint>(trackPoints));
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true for the three handled items; any other item returns false so another
        // handler can take it.
        switch (item.getItemId()) {
        case R.id.menu_color:
            showColorDialog();

            AnalyticsTracker.getInstance().trackPage("/sketch/color");
            break;
        case R.id.menu_undo:
            undo();

            AnalyticsTracker.getInstance().trackPage("/sketch/undo");
            break;
        case R.id.menu_my_location:
            moveToLocation();

            AnalyticsTracker.getInstance().trackPage("/sketch/location");

            break;
        default:
            return false;
        }

        return true;
    }

    private void showColorDialog() {
        // Any dialog under the "dialog" tag is removed in the same transaction that shows the new
        // one, so only one stays open.
        final Fragment existingDialog = getSherlockActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        final FragmentTransaction transaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();

        if (existingDialog != null) {
            transaction.remove(existingDialog);
        }

        // Two colors with matching swatch drawables; the unlocked count of 2 makes both
        // selectable.
        final ColorPickerDialogFragment colorDialog = new ColorPickerDialogFragment(new int[] {
                getResources().getColor(R.color.pencil_dark_gray), getResources().getColor(R.color.pencil_light_gray) }, new int[] { R.drawable.pencil_dark_gray,
                R.drawable.pencil_light_gray }, 2);

        colorDialog.show(transaction, "dialog");
        // The listener is set on the new object directly. If the dialog is later recreated,
        // onActivityCreated attaches a PencilColorListener instead.
        colorDialog.setOnColorSelectedListener(new NewDialogPencilColorListener(this));
    }

    private void moveToLocation() {
        sketchOverlay.setAccuracyColor(Color.rgb(85, 85, 85));

        sketchOverlay.stopLocationUpdates();
        sketchOverlay.startLocationUpdates();

        // When the overlay gets its first location fix, MoveToLocationRunnable pans the map to it.
        sketchOverlay.setOnFirstFix(new MoveToLocationRunnable(this));
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("pencil", pencilColor);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Location updates stop with the view, so they do not outlive it.
        sketchOverlay.stopLocationUpdates();

        mapView.getOverlays().clear();
        mapView = null;
        // The overlay is dropped as well; onMapViewCreated builds a new one and refills it from
        // trackPoints.
        sketchOverlay = null;
    }

    private void undo() {
        // Works on a copy and removes only the last point: three points become two, and an empty
        // track is left as it is.
        final List<TrackPoint> track = new ArrayList<TrackPoint>(sketchOverlay.getPoints());

        if (!track.isEmpty()) {
            track.remove(track.size() - 1);

            sketchOverlay.setTrack(track);
            mapView.invalidate();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sketch, menu);
    }

    public void clearSketch() {
        // Needs the view to exist, since mapView and sketchOverlay are null after onDestroyView.
        sketchOverlay.clearTrack();
        mapView.invalidate();
    }

    public void setTrackPoints(final List<TrackPoint> trackPoints) {
        // Stored even before the view exists, so onMapViewCreated can apply it later.
        this.trackPoints = trackPoints;

        if (sketchOverlay != null) {
            sketchOverlay.setTrack(new ArrayList<TrackPoint>(trackPoints));
        }
    }

    public MapView getMapView() {
        return mapView;
    }
}
