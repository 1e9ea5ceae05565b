/*
 * Starts a multiplay sync through the activity's controller only when updatePending is set and
 * pendingUpdates is zero.
 */
package nl.dorretix.figurerunning;

class PendingUpdateRunnable implements Runnable {

	PendingUpdateRunnable(FigureRunningMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.updatePending && activity.pendingUpdates == 0) {
			activity.multiplayController.startSync(true);
		}
	}

	final FigureRunningMapActivity activity;

}
