/*
 * Runnable that starts the given intent from the given activity, so an activity launch can be
 * posted to run later.
 */
package nl.dorretix.figurerunning;

import android.content.Intent;

class StartActivityRunnable implements Runnable {
	final FigureRunningActivity activity;
	final Intent intent;

	StartActivityRunnable(FigureRunningActivity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
