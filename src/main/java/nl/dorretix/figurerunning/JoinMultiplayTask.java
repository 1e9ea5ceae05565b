/*
 * Joins a multiplay session off the main thread, then either switches the map activity to it or
 * restores what was shown before. The uuid arrives as params[0], and the background work sets the
 * joined and failed flags that onPostExecute reads. Cancelling the task and each unsuccessful
 * outcome discard the new figure and reload previousFigure, or finish the activity when there is
 * none.
 */
package nl.dorretix.figurerunning;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.figurerunning.app.R;

import java.util.List;

import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.multiplay.MultiplayController;
import nl.dorretix.figurerunning.util.ToastUtil;

import retrofit.RetrofitError;

class JoinMultiplayTask extends AsyncTask {

	JoinMultiplayTask(FigureRunningMapActivity activity, MultiplayController controller,
					  ProgressDialog progressDialog, Figure previousFigure) {
		this.activity = activity;
		this.controller = controller;
		this.progressDialog = progressDialog;
		this.previousFigure = previousFigure;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return joinFigure((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		handleJoinResult((Boolean) result);
	}

	/**
	 * The controller gets the new figure's _id before createMultiplay and fetchRemoteTrack run,
	 * and the local track is read back only after that fetch.
	 */
	protected Boolean joinFigure(String... params) {
		String uuid = params[0];
		try {
			activity.figure = activity.recorder.createFigure();
			controller.setFigureId(activity.figure._id);
			controller.createMultiplay(uuid);
			controller.fetchRemoteTrack(false, false);
			controller.startService();
			// load the local player's own points of the fetched track, set start time from them
			List<TrackPoint> localPoints = activity.recorder.loadTrack(activity.figure);
			if (!localPoints.isEmpty()) {
				// The first loaded point sets the start time, so a first point stamped 1000 gives
				// startTime 1000. With no points the figure is not saved again.
				activity.figure.startTime = localPoints.get(0).timestamp;
				activity.recorder.saveFigure(activity.figure);
			}
			// Set only once every step has succeeded, so any RetrofitError leaves joined false.
			joined = true;
		} catch (RetrofitError e) {
			// A server that refuses the multiplay makes an invalid link; only a network error
			// counts as failed.
			failed = e.isNetworkError();
			return false;
		}
		return true;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		progressDialog.dismiss();
		activity.discardFigure(false);
		// If the activity is already finishing, the previous figure is not reloaded and finish is
		// called instead.
		if (previousFigure != null && !activity.isFinishing()) {
			activity.loadFigure(previousFigure, true);
		} else {
			activity.finish();
		}
	}

	protected void handleJoinResult(Boolean result) {
		// There are three outcomes. Joined shows the multiplay with pencil 0. Neither joined nor
		// failed means the server refused the link. Failed means a network error. The last two
		// both discard the figure and then restore or finish.
		super.onPostExecute(result);
		if (joined) {
			activity.showMultiplay(controller.getMultiplay(), true);
			activity.setPencil(0, false);
			activity.refreshMultiplay();
			ToastUtil.showToast(activity, activity.getString(R.string.joining_multiplay));
		} else if (!failed) {
			activity.discardFigure(false);
			ToastUtil.showToast(activity, activity.getString(R.string.invalid_multiplay_link));
			if (previousFigure != null) {
				activity.loadFigure(previousFigure, true);
			} else {
				activity.finish();
			}
		}
		if (failed) {
			ToastUtil.showToast(activity, activity.getString(R.string.error_joining_multiplay));
			activity.discardFigure(false);
			if (previousFigure != null) {
				activity.loadFigure(previousFigure, true);
			} else {
				activity.finish();
			}
		}
		progressDialog.dismiss();
	}

	final FigureRunningMapActivity activity;
	final MultiplayController controller;
	final ProgressDialog progressDialog;
	final Figure previousFigure;

	/**
	 * Written on the background thread and read in onPostExecute. After a server refusal both
	 * flags stay false.
	 */
	private boolean joined;
	private boolean failed;
}
