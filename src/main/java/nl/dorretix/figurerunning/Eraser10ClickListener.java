package nl.dorretix.figurerunning;

import android.app.Dialog;
import android.view.View;

class Eraser10ClickListener implements View.OnClickListener {

	Eraser10ClickListener(FigureRunningMapActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Sets an eraser of 10 m, then closes the dialog that hosts this button.
		activity.setEraser(10);
		dialog.dismiss();
	}

	final FigureRunningMapActivity activity;
	final Dialog dialog;

}
