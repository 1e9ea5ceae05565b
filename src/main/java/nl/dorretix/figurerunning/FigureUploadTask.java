/*
 * Uploads a figure to the gallery off the UI thread for ShareWithGalleryDialogFragment. The
 * background step fills the fragment's figure with an artist, a distance and duration metadata map
 * and cleaned tags. It then loads the figure's track points from the content provider and sends it
 * with FigureUploader. The result is the server figure id, or null when the activity is gone, the
 * task was cancelled, the server call returned false or an IOException occurred. If the fragment
 * is detached on completion, the result is parked on it for onActivityCreated.
 */
package nl.dorretix.figurerunning;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nl.dorretix.figurerunning.api.FigureUploader;
import nl.dorretix.figurerunning.content.FigureProvider;
import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.qbusict.cupboard.QueryResultIterable;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

class FigureUploadTask extends AsyncTask<Long, Void, String> {
    final ShareWithGalleryDialogFragment fragment;

    FigureUploadTask(ShareWithGalleryDialogFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The Long parameters are passed on but never read; the figure comes from the fragment.
     */
    protected String doInBackground(Long... params) {

        return uploadInBackground(params);
    }

    protected void onPostExecute(String result) {
        onUploaded(result);
    }

    protected String uploadInBackground(Long... params) {
        String uploadResult = null;
        // These writes change the fragment's own figure object in place.
        fragment.figure.artist = new Player();

        fragment.figure.metadata = new HashMap<String, Object>();
        fragment.figure.metadata.put("distance", fragment.figure.distance);
        fragment.figure.metadata.put("duration", fragment.figure.time);

        fragment.figure.artist.name = fragment.artistName;

        if (null != fragment.tags) {
            // Split on commas and the spaces around them, dropping duplicate and blank tags
            Set<String> tagSet = new HashSet<String>(Arrays.asList(fragment.tags.split("\\s*,\\s*")));
            Iterator<String> it = tagSet.iterator();
            while (it.hasNext()) {
                if ("".equals(it.next().trim())) {
                    it.remove();
                }
            }
            // Example: "run, park, , run" splits into run, park, an empty string and run again.
            // The set drops the repeat and the loop drops the blank, leaving run and park in no
            // fixed order.
            fragment.figure.tags = new ArrayList<String>(tagSet);

            // The split already removes spaces beside commas, so this trim only affects the outer
            // ends of the whole input, as in the leading space of " run".
            for (int i = 0; i < fragment.figure.tags.size(); i++) {
                fragment.figure.tags.set(i, fragment.figure.tags.get(i).trim());
            }
        }

        // With no attached activity there is no context for the database or uploader. A cancelled
        // task also returns null here. The activity is read once, since it may detach meanwhile.
        Activity activity = fragment.getActivity();
        if (activity == null || isCancelled()) {
            return uploadResult;
        }

        // Points are copied into a list so the query result can be closed in the finally block
        // even when reading fails.
        List<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
        QueryResultIterable<TrackPoint> points = cupboard().withContext(activity).query(
                FigureProvider.pointUri, TrackPoint.class).withSelection("figureid = ?",
                String.valueOf(fragment.figure._id)).query();
        try {
            for (TrackPoint trackPoint : points) {
                trackPoints.add(trackPoint);
            }
        } finally {
            points.close();
        }

        fragment.figure.track = trackPoints;

        FigureUploader uploader = new FigureUploader(activity);
        try {
            // When this returns false, the result stays null.
            if (uploader.createFigureOnServer(fragment.figure)) {
                uploadResult = fragment.figure.figureId;
            }
        } catch (IOException e) {
            // The exception is only logged. The null result then reaches dismissWith, which
            // reports it as a cancellation.
            Log.e("FigureUploadFragment", "Failed to upload figure", e);
        }

        return uploadResult;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on the UI thread. If the retained fragment has no activity at this moment, result and
     * hasResult hold the outcome until onActivityCreated.
     */
    protected void onUploaded(String result) {
        super.onPostExecute(result);
        if (fragment.getActivity() != null) {
            fragment.dismissWith(result);
        } else {
            fragment.result = result;
            fragment.hasResult = true;
        }
    }
}
