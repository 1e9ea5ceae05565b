package nl.dorretix.figurerunning;

import android.app.Dialog;
import android.view.View;

class Option20ClickListener implements View.OnClickListener {

	Option20ClickListener(FigureRunningMapActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Sets a time limit of 20, then closes the dialog that hosts this button.
		activity.setTimeLimit(20);
		dialog.dismiss();
	}

	final FigureRunningMapActivity activity;
	final Dialog dialog;

}
