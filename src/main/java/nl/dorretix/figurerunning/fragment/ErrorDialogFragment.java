/*
 * Error dialog that shows the message id taken from its arguments, with a cancel button and a
 * button that opens the preferences screen through PreferencesClickListener.
 */
package nl.dorretix.figurerunning.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.figurerunning.app.R;

public class ErrorDialogFragment extends DialogFragment {

    int messageId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateDialog, which reads messageId. Reading from the arguments also
        // restores the id after the fragment is re-created.
        ErrorDialogBuilder.injectArguments(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageId);
        builder.setNegativeButton(getString(R.string.dialog_cancel), null);
        builder.setPositiveButton(getString(R.string.open_preferences), new PreferencesClickListener(this));

        return builder.create();
    }

}
