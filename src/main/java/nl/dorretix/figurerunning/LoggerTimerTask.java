package nl.dorretix.figurerunning;

import java.util.TimerTask;

/**
 * Runs on the Timer thread, so the GPS restart is posted to service.handler.
 */
class LoggerTimerTask extends TimerTask
{
	final FigureLoggerService service;

	LoggerTimerTask(FigureLoggerService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public void run()
	{
		// Restart location updates on the handler's thread
		service.handler.post(new LoggerTickRunnable(this));
		
	}

}
