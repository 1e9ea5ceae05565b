/*
 * Restarts GPS updates on the service by stopping them and then starting them again.
 */
package nl.dorretix.figurerunning;

class LoggerTickRunnable implements Runnable
{
	final LoggerTimerTask task;
	
	LoggerTickRunnable(LoggerTimerTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		task.service.stopGpsUpdates();
		task.service.startGpsUpdates();
	}
}
