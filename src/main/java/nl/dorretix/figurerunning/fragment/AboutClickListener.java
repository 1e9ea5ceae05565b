/*
 * Handles the home screen's about button by swapping the owning HomeFragment out of the activity's
 * fragment container for a new AboutFragment, then logs an "/about" analytics page view.
 */
package nl.dorretix.figurerunning.fragment;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.figurerunning.app.R;

import nl.dorretix.figurerunning.analytics.AnalyticsTracker;

class AboutClickListener implements View.OnClickListener {

	private final HomeFragment owner;

	AboutClickListener(HomeFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		FragmentManager manager = owner.getSherlockActivity().getSupportFragmentManager();
        // Because the transaction is added to the back stack, pressing back reverses it and brings
        // the home fragment back.
        manager.beginTransaction().remove(owner).setTransition(
                FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.fragment,
                new AboutFragment()).addToBackStack(null).commit();
		AnalyticsTracker.getInstance().trackPage("/about");
	}
	
}
