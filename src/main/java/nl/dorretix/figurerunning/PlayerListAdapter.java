package nl.dorretix.figurerunning;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nl.dorretix.figurerunning.model.Player;

/**
 * Shows the players' names in list order; InvitePlayersDialog puts the local player ("you") first,
 * then the others.
 */
class PlayerListAdapter extends ArrayAdapter<Player> {

	PlayerListAdapter(List<Player> players, Context context) {
		super(context, android.R.layout.simple_list_item_1, players);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).name);
		return view;
	}
}
