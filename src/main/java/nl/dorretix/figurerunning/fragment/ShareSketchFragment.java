/*
 * A retained fragment that uploads a figure and shares the returned link. When attached, it checks
 * the network, shows a progress dialog tagged "progress" and runs UploadTask. The task calls
 * dismissProgress, then either shareLink or showUploadError. The no-connection, error and success
 * paths each remove the fragment afterwards.
 */
package nl.dorretix.figurerunning.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.figurerunning.app.R;

import nl.dorretix.figurerunning.multiplay.MultiplayController;
import nl.dorretix.figurerunning.util.IoUtil;

@SuppressLint("ValidFragment") public class ShareSketchFragment extends SherlockFragment {
	private ProgressDialogFragment progressDialog;
	/**
	 * Kept so that starting a new upload can cancel the previous one.
	 */
	AsyncTask<Long, Void, String> uploadTask;
	/**
	 * Package-visible so UploadTask can read which figure to upload.
	 */
	long figureId;

	public ShareSketchFragment() {
	}

	public ShareSketchFragment(final long figureId) {
		final Bundle arguments = new Bundle();

		arguments.putLong("figure", figureId);

		setArguments(arguments);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is retained across configuration changes, so uploadTask and figureId stay
		// with the same instance.
		setRetainInstance(true);

		figureId = getArguments().getLong("figure");
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		progressDialog = (ProgressDialogFragment) getSherlockActivity().getSupportFragmentManager().findFragmentByTag("progress");

		// An existing progress dialog means an upload from before the recreation is still running,
		// so no second upload is started.
		if (progressDialog == null) {
			startUpload();
		}
	}

	private void startUpload() {
		if (!IoUtil.isNetworkAvailable(getActivity())) {
			showNoConnectionError();
		} else {
			// Cancelling any earlier task keeps only one upload running at a time.
			if (uploadTask != null) {
				uploadTask.cancel(true);
			}

			final ProgressDialog progressDialog = new ProgressDialog(getActivity());

			progressDialog.setTitle(getString(R.string.loading));
			progressDialog.setMessage(getString(R.string.prepare_share_sketch));
			progressDialog.setOnCancelListener(new UploadCancelListener(this));

			this.progressDialog = new ProgressDialogFragment(R.string.loading, R.string.prepare_share_sketch);

			this.progressDialog.show(getActivity().getSupportFragmentManager(), "progress");

			final MultiplayController sketch = new MultiplayController(getActivity(), figureId);

			uploadTask = new UploadTask(this, sketch);
			uploadTask.execute();
		}
	}

	private void showNoConnectionError() {
		final AlertDialogFragment errorDialog = new AlertDialogFragment(R.string.error_title, R.string.no_connection_sketch, false);

		errorDialog.show(getSherlockActivity().getSupportFragmentManager(), "dialog");

		removeFragment();
	}

	/**
	 * Nulling the field makes a second call do nothing.
	 */
	protected void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void shareLink(final String shareLink) {
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_sketch_link, shareLink));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_sketch_subject));

		getActivity().startActivity(Intent.createChooser(shareIntent, getString(R.string.publish_sketch)));

		removeFragment();
	}

	protected void showUploadError() {
		final AlertDialogFragment errorDialog = new AlertDialogFragment(R.string.error_title, R.string.error_upload_sketch, false);

		errorDialog.show(getSherlockActivity().getSupportFragmentManager(), "dialog");

		removeFragment();
	}

	private void removeFragment() {
		// commitAllowingStateLoss lets the removal go through even after the activity's state has
		// been saved, which can happen when the upload finishes in the background.
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}
}
