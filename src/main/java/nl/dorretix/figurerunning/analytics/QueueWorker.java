/*
 * Worker loop for AnalyticsTracker that takes queued tasks one at a time and runs them in queue
 * order until its thread is interrupted.
 */
package nl.dorretix.figurerunning.analytics;

class QueueWorker implements Runnable {

	QueueWorker(AnalyticsTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Runnable task = tracker.queue.take();
				task.run();
			} catch (InterruptedException e) {
				// re-assert interrupted status of the thread
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	final AnalyticsTracker tracker;
}
