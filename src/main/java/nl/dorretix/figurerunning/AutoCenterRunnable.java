package nl.dorretix.figurerunning;

import android.os.SystemClock;

/**
 * Posted by MapTouchOverlay 15000 ms after each touch. Following comes back only when no later
 * touch happened meanwhile; the run posted for that touch acts instead.
 */
class AutoCenterRunnable implements Runnable {

	AutoCenterRunnable(FigureRunningMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.lastTouchTime > 0 && SystemClock.elapsedRealtime() - activity.lastTouchTime >= 15000) {
			activity.trackOverlay.setFollowLocation(true);
			activity.lastTouchTime = -1;
		}
	}

	final FigureRunningMapActivity activity;

}
