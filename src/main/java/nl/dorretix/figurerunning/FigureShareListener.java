package nl.dorretix.figurerunning;

/**
 * Callbacks from ShareWithGalleryDialogFragment, which casts its activity to this type: a figure
 * id on success, or cancellation otherwise.
 */
public interface FigureShareListener {
    void onShareCompleted(String result);
    void onShareCancelled();
}
