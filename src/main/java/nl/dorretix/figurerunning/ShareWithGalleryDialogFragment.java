/*
 * Shows a progress dialog while FigureUploadTask sends the figure to the gallery, then reports the
 * outcome to the hosting activity, which must implement FigureShareListener. The instance is
 * retained across configuration changes, so a single task keeps running. A result that arrives
 * while no activity is attached is parked in result and hasResult and delivered in
 * onActivityCreated. Cancelling the dialog or destroying the fragment cancels the task.
 */
package nl.dorretix.figurerunning;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.figurerunning.app.R;

import nl.dorretix.figurerunning.model.Figure;

public class ShareWithGalleryDialogFragment extends DialogFragment {
    /**
     * Written by FigureUploadTask only when it finishes while detached.
     */
    protected String result;
    protected boolean hasResult;

    String artistName;
    Figure figure;
    String tags;

    private AsyncTask<Long, Void, String> uploadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        ShareDialogArgsBuilder.inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.progress_share_with_gallery));
        progressDialog.setOnCancelListener(new ShareDialogCancelListener(this));

        startUpload();

        return progressDialog;
    }

    private void startUpload() {
        // onCreateDialog runs again after each configuration change; this check keeps it to one
        // task.
        if (uploadTask == null) {
            uploadTask = new FigureUploadTask(this);
            uploadTask.execute();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (hasResult) {
            dismissWith(result);
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clears the dismiss message so that tearing down the retained fragment's view does
            // not dismiss the dialog.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelUpload();
    }

    final void dismissWith(String figureId) {
        // A null id, from failure or cancellation, is reported as onShareCancelled.
        if (figureId != null) {
            ((FigureShareListener) getActivity()).onShareCompleted(figureId);
        } else {
            ((FigureShareListener) getActivity()).onShareCancelled();
        }

        dismiss();
    }

    protected void cancelUpload() {
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
    }
}
