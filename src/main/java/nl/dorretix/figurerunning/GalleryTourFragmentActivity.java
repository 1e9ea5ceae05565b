/*
 * Steps through the gallery one figure at a time, in the order of a loader's cursor. The start
 * position comes from the "position" extra on first launch, or from saved state after recreation,
 * and is handed to the loader callbacks; if it is missing, onCreate throws. showCurrentFigure
 * loads the figure at the cursor's current row, with its own track points and any new multiplay
 * points, and passes them to the tour fragment. moveToPrevious and moveToNext move the cursor and
 * animate the change.
 */
package nl.dorretix.figurerunning;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.figurerunning.app.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.dorretix.figurerunning.analytics.AnalyticsTracker;
import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.multiplay.MultiplayController;

public class GalleryTourFragmentActivity extends FigureBaseActivity {

	protected Cursor cursor;
	TrackRecorder figureStore;
	
	private Figure currentFigure;
	private nl.dorretix.figurerunning.fragment.GalleryFragment tourFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment);
		
		int cursorPosition = -1;
		if (savedInstanceState == null) {
			tourFragment = new nl.dorretix.figurerunning.fragment.GalleryFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment, tourFragment).commit();
			cursorPosition = getIntent().getIntExtra("position", -1);
		} else {
			cursorPosition = savedInstanceState.getInt("position", -1);
			// After recreation the fragment already exists, so it is looked up instead of added;
			// the listener is attached again in both cases.
			tourFragment = (nl.dorretix.figurerunning.fragment.GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
		}
		
		tourFragment.setListener(new GalleryTourListener(this));
		if (cursorPosition == -1) {
			throw new IllegalStateException("Missing cursor position");
		}
		getSupportLoaderManager().initLoader(1, null, new GalleryLoaderCallbacks(this, cursorPosition));
		
		figureStore = new TrackRecorder(this);
	}

	protected void confirmDelete(Figure figure) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.delete_figurerun_title));
		builder.setMessage(getString(R.string.delete_figurerun_prompt));
		// A null listener makes Cancel only dismiss the dialog; the Delete button hands the figure
		// to DeleteFigureClickListener.
		builder.setNegativeButton(getString(R.string.dialog_cancel), null);
		builder.setPositiveButton(getString(R.string.delete), new DeleteFigureClickListener(this, figure));
		builder.create().show();
		AnalyticsTracker.getInstance().trackPage("/gallery/delete");
	}

	protected void showCurrentFigure() {
		// Does nothing until a cursor is set. It reads the _id column of the current row, and
		// getColumnIndexOrThrow throws if that column is missing.
		if (cursor != null) {
			long figureId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
			Figure figure = figureStore.loadFigure(figureId);
			
			MultiplayController multiplay = new MultiplayController(this, figure._id);
			Map<Player, List<TrackPoint>> newMultiplayPoints = null;
			if (multiplay.hasMultiplay()) {
				newMultiplayPoints = multiplay.loadNewTrackPoints(true);
			} else {
				newMultiplayPoints = new HashMap<Player, List<TrackPoint>>();
			}
			List<TrackPoint> allPoints = figureStore.loadSelfPoints(figureId);
			tourFragment.showFigure(figure, multiplay.getMultiplay(), allPoints, newMultiplayPoints);
			currentFigure = figure;
		}
	}

	protected void moveToPrevious() {
		// At the first row this bounces instead of moving. The old figure is hidden only if
		// one has been shown, and the direction is set first.
		if (cursor.getPosition() > 0) {
			cursor.moveToPrevious();
			if (currentFigure != null) {
				tourFragment.flipView(false);
				tourFragment.showNext();
			}
			showCurrentFigure();
		} else {
			tourFragment.bounceRight();
		}
	}

	/**
	 * Example: with 4 rows at position 3, the test 3 < 3 fails and the fragment bounces. At
	 * position 2, the cursor moves to 3 and the flip runs with true, the opposite of
	 * moveToPrevious.
	 */
	protected void moveToNext() {
		// At the last row this bounces instead of moving.
		if (cursor.getPosition() < cursor.getCount() - 1) {
			cursor.moveToNext();
			if (currentFigure != null) {
				tourFragment.flipView(true);
				tourFragment.showNext();
			}
			showCurrentFigure();
		} else {
			tourFragment.bounceLeft();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 0 is saved when no cursor exists yet, so recreation never hits the missing-position
		// exception in onCreate.
		if (cursor != null) {
			outState.putInt("position", cursor.getPosition());
		} else {
			outState.putInt("position", 0);
		}
	}
}
