package nl.dorretix.figurerunning;

import android.content.DialogInterface;

class MapCancelListener implements DialogInterface.OnCancelListener {

    final FigureRunningMapActivity activity;

    MapCancelListener(FigureRunningMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancels the join, whose onCancelled reopens the previous figure.
        activity.joinTask.cancel(true);
        dialog.dismiss();
        
    }

}
