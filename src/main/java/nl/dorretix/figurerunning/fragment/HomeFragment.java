/*
 * Builds the home dashboard: four buttons wired to small click listener classes, plus a news
 * ticker. NewsTask reads newsProvider in the background and hands the resulting list to showNews.
 * Loading starts in onActivityCreated, after onCreateView has created both newsProvider and
 * newsFlipper. Flipping runs between onResume and onPause, and onPause also cancels any running
 * news task, so news is reloaded only when the activity is created again.
 */
package nl.dorretix.figurerunning.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.figurerunning.app.R;

import java.util.List;

import nl.dorretix.figurerunning.TutorialActivity;
import nl.dorretix.figurerunning.analytics.AnalyticsTracker;
import nl.dorretix.figurerunning.news.NewsFetcher;
import nl.dorretix.figurerunning.widget.SafeViewFlipper;

/**
 * This fragment is responsible for creating the home screen, which is displayed when starting the
 * application and gives access to the other application functions.
 */
public class HomeFragment extends SherlockFragment {
	
	/**
	 * Asynchronously fetches news items for display.
	 */
	private AsyncTask<Void, Void, List<String>> newsTask;
	
	/**
	 * Retrieves news items, either from cache or on-line.
	 */
	NewsFetcher newsProvider;
	
	/**
	 * Contains between {@code 0} and {@code n} news items to display.
	 */
	private SafeViewFlipper newsFlipper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home, container, false);
		resizeButtons(view);
		
		// NewsTask reads this field from a background thread, so it must be set before loadNews
		// runs.
		newsProvider = new NewsFetcher(getActivity().getApplicationContext());
		
		newsFlipper = (SafeViewFlipper) view.findViewById(R.id.flipper);
		// Each news item stays for 10 seconds (10 * 1000 ms). The slide-up in-animation starts 750
		// ms after the slide-down out-animation begins.
		newsFlipper.setFlipInterval(10 * 1000);
		Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
		in.setStartOffset(750);
		newsFlipper.setInAnimation(in);
		newsFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down));
		
		view.findViewById(R.id.run_figure).setOnClickListener(new RunFigureClickListener(this));
		view.findViewById(R.id.gallery).setOnClickListener(new GalleryClickListener(this));
		view.findViewById(R.id.sketch).setOnClickListener(new SketchClickListener(this));
		view.findViewById(R.id.about).setOnClickListener(new AboutClickListener(this));

		return view;
	}

	private void resizeButtons(View view) {
		// Resizes each button's top compound drawable (index 1 of left, top, right, bottom) to the
		// dashboard button size. getDimension returns pixels and the cast truncates, so 72.6
		// becomes 72.
		int[] btns = {R.id.run_figure, R.id.about, R.id.sketch, R.id.gallery};
		int size = (int) getResources().getDimension(R.dimen.dashboard_button_size);
		for(int res: btns) {
			Button btn = (Button) view.findViewById(res);
			Drawable d = btn.getCompoundDrawables()[1];
			d.setBounds(0, 0, size, size);
			// setCompoundDrawables uses the bounds set just above, unlike the intrinsic-bounds
			// variant.
			btn.setCompoundDrawables(null, d, null, null);
			btn.requestLayout();
		}
	}
	
	private void loadNews() {
		// Cancels a running task first so that only the newest task can deliver news.
		if(newsTask != null) {
			newsTask.cancel(true);
		}
		newsTask = new NewsTask(this);
		
		newsTask.execute();
		
	}
	
	void showNews(List<String> news) {
		// Stop flipping
		newsFlipper.stopFlipping();
		// Hide views
		if(newsFlipper.getChildCount() > 0) {
			Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
			newsFlipper.startAnimation(out);
		}
		
		// Remove old views
		newsFlipper.removeAllViews();
		// Dont't animate views.
		newsFlipper.setAnimateFirstView(false);
		// Create new views
		if(!news.isEmpty()) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for(String newsItem: news) {
				TextView view = (TextView) inflater.inflate(R.layout.news_item, newsFlipper, false);
				view.setText(newsItem);
				newsFlipper.addView(view);
			}
		}
		// Display new views
		try {
			Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
			newsFlipper.startAnimation(in);
			newsFlipper.startFlipping();
		}catch(Throwable t) {
		}
	}

	@Override  
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.home, menu);
	}
	
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
		case R.id.menu_settings:
			// The implicit preferences action is restricted to this app's own package, so no other
			// app can answer it.
			Intent intent = new Intent("com.figurerunning.app.PREFERENCES");
			intent.setPackage(getActivity().getPackageName());
			getActivity().startActivity(intent);
			AnalyticsTracker.getInstance().trackPage("/settings");
			break;
		case R.id.menu_tutorial:
			intent = new Intent(getActivity(), TutorialActivity.class);
			getActivity().startActivity(intent);
			AnalyticsTracker.getInstance().trackPage("/tutorial");
			break;
		default:
			// Returning false for unknown items lets other handlers process them.
			handled = false;
			
		}
		return handled;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadNews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		newsFlipper.startFlipping();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// A cancelled AsyncTask does not run onPostExecute, so results from a paused screen are
		// never shown.
		if(newsTask != null) {
			newsTask.cancel(true);
		}
		newsFlipper.stopFlipping();
	}
	
}
