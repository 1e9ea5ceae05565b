/*
 * Shows one saved figure on a map hosted through MapTabFragment, drawing the main track plus one
 * overlay per relay player. A MapGestureListener overlay turns horizontal swipes into onNext and
 * onPrevious calls on the GalleryListener. flipView, showNext and the bounce methods animate moves
 * between figures. The map's overlay list always ends with the gesture overlay followed by the
 * main track overlay, and per-player overlays are inserted before them. The options menu shares a
 * map screenshot, opens a figure info dialog, or passes a delete request to the listener.
 */
package nl.dorretix.figurerunning.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.figurerunning.app.R;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.dorretix.figurerunning.analytics.AnalyticsTracker;
import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.Multiplay;
import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.util.MapUtil;
import nl.dorretix.figurerunning.util.ShareHelper;
import nl.dorretix.figurerunning.widget.SafeViewFlipper;
import nl.dorretix.figurerunning.widget.TrackOverlay;

public class GalleryFragment extends MapTabFragment {

	private MapView mapView;
	private TrackOverlay trackOverlay;
	private Figure figure = null;
	private Multiplay multiplay;
	private Map<Player,List<TrackPoint>> tracks;
	private boolean noZoom;
	private ImageView imageView;
	private Animation slideInLeft;
	private Animation slideOutLeft;
	private Animation bounceLeft;
	private Animation slideInRight;
	private Animation slideOutRight;
	private Animation bounceRight;
	/**
	 * Package-private so that ShowNextRunnable can advance it.
	 */
	SafeViewFlipper flipper;
	/**
	 * Read by MapGestureListener. It is null until setListener is called and again after
	 * onDestroy, and every caller checks for null.
	 */
	GalleryListener listener;

	public GalleryFragment() {
		super(R.layout.gallery_tour, false, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a restored instance starts with noZoom true, so the first showFigure after
		// re-creation skips the automatic zoom to the tracks.
		noZoom = savedInstanceState != null ? savedInstanceState.getBoolean("nozoom", false) : false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onMapViewCreated(View view, Bundle savedInstanceState) {
		mapView = (MapView)view.findViewById(R.id.mapView);
		// Satellite mode follows the "satellite" default shared preference and is off when the
		// preference is unset.
		mapView.setSatellite(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("satellite", false));
		trackOverlay = new TrackOverlay(getActivity(), mapView);

		flipper = (SafeViewFlipper) view.findViewById(R.id.flipper);
		imageView = (ImageView) view.findViewById(R.id.imageView);

		slideInLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
    	slideInRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
    	slideOutLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
    	slideOutRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);

    	bounceLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce_left);
    	bounceRight = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce_right);

    	// The gesture overlay is added first and the main track overlay second; addTrackOverlays
    	// relies on these two staying the last entries of the list.
    	MapGestureListener gestureListener = new MapGestureListener(this);

    	mapView.getOverlays().add(gestureListener);
    	mapView.getOverlays().add(trackOverlay);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Overlays and references are dropped here, so showFigure, the bounce methods and sharing
		// all need onMapViewCreated to have run on the current view.
		mapView.getOverlays().clear();
		mapView = null;
		trackOverlay = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Always writes true, so any restored instance skips exactly one zoom.
		outState.putBoolean("nozoom", true);
	}

	public void showFigure(Figure figure, Multiplay multiplay, List<TrackPoint> track, Map<Player,List<TrackPoint>> relayTracks){
		this.figure = figure;
		this.multiplay = multiplay;
		// Player overlays are replaced before the main track is reset, and tracks is stored for
		// zoomToTracks and the info menu.
		addTrackOverlays(relayTracks);
		trackOverlay.clearTrack();
		trackOverlay.setTrack(track);
		tracks = relayTracks;
		// noZoom suppresses only this one zoom and is cleared right after.
		if (!noZoom) {
			zoomToTracks();
		}
		noZoom = false;

		// The lowest bit of moves chooses the end marker: an odd value such as 3 gets hattrick,
		// and an even value such as 4 gets figi.
		if((this.figure.moves & 1) == 1) {
			trackOverlay.setEndMarker(getResources().getDrawable(R.drawable.hattrick));
		} else {
			trackOverlay.setEndMarker(getResources().getDrawable(R.drawable.figi));
		}
	}

	private void zoomToTracks() {
		// Merges the main overlay's points with every relay player's track so the zoom covers all
		// of them. It reads the tracks map that showFigure stored.
		List points = new ArrayList(trackOverlay.getPoints());
		for(List<TrackPoint> playerTracks: tracks.values()) {
			points.addAll(playerTracks);
		}

		MapUtil.zoomToTrack(points, null, mapView, false);
	}

	private void addTrackOverlays(Map<Player,List<TrackPoint>> tracks) {
		List<Overlay> overlays = mapView.getOverlays();
		// keep only the gesture overlay and the main track overlay
		while(overlays.size() > 2) {
			overlays.remove(0);
		}
		TrackOverlay overlay;
		for(List<TrackPoint> plrTrack: tracks.values()) {
			overlay = new TrackOverlay(getActivity());
			overlay.setTrack(plrTrack);

			// Inserting at index 0 keeps the new player overlays ahead of the gesture and main
			// track overlays, which preserves the last-two rule used above.
			overlays.add(0, overlay);
		}

	}

	/**
	 * Captures the current flipper content as a bitmap and puts it in imageView. It then switches
	 * to child 1 with animations off, and sets the slide pair for the next flip: left uses slide
	 * in right with slide out left, otherwise the mirror pair.
	 */
	public void flipView(boolean left) {
		Bitmap bm = MapUtil.captureView(flipper);
		imageView.setImageBitmap(bm);

		flipper.setInAnimation(null);
		flipper.setOutAnimation(null);
		flipper.setDisplayedChild(1);

		if(left) {
			flipper.setInAnimation(slideInRight);
			flipper.setOutAnimation(slideOutLeft);
		} else {
			flipper.setInAnimation(slideInLeft);
			flipper.setOutAnimation(slideOutRight);
		}
	}

	/**
	 * Posting runs the flip on a later pass of the UI thread's message loop rather than inside the
	 * current call.
	 */
	public void showNext() {
		flipper.post(new ShowNextRunnable(this));
	}

	/**
	 * Re-zooms to the current tracks before playing the bounce animation; bounceRight does the
	 * same with the opposite animation.
	 */
	public void bounceLeft() {
		zoomToTracks();
		flipper.startAnimation(bounceLeft);
	}

	public void bounceRight() {
		zoomToTracks();
		flipper.startAnimation(bounceRight);
	}

	public void setListener(GalleryListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.gallery_tour_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_share:
			shareFigure();
			break;
		case R.id.menu_info:
			// Players are listed only for multiplay figures; otherwise the info dialog gets an
			// empty list.
			ArrayList<Player> plrz = new ArrayList<Player>();
			if(multiplay != null) {
				plrz.addAll(tracks.keySet());
			}

			DialogFragment dialog = new FigureInfoDialogFragment(figure, plrz);
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");
			AnalyticsTracker.getInstance().trackPage("/gallery/info");
			break;
		case R.id.menu_delete:
			if(listener != null) {
				listener.onDelete(figure);
			}
			break;
		}

		// Returns true for every item, including ids not matched above.
		return true;
	}

	private void shareFigure() {
		// The share image is a capture of the map view only, not the whole screen.
		Bitmap screenshot = MapUtil.captureView(mapView);
		ShareHelper.shareFigure(getActivity(), figure, screenshot);
		AnalyticsTracker.getInstance().trackPage("/gallery/share");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listener = null;
	}
}
