/*
 * Handles the home screen sketch button by starting SketchActivity with no extras; it logs no
 * analytics page.
 */
package nl.dorretix.figurerunning.fragment;

import android.content.Intent;
import android.view.View;

import nl.dorretix.figurerunning.SketchActivity;

class SketchClickListener implements View.OnClickListener {

	private final HomeFragment owner;

	SketchClickListener(HomeFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(owner.getActivity(), SketchActivity.class);
		owner.startActivity(intent);
	}
	
}
