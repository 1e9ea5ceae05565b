/*
 * Dialog button handler that deletes one figure from the activity's figure store by its id and
 * then finishes the activity.
 */
package nl.dorretix.figurerunning;

import android.content.DialogInterface;

import nl.dorretix.figurerunning.model.Figure;

class DeleteFigureClickListener implements DialogInterface.OnClickListener {

    final GalleryTourFragmentActivity activity;
    final Figure figure;

    DeleteFigureClickListener(GalleryTourFragmentActivity activity
            , Figure figure) {
        this.activity = activity;
        this.figure = figure;
    }

    @Override
    public void onClick(DialogInterface dialog,
                        int which) {
        // This runs for whatever button index which holds, since which is never checked.
        dialog.dismiss();
        activity.figureStore.deleteFigure(figure._id);
        activity.finish();
    }
}
