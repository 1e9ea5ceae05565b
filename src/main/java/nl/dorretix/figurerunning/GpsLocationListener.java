/*
 * Passes platform location callbacks on to the logging service. Each fix is graded by the service
 * and the grade is reported. Only fixes graded OK go to the service's executor, where their points
 * are processed off the callback thread. Provider on and off events report a status directly.
 */
package nl.dorretix.figurerunning;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class GpsLocationListener implements LocationListener
{
	final FigureLoggerService service;
	
	GpsLocationListener(FigureLoggerService service)
	{
		this.service = service;
	}

	@Override
	public void onLocationChanged(final Location location)
	{
		// This check comes before grading, so such fixes also leave the status unchanged and are
		// never submitted to an executor that is shutting down.
		if (!service.recording || service.executor.isShutdown() || service.executor.isTerminated()) {
			return; // Ignore futile locations
		}
		
		GpsStatus status = service.evaluateSignal(location);
		
		service.updateSignalStatus(status);
		
		// Push all point/distance processing onto the background thread
		if (status == GpsStatus.OK) {
			service.executor.submit(new LocationProcessRunnable(this, location));
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		service.updateSignalStatus(GpsStatus.DISABLED);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		// Until the next fix is graded, an enabled provider is reported as BAD_SIGNAL.
		service.updateSignalStatus(GpsStatus.BAD_SIGNAL);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
}
