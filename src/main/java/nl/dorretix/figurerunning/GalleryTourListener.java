package nl.dorretix.figurerunning;

import nl.dorretix.figurerunning.fragment.FigureTourCallbacks;
import nl.dorretix.figurerunning.model.Figure;

/**
 * Forwards tour callbacks to the activity. Selecting a figure starts a delete confirmation.
 */
class GalleryTourListener implements FigureTourCallbacks {
    final GalleryTourFragmentActivity activity;

    GalleryTourListener(GalleryTourFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBack() {
        activity.moveToPrevious();
    }

    @Override
    public void onNext() {
        activity.moveToNext();
    }

    @Override
    public void onFigureSelected(Figure figure) {
        activity.confirmDelete(figure);
    }
}
