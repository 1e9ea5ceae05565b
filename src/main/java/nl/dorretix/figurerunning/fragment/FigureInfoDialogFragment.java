/*
 * Shows a figure's details in a dialog titled with its description. The figure and its players
 * travel as parcelables in the arguments, and onCreate reads them back. onCreateDialog fills a
 * list through FigureInfoAdapter and adds a single Close button.
 */
package nl.dorretix.figurerunning.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.figurerunning.app.R;

import java.util.ArrayList;
import java.util.List;

import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.Player;

@SuppressLint("ValidFragment") public class FigureInfoDialogFragment extends SherlockDialogFragment {
    private List<Player> players;
    private Figure figure;

    /**
     * The players are copied into an ArrayList because putParcelableArrayList accepts only that
     * type.
     */
    public FigureInfoDialogFragment(final Figure figure, final List<Player> players) {
        final Bundle arguments = new Bundle();

        arguments.putParcelable("figure", figure);
        arguments.putParcelableArrayList("players", new ArrayList<Player>(players));

        setArguments(arguments);
    }

    /**
     * The framework needs this constructor to recreate the fragment, which then reads its figure
     * and players from the saved arguments.
     */
    public FigureInfoDialogFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        figure = (Figure) args.getParcelable("figure");
        players = args.getParcelableArrayList("players");
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        // The layout is inflated without a parent, and only the list found inside it is handed to
        // the dialog.
        final View view = dialogInflater.inflate(R.layout.info_list, null, false);
        final ListView list = (ListView) view.findViewById(android.R.id.list);

        list.setAdapter(new FigureInfoAdapter(getActivity(), figure, players));

        builder.setTitle(figure.description);
        builder.setView(list);
        builder.setNeutralButton(getString(R.string.close), null);

        return builder.create();
    }
}
