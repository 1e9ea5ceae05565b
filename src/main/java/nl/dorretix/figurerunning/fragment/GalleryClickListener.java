/*
 * Handles the home screen gallery button by starting GalleryActivity with the gallery figure type
 * in the "type" extra, then logs a "/gallery" analytics page view.
 */
package nl.dorretix.figurerunning.fragment;

import android.content.Intent;
import android.view.View;

import nl.dorretix.figurerunning.GalleryActivity;
import nl.dorretix.figurerunning.analytics.AnalyticsTracker;
import nl.dorretix.figurerunning.model.Figure;

class GalleryClickListener implements View.OnClickListener {

	private final HomeFragment owner;

	GalleryClickListener(HomeFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(owner.getActivity(), GalleryActivity.class);
		intent.putExtra("type", Figure.TYPE_GALLERY);
		owner.startActivity(intent);
		AnalyticsTracker.getInstance().trackPage("/gallery");
	}
	
}
