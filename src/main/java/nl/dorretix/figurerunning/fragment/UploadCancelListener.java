/*
 * When the dialog it is attached to is cancelled, cancels the fragment's upload task and allows it
 * to be interrupted.
 */
package nl.dorretix.figurerunning.fragment;

import android.content.DialogInterface;

class UploadCancelListener implements DialogInterface.OnCancelListener {
	final ShareSketchFragment fragment;

	UploadCancelListener(final ShareSketchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		fragment.uploadTask.cancel(true);
	}
}
