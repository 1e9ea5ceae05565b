/*
 * GPS signal grades; only OK lets a fix become a track point.
 */
package nl.dorretix.figurerunning;

public enum GpsStatus
{
	DISABLED, BAD_SIGNAL, WEAK, OK;
}
