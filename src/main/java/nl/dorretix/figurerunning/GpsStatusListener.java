/*
 * Callback that receives each new GPS signal grade.
 */
package nl.dorretix.figurerunning;

public interface GpsStatusListener
{
	public void onGpsStatusChanged(GpsStatus status);

}
