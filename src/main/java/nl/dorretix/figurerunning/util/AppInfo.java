/*
 * Reads the app's own package metadata through PackageManager to report whether the build is
 * debuggable and which version name it carries.
 */
package nl.dorretix.figurerunning.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class AppInfo {
	/**
	 * Caches the debuggable flag across calls; null means it has not been looked up yet.
	 */
	private static Boolean debuggable = null;
	
	public static boolean isDebuggable(Context context) {
		if(debuggable == null) {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo;
			try {
				packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			} catch (NameNotFoundException e) {
				// A missing package reports false without filling the cache, so the next call
				// looks it up again.
				return false;
			}
			debuggable = (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		}		
		
		return debuggable;
	}
	
	public static String getVersionName(Context context) {
		PackageManager pm = context.getPackageManager();
		String versionName = null;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			// unknown package: no version name
		}
		return versionName;
	}
}
