package nl.dorretix.figurerunning.fragment;

import nl.dorretix.figurerunning.model.Figure;

/**
 * onNext follows a right-to-left swipe, onPrevious a left-to-right swipe, and onDelete the delete
 * menu item.
 */
public interface GalleryListener {

	void onNext();

	void onPrevious();

	void onDelete(Figure figure);

}
