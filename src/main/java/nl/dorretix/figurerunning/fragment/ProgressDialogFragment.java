/*
 * Progress dialog whose message is a string resource id from the arguments, which survive
 * re-creation through the empty constructor.
 */
package nl.dorretix.figurerunning.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

@SuppressLint("ValidFragment")
public class ProgressDialogFragment extends SherlockDialogFragment {

	public ProgressDialogFragment() {
	}
	
	public ProgressDialogFragment(int title, int message) {
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("message", message);
		setArguments(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Not cancelable, so back presses and outside touches cannot dismiss it; the owner must
		// dismiss it.
		setCancelable(false);
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(getArguments().getInt("message")));
		return dialog;
	}

}
