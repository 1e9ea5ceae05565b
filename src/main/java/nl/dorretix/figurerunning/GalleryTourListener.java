package nl.dorretix.figurerunning;

import nl.dorretix.figurerunning.fragment.GalleryListener;
import nl.dorretix.figurerunning.model.Figure;

/**
 * Forwards tour callbacks to the activity. Deleting a figure first asks for confirmation.
 */
class GalleryTourListener implements GalleryListener {
    final GalleryTourFragmentActivity activity;

    GalleryTourListener(GalleryTourFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrevious() {
        activity.moveToPrevious();
    }

    @Override
    public void onNext() {
        activity.moveToNext();
    }

    @Override
    public void onDelete(Figure figure) {
        activity.confirmDelete(figure);
    }
}
