/*
 * Preferences screen for API 11 and up that sets up the platform action bar, whose home button
 * returns to the main activity.
 */
package nl.dorretix.figurerunning;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class FigureRunningApi11PreferencesActivity extends FigureRunningPreferencesActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpActionBar();
	}
	
	private void setUpActionBar() {
		ImageView home = (ImageView)findViewById(android.R.id.home);
		if (home != null) {
			ViewGroup.LayoutParams layoutParams = home.getLayoutParams();
			// Margins are cleared only when the home icon sits in a FrameLayout; any other layout
			// is left unchanged.
			if (layoutParams instanceof FrameLayout.LayoutParams) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
				params.bottomMargin = 0;
				params.topMargin = 0;
				params.leftMargin = 0;
				home.setLayoutParams(params);
				home.invalidate();
			}
		}
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | 
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP returns to an existing main activity instead of stacking a new one. Other
			// items return false without reaching the superclass.
			Intent intent = new Intent(this, FigureRunningActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		
		return false;
	}
}
