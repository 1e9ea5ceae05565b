/*
 * Shows a grid of color swatches in an alert dialog and reports the picked color to a listener.
 * The arguments carry parallel arrays of color values and swatch drawables, plus a count of
 * unlocked cells. onCreate reads the arrays back into fields and onCreateDialog builds the grid. A
 * tap goes through ColorItemClickListener into selectColor, which notifies the listener and closes
 * the dialog.
 */
package nl.dorretix.figurerunning.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.figurerunning.app.R;

import nl.dorretix.figurerunning.ColorPickerAdapter;

public class ColorPickerDialogFragment extends SherlockDialogFragment {
    private OnColorSelectedListener listener;
    int[] colors;
    private int[] drawables;

    /**
     * The framework uses this empty constructor to recreate the fragment, which then takes its
     * state from the saved arguments.
     */
    public ColorPickerDialogFragment() {
    }

    /**
     * The values go into the arguments bundle rather than fields, so they survive recreation of
     * the fragment.
     */
    public ColorPickerDialogFragment(final int[] colors, final int[] drawables, final int unlocked) {
        final Bundle args = new Bundle();

        args.putIntArray("colors", colors);
        args.putIntArray("drawables", drawables);
        args.putInt("unlocked", unlocked);

        setArguments(args);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        colors = args.getIntArray("colors");
        drawables = args.getIntArray("drawables");
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view = getActivity().getLayoutInflater().inflate(R.layout.color_picker, null);

        builder.setView(view);
        builder.setTitle(getString(R.string.select_color_title));
        builder.setNegativeButton(getString(R.string.dialog_cancel), null);

        final GridView grid = (GridView) view.findViewById(R.id.colors);
        // The grid has one cell per drawable; only the first "unlocked" cells can be picked.
        final ColorPickerAdapter adapter = new ColorPickerAdapter(getActivity(), drawables, getArguments().getInt("unlocked"));

        // The dialog must exist before the click listener is built, because the listener dismisses
        // it.
        final AlertDialog dialog = builder.create();

        grid.setOnItemClickListener(new ColorItemClickListener(this, dialog));
        grid.setAdapter(adapter);

        return dialog;
    }

    public void setOnColorSelectedListener(final OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener set, the choice is dropped, but the dialog still closes.
     */
    protected void selectColor(final int color) {
        if (listener != null) {
            listener.onColorSelected(color);
        }

        dismiss();
    }
}
