package nl.dorretix.figurerunning;

import android.content.DialogInterface;

class ToggleDialogListener implements DialogInterface.OnClickListener {

	ToggleDialogListener(FigureRunningMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// Any button turns multiplay on because which is ignored, then the dialog is closed.
		activity.setMultiplayActive(true);
		dialogInterface.dismiss();
	}

	final FigureRunningMapActivity activity;

}
