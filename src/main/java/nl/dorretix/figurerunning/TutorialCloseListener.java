package nl.dorretix.figurerunning;

import android.view.View;

/**
 * OnClick listener which simply finishes the activity.
 *
 */
class TutorialCloseListener implements View.OnClickListener {
	final TutorialActivity activity;
	
	TutorialCloseListener(TutorialActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Closes the whole tutorial activity, not just the current page.
		activity.finish();
	}

}
