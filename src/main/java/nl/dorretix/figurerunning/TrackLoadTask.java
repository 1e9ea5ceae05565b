/*
 * Loads a saved figure and its own track points in the background, storing the figure on the
 * activity. Back on the UI thread it shows the points in the sketch fragment and zooms the map to
 * them. The progress dialog is dismissed whether the task finishes or is cancelled.
 */
package nl.dorretix.figurerunning;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.List;

import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.util.MapUtil;

class TrackLoadTask extends AsyncTask<Long, Void, List<TrackPoint>>
{
	final SketchActivity activity;
	final ProgressDialog progressDialog;
	
	TrackLoadTask(SketchActivity activity, ProgressDialog progressDialog)
	{
		super();
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	@Override
	protected List<TrackPoint> doInBackground(Long... params)
	{
		return loadTrack(params);
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		progressDialog.dismiss();
	}

	@Override
	protected void onPostExecute(List<TrackPoint> result)
	{
		onTrackLoaded(result);
	}
	
	protected List<TrackPoint> loadTrack(Long... params)
	{
		TrackRecorder recorder = new TrackRecorder(activity.getApplicationContext());
		
		// Only the first id is read; calling with no ids throws ArrayIndexOutOfBoundsException.
		activity.figure = recorder.loadFigure(params[0]);
		return recorder.loadSelfPoints(params[0]);
	}

	protected void onTrackLoaded(List<TrackPoint> result)
	{
		super.onPostExecute(result);
		// A null result skips the map update but still dismisses the dialog.
		if (result != null) {
			activity.sketchFragment.setTrackPoints(result);
			
			MapUtil.zoomToTrack(result, null, activity.sketchFragment.getMapView(), true);
		}
		progressDialog.dismiss();
	}
}
