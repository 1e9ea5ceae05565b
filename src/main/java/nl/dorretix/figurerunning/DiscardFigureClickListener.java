package nl.dorretix.figurerunning;

import android.content.DialogInterface;

class DiscardFigureClickListener implements DialogInterface.OnClickListener {

	DiscardFigureClickListener(FigureRunningMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// Any button deletes the current figure and starts a new one because which is ignored,
		// then the dialog is closed.
		activity.discardFigure(true);
		dialogInterface.dismiss();
	}

	final FigureRunningMapActivity activity;

}
