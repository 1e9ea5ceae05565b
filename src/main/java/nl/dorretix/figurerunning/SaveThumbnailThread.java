/*
 * Background thread that saves the given bitmap as the thumbnail of the activity's current figure
 * through its recorder, reading the figure when run starts.
 */
package nl.dorretix.figurerunning;

import android.graphics.Bitmap;

class SaveThumbnailThread extends Thread {

    final FigureRunningMapActivity activity;
    final Bitmap bitmap;

    SaveThumbnailThread(FigureRunningMapActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    public void run() {
        activity.recorder.saveThumbnail(activity.figure, bitmap);
    }
}
