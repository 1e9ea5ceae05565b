/*
 * Home screen: shows the home fragment, logs the page view on each start, and opens the tutorial
 * once on the first launch.
 */
package nl.dorretix.figurerunning;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.actionbarsherlock.view.MenuItem;
import com.figurerunning.app.R;

import nl.dorretix.figurerunning.analytics.AnalyticsTracker;

public class FigureRunningActivity extends FigureBaseActivity {

	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment);

		// After recreation the fragment manager restores the existing fragment, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment, new nl.dorretix.figurerunning.fragment.HomeFragment()).commit();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Taps on the home icon are consumed and do nothing.
		if (item.getItemId() == android.R.id.home) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackPage("/home");
	}

	@Override
	protected void onResume() {
		super.onResume();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean first = prefs.getBoolean("first_start", true);
		// The flag is written before the tutorial opens, so the tutorial shows at most once; the
		// launch is posted so it runs after onResume returns.
		if (first) {
			prefs.edit().putBoolean("first_start", false).commit();
			final Intent intent = new Intent(this, TutorialActivity.class);
			handler.post(new StartActivityRunnable(this, intent));
		}
	}
}
