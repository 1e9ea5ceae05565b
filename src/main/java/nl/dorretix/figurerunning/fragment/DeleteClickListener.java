/*
 * Forwards a tap on the delete dialog's positive button to the fragment's onDeleteConfirmed,
 * without checking which button it was.
 */
package nl.dorretix.figurerunning.fragment;

import android.content.DialogInterface;

class DeleteClickListener implements DialogInterface.OnClickListener {
    final DeleteSketchDialogFragment fragment;

    DeleteClickListener(final DeleteSketchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        fragment.onDeleteConfirmed();
    }
}
