/*
 * Waits five seconds off the UI thread while a progress dialog shows, then dismisses the dialog
 * and calls the activity's onDelayElapsed.
 */
package nl.dorretix.figurerunning;

import android.app.ProgressDialog;
import android.os.AsyncTask;

class DelayTask extends AsyncTask<Void, Void, Void> {

    final FigureRunningMapActivity activity;
    final ProgressDialog progressDialog;

    DelayTask(FigureRunningMapActivity activity, ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    protected Void doInBackground(Void... params) {
        try {
            // An interrupt, such as one from cancel(true), ends the wait early; the swallowed
            // exception lets doInBackground return normally.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
        return null;
    }

    /**
     * Cancelling dismisses the dialog and restarts recording instead of calling onDelayElapsed.
     */
    protected void onCancelled() {
        super.onCancelled();
        progressDialog.dismiss();
        activity.startRecording();
    }

    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        activity.onDelayElapsed();
    }
}
