/*
 * Handles the home screen run button by starting FigureRunningMapActivity with the logger, record
 * and continueFigure extras all true. Unlike the gallery and about buttons, it logs no analytics
 * page.
 */
package nl.dorretix.figurerunning.fragment;

import android.content.Intent;
import android.view.View;

import nl.dorretix.figurerunning.FigureRunningMapActivity;

class RunFigureClickListener implements View.OnClickListener {

	private final HomeFragment owner;

	RunFigureClickListener(HomeFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(owner.getActivity(), FigureRunningMapActivity.class);
		intent.putExtra("logger", true);
		intent.putExtra("record", true);
		intent.putExtra("continueFigure", true);
		owner.startActivity(intent);
	}
	
}
