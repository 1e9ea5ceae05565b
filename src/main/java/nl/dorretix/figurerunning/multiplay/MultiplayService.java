/*
 * Uploads a figure's unsent track points in the background after MultiplayController.startService
 * asks for it. IntentService handles each intent on its worker thread; the figure id comes from
 * the "figure" extra, and work is skipped when it is -1, no network is available or no auth token
 * is stored.
 */
package nl.dorretix.figurerunning.multiplay;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import nl.dorretix.figurerunning.FigureRunningPreferencesActivity;
import nl.dorretix.figurerunning.util.IoUtil;

public class MultiplayService extends IntentService {

    public MultiplayService() {
        super("Multiplayer");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long figureId = intent.getLongExtra("figure", -1);
        if (figureId != -1 && IoUtil.isNetworkAvailable(this)) {
            String token = FigureRunningPreferencesActivity.getAuthToken(this);
            if (token == null) {
                Log.e("MultiplayService", "No token for this device, not sending multiplay update");
            } else {
                MultiplayController controller = new MultiplayController(this, figureId);
                new TrackUploader().uploadTrack(token, controller);
            }
        }
    }

}
