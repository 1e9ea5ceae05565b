/*
 * Cancels the fragment's upload task when the user cancels its progress dialog.
 */
package nl.dorretix.figurerunning;

import android.content.DialogInterface;

class ShareDialogCancelListener implements DialogInterface.OnCancelListener {
    final ShareWithGalleryDialogFragment fragment;

    ShareDialogCancelListener(ShareWithGalleryDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.cancelUpload();
    }
}
