/*
 * Hosts a map activity inside a fragment by running it through a LocalActivityManager in a TabHost
 * with a hidden tab bar. Lifecycle callbacks forward create, resume, pause, stop and destroy to
 * the manager, whose state is saved and restored under "activityManagerState". The layout id and
 * the route and location flags travel in the arguments into FragmentMapActivity's intent. getView
 * returns the hosted activity's root view, and subclasses receive that view in onMapViewCreated.
 */
package nl.dorretix.figurerunning.fragment;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Fragment that runs a map activity as a child activity inside a hidden TabHost.
 */
public class MapTabFragment extends SherlockFragment {

	/**
	 * Created in onCreate; it must exist before onCreateView passes it to tabHost.setup.
	 */
	private LocalActivityManager activityManager;
	private TabHost tabHost;

	public MapTabFragment(int layout, boolean routeDisplayed, boolean locationDisplayed) {
		Bundle args = createArguments(layout, routeDisplayed, locationDisplayed);
		// Arguments already set are merged in after the defaults, so their values override layout,
		// route and location.
		if(getArguments() != null) {
			args.putAll(getArguments());
		}
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityManager = new LocalActivityManager(getActivity(), true);
		// Restores the child activity state that onSaveInstanceState stored; it is null on a first
		// start.
		Bundle state = savedInstanceState != null ? savedInstanceState.getBundle("activityManagerState") : null;
		activityManager.dispatchCreate(state);
	}

	@Override
	public void onResume() {
		super.onResume();
		activityManager.dispatchResume();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		tabHost = createTabHost();
		tabHost.setup(activityManager);
		Intent intent = FragmentMapActivity.createIntent(getActivity(),
				getArguments().getInt("layout"),
				getArguments().getBoolean("route"),
				getArguments().getBoolean("location"));
		// All arguments, including any a subclass adds, are copied into the intent extras of the
		// hosted activity.
		if(getArguments() != null) {
			intent.putExtras(getArguments());
		}

		// A single tab is added and selected, which starts the activity and places its view inside
		// tabcontent.
		TabHost.TabSpec mapSpec = tabHost.newTabSpec("map").setIndicator("map").setContent(intent);
		tabHost.addTab(mapSpec);
		tabHost.setCurrentTab(0);
		return tabHost;
	}

	/**
	 * TabHost.setup needs children with the framework tabs and tabcontent ids. The TabWidget is
	 * GONE, so only the content is visible.
	 */
	private TabHost createTabHost() {
		ViewGroup.LayoutParams fill = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		MapTabHost tabHost = new MapTabHost(this, getActivity(), null);
		tabHost.setLayoutParams(fill);
		tabHost.setId(android.R.id.tabhost);

		LinearLayout ll = new LinearLayout(getActivity());
		ll.setLayoutParams(new ViewGroup.LayoutParams(fill));
		tabHost.addView(ll);

		TabWidget tabWidget = new TabWidget(getActivity());
		tabWidget.setId(android.R.id.tabs);
		tabWidget.setVisibility(View.GONE);
		ll.addView(tabWidget);

		FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.setLayoutParams(new ViewGroup.LayoutParams(fill));
		frameLayout.setId(android.R.id.tabcontent);
		ll.addView(frameLayout);
		return tabHost;
	}

	@Override
	public final View getView() {
		// Returns the first child of tabcontent, which is the hosted activity's view, rather than
		// the TabHost, and throws while that child does not exist yet.
		FrameLayout tabContent = (FrameLayout) super.getView().findViewById(android.R.id.tabcontent);
		View mapView = tabContent.getChildAt(0);
		if(mapView == null) {
			throw new IllegalStateException("view is null");
		}
		return mapView;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// ensure onViewCreated is always called with the android.R.id.tabcontent's child as the root
		// element.
		onMapViewCreated(getView(), savedInstanceState);
	}

	/**
	 * Like onViewCreated, but it receives the hosted activity's view instead of the TabHost.
	 */
	protected void onMapViewCreated(View view, Bundle savedInstanceState) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("activityManagerState", activityManager.saveInstanceState());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passing isFinishing tells the manager whether the child activity should finish along
		// with its host.
		activityManager.dispatchPause(getActivity().isFinishing());
	}

	@Override
	public void onStop() {
		super.onStop();
		activityManager.dispatchStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		activityManager.dispatchDestroy(getActivity().isFinishing());
	}

	/**
	 * Produces the layout, route and location keys that onCreateView reads back.
	 */
	public static Bundle createArguments(int layout, boolean routeDisplayed, boolean locationDisplayed) {
		Bundle args = new Bundle();
		args.putInt("layout", layout);
		args.putBoolean("route", routeDisplayed);
		args.putBoolean("location", locationDisplayed);

		return args;
	}

}
