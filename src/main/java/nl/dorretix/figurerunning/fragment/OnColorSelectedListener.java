/*
 * Callback invoked with the color value picked in the color picker.
 */
package nl.dorretix.figurerunning.fragment;

public interface OnColorSelectedListener {
    void onColorSelected(int color);
}
