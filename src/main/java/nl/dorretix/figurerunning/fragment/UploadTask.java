/*
 * Runs a sketch upload off the main thread for ShareSketchFragment. The background step removes
 * any multiplay data and uploads the figure, returning a share link or null. The main-thread step
 * dismisses the progress dialog, then either shares the link or reports an error.
 */
package nl.dorretix.figurerunning.fragment;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import retrofit.RetrofitError;

import nl.dorretix.figurerunning.api.FigureUploader;
import nl.dorretix.figurerunning.multiplay.MultiplayController;

class UploadTask extends AsyncTask {
	final ShareSketchFragment fragment;
	final MultiplayController sketch;

	UploadTask(final ShareSketchFragment fragment, final MultiplayController sketch) {
		super();
		this.fragment = fragment;
		this.sketch = sketch;
	}

	@Override
	protected Object doInBackground(final Object[] args) {
		return uploadSketch((Long[]) args);
	}

	@Override
	protected void onPostExecute(final Object result) {
		handleResult((String) result);
	}

	protected String uploadSketch(final Long... sketchIds) {
		String shareLink = null;

		// Clean up the multiplay data if it is there.

		if (sketch.hasMultiplay()) {
			sketch.deleteMultiplay();
		}

		// Without an attached activity there is no context for the uploader, so null is returned
		// and reported as an upload error.
		if (fragment.getActivity() != null) {
			final FigureUploader uploader = new FigureUploader(fragment.getActivity());

			try {
				shareLink = uploader.uploadFigure(fragment.figureId);
			} catch (final RetrofitError e) {
				Log.e("ShareSketchActivity", "Error uploading sketch", e);
			} catch (final IOException e) {
				Log.e("ShareSketchActivity", "Error uploading sketch", e);
			}
		}

		return shareLink;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	protected void handleResult(final String shareLink) {
		super.onPostExecute(shareLink);

		fragment.dismissProgress();

		if (shareLink == null) {
			fragment.showUploadError();
		} else {
			fragment.shareLink(shareLink);
		}
	}
}
