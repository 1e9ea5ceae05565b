/*
 * Stores a color picked in a newly shown dialog as the sketch fragment's pencil color, which later
 * points use.
 */
package nl.dorretix.figurerunning.fragment;

class NewDialogPencilColorListener implements OnColorSelectedListener {
    final SketchFragment fragment;

    NewDialogPencilColorListener(final SketchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onColorSelected(final int color) {
        fragment.pencilColor = color;
    }
}
