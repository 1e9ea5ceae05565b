/*
 * Runs one multiplay sync off the main thread: when a connection is up it downloads and stores new
 * remote points, only logging a RetrofitError, then reads back stored points newer than the
 * controller's lastId, leaving out own points. onPostExecute hands the result to the listener on
 * the main thread and may start the upload service.
 */
package nl.dorretix.figurerunning.multiplay;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;
import java.util.Map;

import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.model.TrackPoint;

import retrofit.RetrofitError;

class MultiplayUpdateTask extends AsyncTask<Void, Void, Map<Player, List<TrackPoint>>> {
    final MultiplayController controller;
    final boolean notifyServiceWhenDone;

    MultiplayUpdateTask(MultiplayController controller, boolean notifyServiceWhenDone) {
        this.controller = controller;
        this.notifyServiceWhenDone = notifyServiceWhenDone;
    }

    @Override
    protected Map<Player, List<TrackPoint>> doInBackground(Void... params) {
        if (controller.connectivity.getActiveNetworkInfo() != null
                && controller.connectivity.getActiveNetworkInfo().isConnected()) {
            try {
                controller.fetchRemoteTrack(true, false);
            } catch (RetrofitError e) {
                Log.e("MultiplayController", "Error updating", e);
            }
        }

        // Runs even offline, so points stored earlier still reach the listener.
        return controller.loadNewTrackPoints(false);
    }

    @Override
    protected void onPostExecute(Map<Player, List<TrackPoint>> result) {
        super.onPostExecute(result);
        if (controller.listener != null) {
            controller.listener.onMultiplayUpdated(controller, result);
        }
        if (notifyServiceWhenDone) {
            controller.startService();
        }
    }
}
