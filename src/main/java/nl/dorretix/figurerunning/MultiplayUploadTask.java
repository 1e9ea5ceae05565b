/*
 * Starts a multiplayer run from the current figure. In the background it uploads the figure,
 * creates a multiplay session from the returned server id and marks the uploaded points as synced.
 * On the UI thread it then dismisses the progress fragment. On success it refreshes the menu and
 * multiplay state and shares the session key; on a null id or an IOException it shows an error
 * dialog.
 */
package nl.dorretix.figurerunning;

import android.os.AsyncTask;
import android.util.Log;

import com.figurerunning.app.R;

import java.io.IOException;
import java.util.List;

import nl.dorretix.figurerunning.api.FigureUploader;
import nl.dorretix.figurerunning.fragment.AlertDialogFragment;
import nl.dorretix.figurerunning.fragment.ProgressDialogFragment;
import nl.dorretix.figurerunning.model.TrackPoint;

class MultiplayUploadTask extends AsyncTask<Long, Void, Boolean> {

    final FigureRunningMapActivity activity;
    final ProgressDialogFragment progressFragment;

    MultiplayUploadTask(FigureRunningMapActivity activity
            , ProgressDialogFragment progressFragment) {
        this.activity = activity;
        this.progressFragment = progressFragment;
    }

    protected Boolean doInBackground(Long... params) {
        try {

            // These go up as the figure's track, so MultiplayService must not send them again.
            List<TrackPoint> sent = activity.recorder.loadTrack(activity.figure);
            FigureUploader uploader = new FigureUploader(activity.getApplicationContext());
            String figureId = uploader.uploadFigure(activity.figure._id);
            // A null id means the upload failed, and createMultiplay is then never called.
            if (figureId == null) {
                Log.e(FigureRunningMapActivity.class.getSimpleName(), "Could not upload figure for multiplay run");
                return false;
            }

            activity.multiplayController.createMultiplay(figureId);
            // The points were read before the upload, so any point recorded since then is not in
            // sent and stays unsynced.
            activity.multiplayController.markSynced(sent);
        } catch (IOException e) {
            Log.e(FigureRunningMapActivity.class.getSimpleName(), "Error creating multiplayer FigureRun", e);
            return false;
        }
        return true;
    }

    protected void onCancelled() {
        super.onCancelled();
        progressFragment.dismiss();
    }

    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        progressFragment.dismiss();
        // result is never null here, because every path of doInBackground returns true or false.
        if (result) {
            activity.supportInvalidateOptionsMenu();
            activity.refreshMultiplay();
            // The session was created on the worker thread before this UI-thread step reads it.
            activity.shareMultiplayKey(activity.multiplayController.getMultiplay().key);
        } else {
            AlertDialogFragment dialog = new AlertDialogFragment(R.string.error_title, R.string.error_create_multiplay);
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        }
    }
}
