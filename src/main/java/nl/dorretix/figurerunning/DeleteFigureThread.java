/*
 * Background thread that deletes the activity's current figure through its recorder, reading the
 * figure id when run starts.
 */
package nl.dorretix.figurerunning;

class DeleteFigureThread extends Thread {

    final FigureRunningMapActivity activity;

    DeleteFigureThread(FigureRunningMapActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.recorder.deleteFigure(activity.figure._id);
    }
}
