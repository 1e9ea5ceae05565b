/*
 * Builds a plain alert dialog whose title and message are string resource ids kept in the
 * fragment's arguments, so they are still there when the framework re-creates it through the empty
 * constructor. The positive button calls positiveListener, and a cancel button is added unless it
 * was turned off.
 */
package nl.dorretix.figurerunning.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.figurerunning.app.R;

public class AlertDialogFragment extends SherlockDialogFragment {

	private DialogInterface.OnClickListener positiveListener;

	public AlertDialogFragment() {
	}
	
	public AlertDialogFragment(int title, int message) {
		this(title, message, true);
	}
	
	/**
	 * Optionally disable the negative button / cancel action.
	 */
	public AlertDialogFragment(int title, int message, boolean negative) {
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("message", message);
		args.putBoolean("negative", negative);
		setArguments(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createDialog(getActivity());
	}
	
	/**
	 * Arguments that are missing read as 0, so a title id that is not above zero leaves the dialog
	 * untitled. The negative flag defaults to true when absent, for example in arguments built
	 * elsewhere.
	 */
	public Dialog createDialog(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		int title = getArguments().getInt("title");
		if(title > 0) {
			builder.setTitle(ctx.getString(title));
		}
		builder.setMessage(ctx.getString(getArguments().getInt("message")));
		builder.setPositiveButton(R.string.dialog_ok, positiveListener);
		if(getArguments().getBoolean("negative", true)) {
			builder.setNegativeButton(R.string.dialog_cancel, null);
		}
		return builder.create();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
