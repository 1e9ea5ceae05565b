package nl.dorretix.figurerunning;

import android.content.DialogInterface;

class MapCancelListener implements DialogInterface.OnCancelListener {

    final FigureRunningMapActivity activity;

    MapCancelListener(FigureRunningMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // loadTask must be non-null whenever this dialog can be cancelled.
        activity.loadTask.cancel(true);
        dialog.dismiss();
        
    }

}
