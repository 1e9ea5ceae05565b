package nl.dorretix.figurerunning;

import android.app.Dialog;
import android.view.View;

class Eraser20ClickListener implements View.OnClickListener {

	Eraser20ClickListener(FigureRunningMapActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Sets an eraser of 20 m, then closes the dialog that hosts this button.
		activity.setEraser(20);
		dialog.dismiss();
	}

	final FigureRunningMapActivity activity;
	final Dialog dialog;

}
