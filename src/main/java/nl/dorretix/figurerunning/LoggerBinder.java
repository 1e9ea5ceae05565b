package nl.dorretix.figurerunning;

import android.os.Binder;

/**
 * Binder that gives access to the FigureLoggerService.
 *
 */
public class LoggerBinder extends Binder
{
	final FigureLoggerService service;
	
	public LoggerBinder(FigureLoggerService service) {
		this.service = service;
	}
	
	/**
	 * Returns the service object itself, so callers use it directly.
	 */
	public FigureLoggerService getService() {
		return service;
	}
}
