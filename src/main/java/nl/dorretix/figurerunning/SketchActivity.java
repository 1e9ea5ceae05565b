/*
 * Sketch editor built around a map fragment on which the user draws a route. A fresh start either
 * joins a shared multiplay sketch by the key in the intent or loads the most recent figure. A
 * recreated activity gets its points and figure id back from the saved state. The drawing is
 * written to the database as a figure when the activity finishes (except in multiplay) and before
 * the publish screen opens. The publish screen (request 1) and the draft gallery (request 2)
 * report back through onActivityResult.
 */
package nl.dorretix.figurerunning;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.figurerunning.app.R;

import java.util.ArrayList;
import java.util.List;

import nl.dorretix.figurerunning.analytics.AnalyticsTracker;
import nl.dorretix.figurerunning.content.FigureProvider;
import nl.dorretix.figurerunning.fragment.DeleteSketchDialogFragment;
import nl.dorretix.figurerunning.fragment.AlertDialogFragment;
import nl.dorretix.figurerunning.fragment.ErrorDialogBuilder;
import nl.dorretix.figurerunning.fragment.ShareSketchFragment;
import nl.dorretix.figurerunning.fragment.SketchFragment;
import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.multiplay.MultiplayController;
import nl.dorretix.figurerunning.util.FigureDb;
import nl.dorretix.figurerunning.util.IoUtil;
import nl.dorretix.figurerunning.util.MapUtil;
import nl.dorretix.figurerunning.util.ThumbnailUtil;
import nl.dorretix.figurerunning.util.ToastUtil;

public class SketchActivity extends FigureBaseActivity {

	/**
	 * Null until a sketch is saved or loaded; after recreation only its _id is filled in.
	 */
	Figure figure;

	/**
	 * Map with path of sketch.
	 */
	SketchFragment sketchFragment;
	/**
	 * Kept so a running load can be cancelled when a new one starts or the activity ends.
	 */
	private AsyncTask<Long, Void, List<TrackPoint>> loadTask;

	private AsyncTask<String, Void, Boolean> saveTask;

	/**
	 * True for a multiplay session; such sketches are not saved locally when the activity
	 * finishes.
	 */
	private boolean fromMultiplay = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment);

		if (savedInstanceState == null) {

			final String multiplayKey = getIntent().getStringExtra("multiplay");

			sketchFragment = new SketchFragment();
			// The tag lets a recreated activity find this fragment again, because the fragment
			// manager restores it and this code does not add it a second time.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment, sketchFragment, "sketch").commit();

			if (multiplayKey != null) {
				fromMultiplay = true;
				joinMultiplay(multiplayKey);
			} else {
				fromMultiplay = false;
				figure = new TrackRecorder(this).getLatestFigure();
				if (figure != null) {
					loadFigure(figure._id);
				}
				ToastUtil.showToast(this, getString(R.string.sketch_howto));
			}

		} else {
			// Only the figure id is restored; the figure's other fields are not.
			fromMultiplay = savedInstanceState.getBoolean("fromMultiplay");
			if (savedInstanceState.containsKey("figure")) {
				figure = new Figure();
				figure._id = savedInstanceState.getLong("figure");
			}

			sketchFragment = (SketchFragment) getSupportFragmentManager()
					.findFragmentByTag("sketch");

			final ArrayList<TrackPoint> points = savedInstanceState
					.getParcelableArrayList("points");

			sketchFragment.setTrackPoints(points);
		}
	}

	private void joinMultiplay(String multiplayKey) {
		if (!IoUtil.isNetworkAvailable(this)) {
			final AlertDialogFragment dialog = new AlertDialogFragment(
					R.string.error_title,
					R.string.no_connection_sketch_shared,
					false);
			dialog.show(getSupportFragmentManager(), "dialog");
		} else {
			// misbruik saveTask voor het laden
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.loading_sketch));
			progressDialog.setCancelable(false);

			// Keeping the multiplay load in saveTask means the cancel calls in onPause and
			// onDestroy also stop it, and a repeated join cancels the previous one.
			if (saveTask != null) {
				saveTask.cancel(true);
			}

			final TrackRecorder recorder = new TrackRecorder(this);
			// A new local figure is created so the multiplay session has an id to store its points
			// under.
			final Figure fig = recorder.createFigure();
			final MultiplayController controller = new MultiplayController(this, fig._id);
			controller.createMultiplay(multiplayKey);
			saveTask = new SketchLoadTask(this, controller, fig, recorder, progressDialog);
			progressDialog.show();
			saveTask.execute();
		}
	}

	private void loadFigure(long figureId) {
		if (loadTask != null) {
			loadTask.cancel(true);
		}

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.loading));
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.loading_sketch));
		progressDialog.setCancelable(false);
		progressDialog.show();

		loadTask = new TrackLoadTask(this, progressDialog);
		// The current figure's id is preferred. onFigureSelected sets figure to the selected id
		// first, so both values match there.
		loadTask.execute(figure != null ? figure._id : figureId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		final List<TrackPoint> points = sketchFragment.getPoints();
		// The points are copied because the Bundle only accepts an ArrayList of parcelables.
		final ArrayList<TrackPoint> list = new ArrayList<TrackPoint>(
				points);
		outState.putParcelableArrayList("points", list);
		outState.putBoolean("fromMultiplay", fromMultiplay);
		if (figure != null) {
			outState.putLong("figure", figure._id);
		}
	}

	private Figure saveSketch(Figure fig, List<TrackPoint> points) {
		final ContentValues values = new ContentValues();
		final ContentResolver cr = getContentResolver();
		// A null figure means nothing is stored yet. A new row of type current sketch is inserted,
		// and its id is read from the returned URI before the points are saved under it.
		if (fig == null) {
			fig = new Figure();
			fig.type = Figure.TYPE_CURRENT_SKETCH;
			final ContentValues figValues = nl.qbusict.cupboard.CupboardFactory.cupboard().withEntity(Figure.class)
					.toContentValues(fig, values);
			fig._id = ContentUris.parseId(cr.insert(FigureProvider.figureUri,
					figValues));
		}

		FigureDb.saveTrackPoints(this, fig, points);

		return fig;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving only while finishing avoids a write on every pause, such as a rotation. The tasks
		// are cancelled first so they cannot change state during the save.
		if (isFinishing()) {
			if (saveTask != null) {
				saveTask.cancel(true);
			}

			if (loadTask != null) {
				loadTask.cancel(true);
			}

			// An empty new sketch creates no row, but an existing figure is saved even when its
			// points were cleared.
			if ((figure != null || !sketchFragment.getPoints().isEmpty()) && !fromMultiplay) {
				figure = saveSketch(figure, sketchFragment.getPoints());
				refreshThumbnail();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling again here also covers a destroy without finishing, such as a configuration
		// change.
		if (saveTask != null) {
			saveTask.cancel(true);
		}

		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final boolean success = super.onPrepareOptionsMenu(menu);
		if (menu == null) {
			return success;
		}

		final MenuItem publish = menu.findItem(R.id.menu_publish);
		final MenuItem delete = menu.findItem(R.id.menu_delete);

		// Returning false when the fragment or the items are missing keeps the menu from being
		// shown.
		if (sketchFragment == null || publish == null || delete == null) {
			return false;
		}

		final List<TrackPoint> points = sketchFragment.getPoints();
		// Publishing needs at least two points and deleting needs at least one; a single tapped
		// point enables delete but not publish.
		publish.setEnabled(points != null && points.size() >= 2);
		delete.setEnabled(points != null && !points.isEmpty());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			final com.actionbarsherlock.view.MenuItem item) {
		// The base result is ignored, so the home item reaches the default branch and returns
		// false.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.menu_delete:
			final DeleteSketchDialogFragment dialogFragment = new DeleteSketchDialogFragment();
			dialogFragment.show(getSupportFragmentManager(), "dialog");
			AnalyticsTracker.getInstance().trackPage("/sketch/delete");
			return true;
		case R.id.menu_publish:
			publishSketch();
			AnalyticsTracker.getInstance().trackPage("/sketch/publish");
			return true;
		case R.id.menu_load_sketch:
			openDraftGallery();
			AnalyticsTracker.getInstance().trackPage("/sketch/resumeDraft");
			return true;
		case R.id.menu_save_sketch:
			openPublish(false);
			AnalyticsTracker.getInstance().trackPage("/sketch/saveDraft");
			return true;
		default:
			return false;
		}
	}

	private void publishSketch() {
		// is this a new sketch or has a sketch been loaded?
		if (figure == null || figure.type == Figure.TYPE_CURRENT_SKETCH) {
			openPublish(true);
		} else {
			// A loaded sketch is shared through the share dialog fragment, which needs a logged-in
			// user; otherwise an error dialog asks for the email.
			if (!FigureRunningPreferencesActivity.isLoggedIn(this, false)) {
				ErrorDialogBuilder.newInstance(R.string.set_email_message_sketch).show(
						getSupportFragmentManager(), null);
			} else {				
				final ShareSketchFragment dialogFragment = new ShareSketchFragment(figure._id);
				// commitAllowingStateLoss lets this run from onActivityResult, which is called
				// before onResume and can come after the state was saved, when a plain commit
				// would throw.
				getSupportFragmentManager()
					.beginTransaction()
					.add(dialogFragment, "share")
					.commitAllowingStateLoss();
			}
		}
	}

	private void openDraftGallery() {
		final Intent intent = new Intent(this, GalleryActivity.class);
		intent.putExtra("type", Figure.TYPE_SKETCH);
		// Request code 2 is handled in onActivityResult by loading the chosen figure.
		startActivityForResult(intent, 2);
	}

	private void openPublish(boolean showShareDialog) {
		// save sketch
		figure = saveSketch(figure, sketchFragment.getPoints());
		refreshThumbnail();

		// open publish screen
		final Intent intent = new Intent(this, PublishActivity.class);
		intent.putExtra("figure", figure._id);
		intent.putExtra("type", Figure.TYPE_SKETCH);
		// PublishActivity returns its launch intent, so this flag comes back in onActivityResult
		// under request code 1.
		intent.putExtra("share_on_result", showShareDialog);
		startActivityForResult(intent, 1);
	}

	private void refreshThumbnail() {
		// make sure that the thumbnail viewpoint is set to all visible points
		final List<TrackPoint> points = sketchFragment.getPoints();
		// Zooming to every point before the capture makes the thumbnail show the whole sketch. The
		// view is then cropped to a square and handed to a new thread; nothing is stored if the
		// crop gives null.
		MapUtil.zoomToTrack(points, null, sketchFragment.getMapView(), false);
		final Bitmap viewImage = MapUtil.captureView(sketchFragment.getMapView());
		final Bitmap thumbnail = ThumbnailUtil.cropToSquare(this, viewImage);
		if (thumbnail != null) {
			new SketchThumbnailThread(this, thumbnail).start();
		}
	}

	Bitmap toGrayscale(Bitmap bmpOriginal) {
		final int width = bmpOriginal.getWidth();
		final int height = bmpOriginal.getHeight();

		// RGB_565 drops alpha, and a colour matrix with zero saturation maps each pixel to grey
		// while the original is drawn onto the new bitmap.
		final Bitmap bmpGrayscale = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		final Canvas c = new Canvas(bmpGrayscale);
		final Paint paint = new Paint();

		final ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0f);
		final ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				final boolean shareOnResult = data.getBooleanExtra(
						"share_on_result", false);
				// Setting the type to sketch makes publishSketch take its share-dialog branch
				// instead of opening the publish screen again. Without the flag, the sketch screen
				// closes.
				if (shareOnResult) {
					// hack to reuse share dialog
					figure.type = Figure.TYPE_SKETCH;
					publishSketch();
				} else {
					finish();
				}
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				// -1 is the default when the gallery returns no id.
				final long selectedFigureId = data.getLongExtra("figure", -1);
				onFigureSelected(selectedFigureId);
			}
			break;
		}
	}

	private void onFigureSelected(long selectedFigureId) {
		// A figure of type current sketch is deleted before switching; figures of any other type
		// are kept.
		if (figure != null && figure.type == Figure.TYPE_CURRENT_SKETCH) {
			FigureDb.deleteFigure(this, figure._id);
		}
		figure = new Figure();
		figure._id = selectedFigureId;
		loadFigure(selectedFigureId);
	}

	public void clearSketch() {
		// Removes the stored figure whatever its type, then resets so the next save inserts a new
		// row.
		if (figure != null) {
			FigureDb.deleteFigure(this, figure._id);
		}
		figure = null;
		sketchFragment.clearSketch();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// super.onStart still reports the activity to the tracker; this adds a page view for the
		// sketch screen.
		AnalyticsTracker.getInstance().trackPage("/sketch");
	}

}
