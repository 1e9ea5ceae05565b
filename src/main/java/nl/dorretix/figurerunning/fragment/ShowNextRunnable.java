/*
 * Task posted by GalleryFragment.showNext that advances the gallery flipper to its next child.
 */
package nl.dorretix.figurerunning.fragment;

class ShowNextRunnable implements Runnable {

	private final GalleryFragment owner;

	ShowNextRunnable(GalleryFragment owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.flipper.showNext();
	}

}
