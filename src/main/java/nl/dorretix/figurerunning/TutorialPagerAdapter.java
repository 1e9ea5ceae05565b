/*
 * Pager adapter for the tutorial: each row of tutorialPages becomes one TutorialPageFragment, and
 * the row count sets the number of pages. FragmentStatePagerAdapter may destroy pages that are out
 * of view and recreate them through getItem.
 */
package nl.dorretix.figurerunning;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.figurerunning.app.R;

class TutorialPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * The first two pages share one title string.
	 */
	private static final int[][] tutorialPages = new int[][]{
		// title, description, slide
		{R.string.tutorial1_title, R.string.tutorial1_text, R.drawable.tutorial1},
		{R.string.tutorial1_title, R.string.tutorial2_text, R.drawable.tutorial_artwork},
		{R.string.tutorial3_title, R.string.tutorial3_text, R.drawable.tutorial_button},
		{R.string.tutorial4_title, R.string.tutorial4_text, R.drawable.tutorial_pencil},
		{R.string.tutorial5_title, R.string.tutorial5_text, R.drawable.tutorial_colours},
		{R.string.tutorial6_title, R.string.tutorial6_text, R.drawable.tutorial_share}
	};
	
	public TutorialPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Every page is built with a border around its slide; position must be below getCount().
		return TutorialPageFragment.newInstance(tutorialPages[position][0], tutorialPages[position][1], tutorialPages[position][2], true);
 	}

	@Override
	public int getCount() {
		return tutorialPages.length;
	}

}
