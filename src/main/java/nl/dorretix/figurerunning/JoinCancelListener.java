/*
 * When the dialog it is attached to is cancelled, cancels the activity's joinTask, allowing
 * interruption of a running task, and dismisses the dialog.
 */
package nl.dorretix.figurerunning;

import android.content.DialogInterface;

class JoinCancelListener implements DialogInterface.OnCancelListener {

    final FigureRunningMapActivity activity;

    JoinCancelListener(FigureRunningMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancels the join, whose onCancelled reopens the previous figure.
        activity.joinTask.cancel(true);
        dialog.dismiss();
        
    }

}
