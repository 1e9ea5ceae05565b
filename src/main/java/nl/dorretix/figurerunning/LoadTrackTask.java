/*
 * Reloads the current figure's track for the map activity. In the background it resets activity
 * state, clears the track overlay and fills it from the recorder. Back on the UI thread it may
 * restart recording, then dismisses the dialog and zooms the map to the track location. It also
 * loads the sketch if there is one and refreshes the menu. A cancelled task only dismisses the
 * dialog.
 */
package nl.dorretix.figurerunning;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.List;

import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.TrackPoint;

class LoadTrackTask extends AsyncTask<Figure, Void, Void> {

    final FigureRunningMapActivity activity;
    final ProgressDialog progressDialog;
    final boolean resumeRecording;
    final Figure figure;

    LoadTrackTask(FigureRunningMapActivity activity, ProgressDialog progressDialog
            , boolean resumeRecording, Figure figure) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.resumeRecording = resumeRecording;
        this.figure = figure;
    }

    protected Void doInBackground(Figure... params) {

        // These calls run on a worker thread, so resetState and the overlay methods are used off
        // the UI thread.
        activity.resetState();

        activity.trackOverlay.clearTrack();

        // The track is loaded for activity.figure, not for the figure field or the ignored params.
        List<TrackPoint> track = activity.recorder.loadTrack(activity.figure);
        activity.trackOverlay.setTrack(track);

        return null;
    }

    protected void onCancelled() {
        super.onCancelled();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (resumeRecording) {
            activity.startRecording();
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (activity.mapView != null) {
            activity.zoomToFigure(activity.trackOverlay.getLocationGeoPoint(), true);
            activity.mapView.invalidate();
        }

        // The sketch comes from the figure given at construction.
        if (figure.sketch != null) {
            activity.loadSketch(figure.sketch);
        }
        activity.supportInvalidateOptionsMenu();
    }
}
