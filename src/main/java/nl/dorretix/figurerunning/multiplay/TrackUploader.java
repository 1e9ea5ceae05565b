/*
 * Sends a figure's unsent local points to the figure service, then marks them synced. Each point
 * is stamped with the local player's id and name from preferences, or left as read when there is
 * no local player. Points are marked only after postTrackUpdate returns, so a RetrofitError leaves
 * them unsynced for the next upload; either way the method returns true.
 */
package nl.dorretix.figurerunning.multiplay;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nl.dorretix.figurerunning.api.ServiceFactory;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.qbusict.cupboard.QueryResultIterable;

import retrofit.RetrofitError;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class TrackUploader {

    public boolean uploadTrack(String token, MultiplayController controller) {
        Cursor cursor = controller.getUnsyncedCursor();
        List<TrackPoint> items;
        QueryResultIterable<TrackPoint> points;
        points = cupboard().withCursor(cursor).iterate(TrackPoint.class);
        items = new ArrayList<TrackPoint>(cursor.getCount());
        try {
            for (TrackPoint point : points) {
                point.player = controller.getLocalPlayer();
                if (point.player != null) {
                    point.playerId = point.player.playerId;
                    point.playerName = point.player.name;
                }
                items.add(point);
            }

            if (!items.isEmpty()) {
                // Needs the figure's game row, whose key addresses the server game; with no
                // unsynced points nothing is sent.
                ServiceFactory.getFigureService().postTrackUpdate(token, controller.getMultiplay().key, items);
                controller.markSynced(items);
            }
        } catch (RetrofitError e) {
            if (e.getResponse() != null) {
                Log.e("RunUploader", "Could not update track, response code is: " + e.getResponse().getStatus());
            } else {
                Log.e("RunUploader", "Could not update track", e);
            }
            return true;
        } finally {
            points.close();
        }
        return true;
    }

}
