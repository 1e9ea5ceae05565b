package nl.dorretix.figurerunning;

import android.app.Dialog;
import android.view.View;

class Option10ClickListener implements View.OnClickListener {

	Option10ClickListener(FigureRunningMapActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Sets a time limit of 10, then closes the dialog that hosts this button.
		activity.setTimeLimit(10);
		dialog.dismiss();
	}

	final FigureRunningMapActivity activity;
	final Dialog dialog;

}
