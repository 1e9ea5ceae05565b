package nl.dorretix.figurerunning.fragment;

/**
 * Same effect as PencilColorListener; attached when the color dialog is first shown.
 */
class PencilColorListenerDark implements OnColorSelectedListener {
    final SketchFragment fragment;

    PencilColorListenerDark(final SketchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onColorSelected(final int color) {
        fragment.pencilColor = color;
    }
}
