/*
 * Shows the email and name preferences with their saved values as summaries and reacts to edits. A
 * new non-blank email removes the stored token and, if it differs from the saved one, starts a
 * device registration task. A blank email only removes the token. Static helpers read the same
 * shared preferences to report login state, return or obtain an auth token, and give the player
 * name and id.
 */
package nl.dorretix.figurerunning;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.figurerunning.app.R;

import nl.dorretix.figurerunning.analytics.AnalyticsTracker;
import nl.dorretix.figurerunning.api.ServiceFactory;

public class FigureRunningPreferencesActivity extends PreferenceActivity 
implements OnPreferenceChangeListener {
	private DialogPreference emailPreference;
	private Preference namePreference;
	private String email;
	private RegisterDeviceTask verifyTask;

	void showVerifyEmailDialog() {
		nl.dorretix.figurerunning.fragment.AlertDialogFragment dialog = new nl.dorretix.figurerunning.fragment.AlertDialogFragment(0, R.string.verify_email, false);
		dialog.createDialog(this).show();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	addPreferencesFromResource(R.xml.preferences);
    	email = getPreferenceManager().getSharedPreferences().getString("mp_email", "");
    	namePreference = findPreference("mp_name");
		emailPreference = (DialogPreference) findPreference("mp_email");
		
		// Summaries are set only when a value is saved; otherwise the defaults from the XML stay.
		String value = getPreferenceManager().getSharedPreferences().getString("mp_email", null);
		if (value != null) {
			emailPreference.setSummary(value);
		}
		
		value = getPreferenceManager().getSharedPreferences().getString("mp_name",null);
		if (value != null) {
			namePreference.setSummary(value);
		}
		
		emailPreference.setOnPreferenceChangeListener(this);
		namePreference.setOnPreferenceChangeListener(this);
    }

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public void onBackPressed() {
		// When this screen is hosted inside another activity, Back is passed to the host.
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
	
	public static Intent preferencesIntent(Context context) {
		// Limited to this package, so only this app's activity can match the action.
		Intent intent = new Intent("com.figurerunning.app.PREFERENCES");
		intent.setPackage(context.getPackageName());
		return intent;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().activityStarted(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().activityStopped(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A registration still running is cancelled when the screen is destroyed.
		if (verifyTask != null) {
			verifyTask.cancel(true);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		// Runs before the new value is saved and always returns true, so the value is always kept.
		// An email of only spaces trims to empty: the default summary comes back and the token is
		// removed. Any other email removes the token first, then verifyEmail compares it with the
		// stored value.
		if (emailPreference == preference) {
			if ("".equals(value.toString().trim())) {
				emailPreference.setSummary(R.string.pref_emailaddress_sum);
				clearToken();
			} else {
				getPreferenceManager().getSharedPreferences().edit().remove("token").commit();
				verifyEmail((String) value);
				emailPreference.setSummary((String) value);
			}
		} else if (namePreference == preference) {
			if (!"".equals(value)) {
				namePreference.setSummary((String)value);
			} else {
				namePreference.setSummary(R.string.pref_name_sum);
			}
		}
		return true;
	}
	
	private void verifyEmail(String email) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored email is still the old one here, because the change listener runs before the
		// new value is written. A new value that differs from the stored one only by surrounding
		// spaces starts no task, though the token was already removed.
		boolean verified = prefs.getString("mp_email", "").equals(email.trim());
		if (!verified) {
			verifyTask = new RegisterDeviceTask(this);
			verifyTask.execute(email);
		}
	}

	private void clearToken() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().remove("token").commit();
	}

	public static boolean isLoggedIn(Context context, boolean matchToken) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Logged in means the stored email is non-blank; with matchToken, a token must also be
		// stored.
		boolean loggedIn = !"".equals(prefs.getString("mp_email", "").trim());
		if (matchToken) {
			return loggedIn && prefs.contains("token");
		} else {
			return loggedIn;
		}
	}

	public static String getAuthToken(Context context) {
		// Returns null when no email is set, and the stored token when one exists. Otherwise it
		// returns the result of registering with the email and name, where the name defaults to
		// "Unknown".
		if (!isLoggedIn(context, false)) {
			return null;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String token = prefs.getString("token", null);
		if (token != null) {
			return token;
		}
		return ServiceFactory.register(context, prefs.getString("mp_email", null), prefs.getString("mp_name", "Unknown"));
	}

	public static String getPlayerName(Context context, String defaultName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("mp_name", defaultName);
	}
	
	public static long getPlayerId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 when no player id has been stored.
		return prefs.getLong("player_id", -1);
	}
}
