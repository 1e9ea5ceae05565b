package nl.dorretix.figurerunning;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class PencilItemClickListener implements AdapterView.OnItemClickListener {

	PencilItemClickListener(FigureRunningMapActivity activity, AlertDialog dialog, int[] colors) {
		this.activity = activity;
		this.dialog = dialog;
		this.colors = colors;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The picker is closed before switching. colors maps the tapped row to a pencil colour,
		// so row 1 of {4,7} picks 7.
		dialog.dismiss();
		activity.setPencil(colors[position], false);
	}

	final FigureRunningMapActivity activity;
	final AlertDialog dialog;
	final int[] colors;

}
