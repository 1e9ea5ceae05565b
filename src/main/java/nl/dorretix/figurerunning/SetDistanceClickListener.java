package nl.dorretix.figurerunning;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

/**
 * Turns the checked row of a single-choice AlertDialog list into an option value. For example, row
 * 2 with distances {0,3,5} selects 5.
 */
class SetDistanceClickListener implements DialogInterface.OnClickListener {

	SetDistanceClickListener(FigureRunningMapActivity activity, int[] distances) {
		this.activity = activity;
		this.distances = distances;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// The cast assumes this listener is only attached to an AlertDialog, because only that
		// type exposes the list view.
		AlertDialog alertDialog = (AlertDialog) dialogInterface;
		ListView list = alertDialog.getListView();
		int pos = list.getCheckedItemPosition();
		activity.setDistance(distances[pos]);
		dialogInterface.dismiss();
	}

	final FigureRunningMapActivity activity;
	final int[] distances;

}
