/*
 * Asks the user to confirm clearing the sketch. Cancel just closes the dialog; Delete goes through
 * DeleteClickListener to onDeleteConfirmed.
 */
package nl.dorretix.figurerunning.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.figurerunning.app.R;

import nl.dorretix.figurerunning.SketchActivity;

public class DeleteSketchDialogFragment extends SherlockDialogFragment {
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.delete_sketch_title));
        builder.setMessage(getString(R.string.delete_sketch_message));
        builder.setNegativeButton(getString(R.string.dialog_cancel), null);
        builder.setPositiveButton(getString(R.string.delete), new DeleteClickListener(this));

        return builder.create();
    }

    /**
     * The host must be a SketchActivity, or the cast throws ClassCastException. The sketch is
     * cleared before the dialog closes.
     */
    protected void onDeleteConfirmed() {
        ((SketchActivity) getActivity()).clearSketch();

        dismiss();
    }
}
