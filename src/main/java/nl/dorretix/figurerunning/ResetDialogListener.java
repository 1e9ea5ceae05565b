package nl.dorretix.figurerunning;

import android.content.DialogInterface;

class ResetDialogListener implements DialogInterface.OnClickListener {

	ResetDialogListener(FigureRunningMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		// Reset always returns to pencil 0, which stops the eraser, and the dialog is closed
		// before the activity changes.
		activity.setPencil(0, false);
	}

	final FigureRunningMapActivity activity;

}
