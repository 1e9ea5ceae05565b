/*
 * Process-wide singleton that passes analytics work to one daemon worker thread through a queue
 * holding at most 25 tasks, so callers never wait on the analytics calls. activityStarted and
 * activityStopped count the running activities. A StartSessionTask is queued only when the count
 * goes from 0 to 1, and a StopSessionTask whenever a stop brings it to zero or below.
 */
package nl.dorretix.figurerunning.analytics;

import android.app.Activity;
import android.content.Context;

import com.figurerunning.app.R;
import com.google.a.a.a.i;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Adapter that simplifies tracking the user and app activity (page views, actions such as loading
 * a figure, etc).
 *
 */
public class AnalyticsTracker {

	public static AnalyticsTracker getInstance() {
		return instance;
	}

	/**
	 * Tracks a page view
	 *
	 * @param page page name
	 */
	public void trackPage(String page) {
		enqueue(new TrackPageTask(this, page));
	}

	public synchronized void activityStarted(Context context) {
		if (activityCount == 0) {
			// Read on the caller's thread. The application context is stored because the task may
			// run after the activity is gone.
			final String apiKey = context.getString(R.string.analytics_key);
			final Context applicationContext = context.getApplicationContext();
			enqueue(new StartSessionTask(this, apiKey, applicationContext));
		}
		activityCount++;
	}

	public synchronized void activityStopped(Activity activity) {
		activityCount--;
		// The count is clamped at zero. From 1, a stop gives 0 and queues one stop task, and a
		// further stop does the same again.
		if (activityCount <= 0) {
			activityCount = 0;
			enqueue(new StopSessionTask(this));
		}
	}

	private synchronized void enqueue(Runnable task) {
		// offer does not block; when 25 tasks are already waiting it returns false and this task
		// is dropped.
		queue.offer(task);
	}

	private AnalyticsTracker() {
		workerThread.setName("BackgroundQueue");
		workerThread.setDaemon(true);
		workerThread.start();
		i.a().a(true);
	}

	private static final AnalyticsTracker instance = new AnalyticsTracker();

	final BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(25);
	private final Thread workerThread = new Thread(new QueueWorker(this));
	private int activityCount = 0;

}
