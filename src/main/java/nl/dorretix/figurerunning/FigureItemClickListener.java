package nl.dorretix.figurerunning;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class FigureItemClickListener implements AdapterView.OnItemClickListener {

	FigureItemClickListener(FigureRunningMapActivity activity, AlertDialog dialog, int[] positions) {
		this.activity = activity;
		this.dialog = dialog;
		this.positions = positions;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The picker is closed before switching. positions maps the tapped row to a figure index,
		// so row 1 of {4,7} shows 7.
		dialog.dismiss();
		activity.showFigure(positions[position], false);
	}

	final FigureRunningMapActivity activity;
	final AlertDialog dialog;
	final int[] positions;

}
