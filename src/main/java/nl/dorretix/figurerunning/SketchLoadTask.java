/*
 * Loads a sketch through multiplay in the background. It asks the multiplay controller to fetch
 * the remote track, marks every point of the figure as the local player's, and reads those points
 * into memory. It then deletes the figure from the database, so the points live on only in the
 * task. Back on the UI thread it hands the points to the sketch fragment and zooms the map to
 * them. A Retrofit failure yields false and an error toast; cancelling deletes the figure and
 * closes the progress dialog.
 */
package nl.dorretix.figurerunning;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;

import com.figurerunning.app.R;

import java.util.List;

import nl.dorretix.figurerunning.content.FigureProvider;
import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.multiplay.MultiplayController;
import nl.dorretix.figurerunning.util.MapUtil;
import nl.dorretix.figurerunning.util.ToastUtil;

import retrofit.RetrofitError;

class SketchLoadTask extends AsyncTask<String, Void, Boolean>
{
	final SketchActivity activity;
	final MultiplayController multiplay;
	final Figure figure;
	final TrackRecorder recorder;
	final ProgressDialog progressDialog;
	
	private List<TrackPoint> trackPoints;
	
	SketchLoadTask(SketchActivity activity, MultiplayController multiplay, Figure figure, TrackRecorder recorder, ProgressDialog progressDialog)
	{
		super();
		this.activity = activity;
		this.multiplay = multiplay;
		this.figure = figure;
		this.recorder = recorder;
		this.progressDialog = progressDialog;
	}

	@Override
	protected Boolean doInBackground(String... params)
	{
		// Stays true unless a RetrofitError is caught; no other exception type is caught here.
		Boolean success = true;
		try {
			multiplay.fetchRemoteTrack(false, false);
			ContentValues values = new ContentValues();
			// Makes every point of this figure an own point (playerid 0, self) before the self
			// points are read, so a sketch drawn by another player shows too.
			values.put("playerid", 0);
			values.put("self", true);
			activity.getContentResolver().update(FigureProvider.pointUri, values, "figureid = ?", new String[]{String.valueOf(figure._id)});
			trackPoints = recorder.loadSelfPoints(figure._id);
			// Runs only after loadSelfPoints, so the points are already in memory when the stored
			// figure is removed.
			recorder.deleteFigure(figure._id);
		} catch (RetrofitError error) {
			Log.e("SketchActivity", "Error loading sketch", error);
			success = false;
		}
		return success;
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		// Delete the local sketch
		recorder.deleteFigure(figure._id);
		progressDialog.dismiss();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		onLoadFinished(result);
	}

	protected void onLoadFinished(Boolean result)
	{
		super.onPostExecute(result);
		progressDialog.dismiss();
		
		// The progress dialog is dismissed before this check, so it closes even when the result is
		// no longer shown.
		if (activity.isFinishing()) return;

		if (!result) {
			ToastUtil.showToast(activity, activity.getString(R.string.error_loading_sketch));
		} else {
			// Remove multiplay extra from intent
			activity.getIntent().removeExtra("multiplay");
			activity.figure = null;
			activity.sketchFragment.setTrackPoints(trackPoints);
			MapUtil.zoomToTrack(trackPoints, null, activity.sketchFragment.getMapView(), true);
		}
	}
}
