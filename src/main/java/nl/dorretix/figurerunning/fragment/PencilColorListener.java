/*
 * Sets the sketch fragment's pencil color. It is attached to a color dialog that survived
 * recreation of the fragment.
 */
package nl.dorretix.figurerunning.fragment;

class PencilColorListener implements OnColorSelectedListener {
    final SketchFragment fragment;

    PencilColorListener(final SketchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onColorSelected(final int color) {
        fragment.pencilColor = color;
    }
}
