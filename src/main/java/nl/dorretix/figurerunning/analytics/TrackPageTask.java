/*
 * Carries one page name from AnalyticsTracker.trackPage to the worker thread, where it is passed
 * to i.a().a.
 */
package nl.dorretix.figurerunning.analytics;

import com.google.a.a.a.i;

class TrackPageTask implements Runnable {

	TrackPageTask(AnalyticsTracker tracker, String page) {
		this.tracker = tracker;
		this.pageName = page;
	}

	@Override
	public void run() {
		i.a().a(pageName);
	}

	final AnalyticsTracker tracker;
	final String pageName;

}
