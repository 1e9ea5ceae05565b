package nl.dorretix.figurerunning;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

/**
 * Turns the checked row of a single-choice AlertDialog list into an option value. For example, row
 * 2 with positions {0,3,5} selects 5.
 */
class ItemClickDialogListener implements DialogInterface.OnClickListener {

	ItemClickDialogListener(FigureRunningMapActivity activity, int[] positions) {
		this.activity = activity;
		this.positions = positions;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// The cast assumes this listener is only attached to an AlertDialog, because only that
		// type exposes the list view.
		AlertDialog d = (AlertDialog) dialogInterface;
		ListView list = d.getListView();
		int pos = list.getCheckedItemPosition();
		activity.setDistance(positions[pos]);
		dialogInterface.dismiss();
	}

	final FigureRunningMapActivity activity;
	final int[] positions;

}
