/*
 * Background task that loads the stored points of one figure, passed as the single Long argument,
 * into the map activity's ghost overlay. It then zooms the map to cover both the ghost and the
 * live track. It reads and writes the activity's recorder, overlays and map view directly, so
 * these must be set up before execute is called.
 */
package nl.dorretix.figurerunning;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.util.MapUtil;

class GhostSketchLoadTask extends AsyncTask<Long, Void, Void> {

    final FigureRunningMapActivity activity;

    GhostSketchLoadTask(FigureRunningMapActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Long... params) {

        // Runs off the UI thread and fills ghostOverlay there; the map is redrawn only in
        // onPostLoad.
        final List<TrackPoint> points = activity.recorder.loadSelfPoints(params[0]);
        // Clearing first makes each run replace the ghost instead of adding to an earlier load.
        activity.ghostOverlay.clearTrack();
        activity.ghostOverlay.addPoints(points);
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        onPostLoad(result);
    }

    protected void onPostLoad(final Void result) {
        super.onPostExecute(result);

        // With no map view the points stay loaded, but no zoom or redraw happens.
        if (activity.mapView != null) {
            final List<TrackPoint> totalList = new ArrayList<TrackPoint>(
                    activity.ghostOverlay.getPoints());
            // Ghost and track points are merged so the zoom fits both, together with the current
            // location point.
            totalList.addAll(activity.trackOverlay.getPoints());
            MapUtil.zoomToTrack(totalList, activity.trackOverlay.getLocationGeoPoint(), activity.mapView,
                    true);
            activity.mapView.invalidate();
        }
    }

}
