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
		// The picker is closed before switching. positions maps the tapped row to a pencil colour,
		// so row 1 of {4,7} picks 7.
		dialog.dismiss();
		activity.setPencil(positions[position], false);
	}

	final FigureRunningMapActivity activity;
	final AlertDialog dialog;
	final int[] positions;

}
