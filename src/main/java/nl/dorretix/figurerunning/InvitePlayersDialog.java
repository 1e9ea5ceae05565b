/*
 * Dialog fragment that lists the players of the current map session and offers to invite more. It
 * builds its list from the activity's player overlays, removes any entry with the local player's
 * id and puts a "you" entry first, so the local player appears exactly once, at the top. When
 * another player or multiplay is available the list is shown; otherwise a message replaces it. The
 * invite button dismisses the dialog and then asks the activity to invite players.
 */
package nl.dorretix.figurerunning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.figurerunning.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.multiplay.MultiplayController;

public class InvitePlayersDialog extends SherlockDialogFragment
{
	private List<Player> players;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		FigureRunningMapActivity activity = (FigureRunningMapActivity) getActivity();
		// A copy of the map's keys, so the removal and insert below leave activity.playerOverlays
		// unchanged.
		players = new ArrayList<Player>(activity.playerOverlays.keySet());
		
		Player local = createLocalPlayer();
		Iterator<Player> it = players.iterator();
		while (it.hasNext()) {
			Player player = it.next();
			// Compared as long values, because == on two Long objects checks identity, not value.
			if (player.playerId.longValue() == local.playerId.longValue()) {
				it.remove();
			}
		}
		players.add(0, local);
		
		MultiplayController controller = activity.multiplayController;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The list always holds the local entry, so a size above 1 means at least one other player
		// is on the map.
		if (players.size() > 1 || controller.hasMultiplay()) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.multiplayer_list, null, false);
			ListView list = (ListView) view.findViewById(android.R.id.list);
			list.setAdapter(new PlayerListAdapter(players, getActivity()));
			builder.setView(view); 
		} else {
			builder.setMessage(getString(R.string.no_multiplay));
		}
		
		builder.setTitle(R.string.players);
		builder.setNegativeButton(getString(R.string.dialog_cancel), null);
		builder.setPositiveButton(R.string.invite_players, new InvitePlayersClickListener(this));
		return builder.create();
	}
	
	protected void dismissAndInvite()
	{
		dismiss();
		((FigureRunningMapActivity) getActivity()).invitePlayers();
	}

	private Player createLocalPlayer()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Player player = new Player();
		player.name = getString(R.string.player_you);
		// Falls back to id 0 when no player id is stored yet.
		player.playerId = prefs.getLong("player_id", 0L);
		return player;
	}
}
