/*
 * Queued by AnalyticsTracker.activityStarted when the first activity starts. On the worker thread
 * it passes the key, 60 and the context to i.a().a.
 */
package nl.dorretix.figurerunning.analytics;

import android.content.Context;

import com.google.a.a.a.i;

class StartSessionTask implements Runnable {

	StartSessionTask(AnalyticsTracker tracker, String apiKey, Context context) {
		this.tracker = tracker;
		this.apiKey = apiKey;
		this.context = context;
	}

	@Override
	public void run() {
		i.a().a(apiKey, 60, context);
	}

	final AnalyticsTracker tracker;
	final String apiKey;
	final Context context;

}
