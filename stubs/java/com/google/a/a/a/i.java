// Stand-in for the analytics library's tracker (com.google.a.a.a.i), which no registry serves:
// it logs each call and keeps nothing else.
package com.google.a.a.a;

import android.content.Context;
import android.util.Log;

public class i {
	private static final String TAG = "Analytics";
	private static final i instance = new i();

	/** The single tracker. */
	public static i a() {
		return instance;
	}

	/** Debug logging on or off. */
	public void a(boolean debug) {
		Log.d(TAG, "debug " + debug);
	}

	/** Starts a session with the account key, dispatching every period seconds. */
	public void a(String key, int period, Context context) {
		Log.d(TAG, "start session " + key + " dispatch " + period + " s");
	}

	/** A page view. */
	public void a(String page) {
		Log.d(TAG, "page " + page);
	}

	/** Sends what was tracked. */
	public void b() {
		Log.d(TAG, "dispatch");
	}

	/** Stops the session. */
	public void d() {
		Log.d(TAG, "stop session");
	}
}
