/*
 * Executor task that hands one location fix to the logging service's onLocationChanged, reaching
 * the service through the listener that submitted it.
 */
package nl.dorretix.figurerunning;

import android.location.Location;

class LocationProcessRunnable implements Runnable
{
	final GpsLocationListener listener;
	final Location location;
	
	LocationProcessRunnable(GpsLocationListener listener, Location location)
	{
		this.listener = listener;
		this.location = location;
	}

	@Override
	public void run()
	{
		listener.service.onLocationChanged(location);
	}
}
