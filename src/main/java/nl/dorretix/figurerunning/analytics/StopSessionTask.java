/*
 * Queued when the started-activity count reaches zero. On the worker thread it calls i.a().b() and
 * then i.a().d().
 */
package nl.dorretix.figurerunning.analytics;

import com.google.a.a.a.i;

class StopSessionTask implements Runnable {

	StopSessionTask(AnalyticsTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void run() {
		i.a().b();
		i.a().d();
	}

	final AnalyticsTracker tracker;

}
