/*
 * Closes the color picker when a grid cell is tapped, then hands the color at the same position in
 * the fragment's colors array to selectColor.
 */
package nl.dorretix.figurerunning.fragment;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class ColorItemClickListener implements AdapterView.OnItemClickListener {
    final ColorPickerDialogFragment dialogFragment;
    final AlertDialog dialog;

    ColorItemClickListener(final ColorPickerDialogFragment dialogFragment, final AlertDialog dialog) {
        this.dialogFragment = dialogFragment;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        dialog.dismiss();

        // The position indexes colors directly, so the colors array and the adapter's cells must
        // be in the same order.
        dialogFragment.selectColor(dialogFragment.colors[position]);
    }
}
