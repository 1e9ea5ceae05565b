package nl.dorretix.figurerunning;

import android.app.Dialog;
import android.view.View;

class Eraser5ClickListener implements View.OnClickListener {

	Eraser5ClickListener(FigureRunningMapActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Sets an eraser of 5 m, then closes the dialog that hosts this button.
		activity.setEraser(5);
		dialog.dismiss();
	}

	final FigureRunningMapActivity activity;
	final Dialog dialog;

}
