/*
 * Base activity that gives its subclasses the same action bar home presentation and analytics
 * reporting. After creation it switches the bar to show the home logo and removes the home icon's
 * margins. On start and stop it reports the activity to the shared AnalyticsTracker instance. Taps
 * on the home item are consumed without any action.
 */
package nl.dorretix.figurerunning;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.figurerunning.app.R;

import nl.dorretix.figurerunning.analytics.AnalyticsTracker;

public class FigureBaseActivity extends SherlockFragmentActivity {
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
		
        // The home view id depends on the action bar implementation: the platform id is tried
        // first and the ActionBarSherlock id is the fallback. When neither exists, the margin
        // change is skipped.
        ImageView home = (ImageView) findViewById(android.R.id.home);
        if (home == null) {
            home = (ImageView) findViewById(R.id.abs__home);
        }
        
        if (home != null) {
            ViewGroup.LayoutParams lp = home.getLayoutParams();
            // Margins are only changed when the parent uses FrameLayout parameters, and the right
            // margin is left as it is.
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)lp;
                flp.bottomMargin = 0;
                flp.topMargin = 0;
                flp.leftMargin = 0;
                home.setLayoutParams(flp);
                home.invalidate();      
            }
        }	
    }	

	@Override
	public boolean onOptionsItemSelected(
			final com.actionbarsherlock.view.MenuItem item) {
	    switch (item.getItemId()) {
	    // Home taps are reported as handled but do nothing; any other item returns false so a
	    // subclass or the framework can handle it.
	    case android.R.id.home:
            return true;
	    }
        return false;
    }	

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with activityStopped in onStop, so the tracker sees each visible period of the
		// activity.
		AnalyticsTracker.getInstance().activityStarted(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().activityStopped(this);
	}

}
