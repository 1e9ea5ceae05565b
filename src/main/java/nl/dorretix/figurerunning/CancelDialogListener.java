/*
 * Dialog click listener that closes its dialog whichever button was pressed, and changes nothing
 * in the activity.
 */
package nl.dorretix.figurerunning;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

	CancelDialogListener(FigureRunningMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
	}

	final FigureRunningMapActivity activity;

}
