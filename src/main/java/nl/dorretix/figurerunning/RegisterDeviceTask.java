/*
 * Registers the device with the server using the first string parameter. A progress dialog is
 * created in onPreExecute and dismissed when the task finishes or is cancelled; a successful
 * registration opens the verify-email dialog.
 */
package nl.dorretix.figurerunning;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.figurerunning.app.R;

import nl.dorretix.figurerunning.api.ServiceFactory;

class RegisterDeviceTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Set only in onPreExecute, which runs before onRegistered or onCancelled can dismiss it.
     */
    private ProgressDialog progressDialog;
    final FigureRunningPreferencesActivity activity;

    RegisterDeviceTask(FigureRunningPreferencesActivity activity) {
        this.activity = activity;
    }

    protected Boolean doInBackground(String... params) {
        return registerDevice(params);
    }

    protected void onPostExecute(Boolean result) {
        onRegistered(result);
    }

    protected Boolean registerDevice(String... params) {
        // Success means register returned any non-null value. params[0] must be present, or this
        // throws.
        return ServiceFactory.register(activity.getApplicationContext()
                , params[0], "Unknown") != null;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.register_device));
        progressDialog.show();
    }

    protected void onRegistered(Boolean result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        // The verify-email dialog is shown only after register returned non-null.
        if (result) {
            activity.showVerifyEmailDialog();
        }
    }

    protected void onCancelled() {
        super.onCancelled();
        progressDialog.dismiss();
    }
}
