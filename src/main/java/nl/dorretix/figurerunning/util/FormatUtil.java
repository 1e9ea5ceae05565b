/*
 * Turns distances, durations and timestamps into display strings.
 */
package nl.dorretix.figurerunning.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

public class FormatUtil {
	public static String formatDistance(float distance) {
		// Distance is in metres: 1234 gives "1.2 km" and 850 gives "850.0 m".
		if(distance >= 1000) {
			return String.format("%.1f km", distance/1000);
		} else {
			return String.format("%.1f m", distance);
		}
	}
	
	public static String formatDuration(long duration) {
		// Duration is in milliseconds; whole days, then hours, are taken off before minutes, and
		// seconds are dropped. For example, 90061000 gives "1d 1:01".
		long d = duration / (24L*60L*60L*1000L);
		duration -= d * 24L*60L*60L*1000L;

		long h = duration / (60L*60L*1000L);
		duration -= h * 60L*60L*1000L;
		
		long m = duration / (60L*1000L);
		
		if(d > 0) { 
			return String.format("%dd %d:%02d", d, h, m);
		} else {		
			return String.format("%d:%02d", h, m);
		}
	}
	
	public static String formatDate(Context context, long time) {
		return DateFormat.getDateFormat(context).format(new Date(time));
	}
}
