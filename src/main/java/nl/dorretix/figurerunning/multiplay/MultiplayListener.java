/*
 * Callback through which MultiplayUpdateTask delivers, on the main thread, newly stored track
 * points grouped by player.
 */
package nl.dorretix.figurerunning.multiplay;

import java.util.List;
import java.util.Map;

import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.model.TrackPoint;

public interface MultiplayListener {
	void onMultiplayUpdated(MultiplayController controller, Map<Player, List<TrackPoint>> points);
}
