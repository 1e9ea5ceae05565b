/*
 * Keeps one figure's multiplay game in step between the local content provider and the figure web
 * service. startSync runs MultiplayUpdateTask, which calls fetchRemoteTrack (requestTrack, then
 * groupByPlayer and saveGroupedTrackPoints) and then loadNewTrackPoints for the listener;
 * startService hands uploading to MultiplayService and TrackUploader, which use getUnsyncedCursor
 * and markSynced. The cached game row, lastId and playersById all belong to the current figureId,
 * so setFigureId resets them.
 */
package nl.dorretix.figurerunning.multiplay;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.dorretix.figurerunning.FigureRunningPreferencesActivity;
import nl.dorretix.figurerunning.api.ServiceFactory;
import nl.dorretix.figurerunning.content.FigureProvider;
import nl.dorretix.figurerunning.model.Multiplay;
import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.qbusict.cupboard.QueryResultIterable;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class MultiplayController {
	private final Context context;
	private Multiplay multiplay;
	/**
	 * Highest point row id already returned by loadNewTrackPoints; -1 makes the first query "_id >
	 * -1" return every row of the figure.
	 */
	private long lastId = -1;
	private long figureId;
	private final long startId = 0;

	/**
	 * Resolved players keyed by server playerId, valid only for the current figure.
	 */
	private final HashMap<Long, Player> playersById = new HashMap<Long, Player>();
	/**
	 * At most one sync runs at a time; startSync only replaces a task that is absent, cancelled or
	 * finished.
	 */
	private AsyncTask<Void, Void, Map<Player, List<TrackPoint>>> syncTask;
	MultiplayListener listener;
	final ConnectivityManager connectivity;

	public MultiplayController(Context context) {
		this(context, -1);
	}

	public MultiplayController(Context context, long figureId) {
		this.context = context;
		setFigureId(figureId);
		connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * Switching figures cancels any running sync and drops the cached game row, lastId and
	 * players, since they belong to the old figure.
	 */
	public synchronized void setFigureId(long figureId) {
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		multiplay = null;
		lastId = -1;
		this.figureId = figureId;
		playersById.clear();
		
		if (listener != null) {
			MultiplayListener l = listener;
			setListener(null);
			setListener(l);
		}
	}

	public synchronized void startSync(boolean serviceWhenDone) {
		if (getMultiplay() != null) {
			// A call while a task is pending or running does nothing, and with no game row nothing
			// starts.
			if (syncTask == null || syncTask.isCancelled()
					|| syncTask.getStatus() == AsyncTask.Status.FINISHED) {
				syncTask = new MultiplayUpdateTask(this, serviceWhenDone);
				syncTask.execute();
			}
		}
	}
	
	public void startService() {
		Intent serviceIntent = new Intent(context, MultiplayService.class);
		serviceIntent.putExtra("figure", figureId);
		context.startService(serviceIntent);
	}

	public synchronized void refresh() {
		startSync(true);
	}

	public void createMultiplay(String key) {
		// An existing game row keeps its own key; the given key is used only when no row exists.
		Multiplay multi = getMultiplay();
		if (multi == null) {
			multi = new Multiplay();
			multi.key = key;
		}
		cupboard().withContext(context).put(ContentUris.withAppendedId(FigureProvider.gameUri, figureId), multi);
	}

	public Map<Player, List<TrackPoint>> loadNewTrackPoints(boolean includeSelf) {
		LinkedHashMap<Player, List<TrackPoint>> result = new LinkedHashMap<Player, List<TrackPoint>>();
		multiplay = queryMultiplay(figureId);
		if (multiplay != null) {
			Cursor cursor = null;
			QueryResultIterable<TrackPoint> points;
			try {
				// Both queries take only rows newer than lastId, oldest timestamp first; with
				// includeSelf false, rows whose self flag is set are left out.
				if (!includeSelf) {
					cursor = context.getContentResolver()
							.query(FigureProvider.pointUri, null, "_id > ? and figureid = ? and self = 0",
									new String[] { String.valueOf(lastId), String.valueOf(figureId) }, "timestamp");
				} else {
					cursor = context.getContentResolver().query(FigureProvider.pointUri, null,
							"_id > ? and figureid = ?",
							new String[] { String.valueOf(lastId), String.valueOf(figureId) }, "timestamp");
				}
				points = cupboard().withCursor(cursor).iterate(TrackPoint.class);

				for (TrackPoint point : points) {
					point.fillPlayer();
					Player player = resolvePlayer(point.player);
					// The LinkedHashMap keeps players in the order their first point appears.
					List<TrackPoint> value = result.get(player);
					if (value == null) {
						value = new ArrayList<TrackPoint>();
						result.put(player, value);
					}
					value.add(point);

					// After rows 5, 7 and 9, lastId is 9 and the next call asks only for _id > 9.
					lastId = Math.max(lastId, point._id);
				}
				points.close();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return result;
	}

	public boolean hasMultiplay() {
		return getMultiplay() != null;
	}

	public Multiplay getMultiplay() {
		if (multiplay == null) {
			multiplay = queryMultiplay(figureId);
		}
		return multiplay;
	}

	private Player resolvePlayer(Player rawPlayer) {
		// Lookup order is cache, then the player table by playerId within this game, then a new
		// unsaved player; multiplay must already be loaded because its _id is read.
		Player result = playersById.get(rawPlayer.playerId);
		if (result == null) {
			result = cupboard().withContext(context).query(FigureProvider.playerUri, Player.class)
					.withSelection("playerId = ? and multiplayId = ?", String.valueOf(rawPlayer.playerId), String.valueOf(multiplay._id))
					.get();

			if (result == null) {
				result = createRemotePlayer(rawPlayer);
			}
			playersById.put(result.playerId, result);
		}

		// Only stored players get a rename written back.
		if (result != null && result._id != null && !rawPlayer.name.equals(result.name)) {
			result.name = rawPlayer.name;
			cupboard().withContext(context).put(FigureProvider.playerUri, result);
		}
		return result;
	}

	public Player getLocalPlayer() {
		Player player = new Player();
		player.playerId = FigureRunningPreferencesActivity.getPlayerId(context);
		player.name = FigureRunningPreferencesActivity.getPlayerName(context, "Anonymous Bunny");
		// A playerId of 0 or less means no local player, and callers get null.
		return (player.playerId > 0) ? player : null;
	}

	Map<Player, List<TrackPoint>> groupByPlayer(List<TrackPoint> points) {
		Map<Player, List<TrackPoint>> result = new HashMap<Player, List<TrackPoint>>();
		Player player;
		// Per-call cache so each distinct playerId is resolved once; every point must carry a
		// non-null player.
		Map<Long, Player> players = new HashMap<Long, Player>();
		Long localPlayerId = getLocalPlayer() != null ? getLocalPlayer().playerId : null;
		for (int i = 0; i < points.size(); i++) {
			TrackPoint point = points.get(i);
			player = players.get(point.player.playerId);
			if (player == null) {
				player = resolvePlayer(point.player);
				players.put(player.playerId, player);
			}

			point.self = (localPlayerId != null && localPlayerId.equals(player.playerId));
			List<TrackPoint> value = result.get(player);
			if (value == null) {
				value = new ArrayList<TrackPoint>();
				result.put(player, value);
			}
			value.add(point);
		}

		return result;
	}

	void saveTrackPoints(List<TrackPoint> points, boolean serviceWhenDone) {
		saveGroupedTrackPoints(groupByPlayer(points), serviceWhenDone);
	}

	void saveGroupedTrackPoints(Map<Player, List<TrackPoint>> trackpointMap, boolean serviceWhenDone) {
		multiplay = getMultiplay();
		if (multiplay != null) {
			long localPlayerId = FigureRunningPreferencesActivity.getPlayerId(context);

			List<TrackPoint> points;

			ContentValues values[];
			List<ContentValues> items = new ArrayList<ContentValues>();
			long maxTimestamp = 0;

			// store remote players that are not known locally yet
			for (Player player : trackpointMap.keySet()) {
				// Unknown remote players get rows before any points are written; the local player
				// is never stored here.
				if (player._id == null && player.playerId != localPlayerId) {
					player.multiplayId = figureId;
					player._id = ContentUris.parseId(cupboard().withContext(context).put(FigureProvider.playerUri, player));
				}
			}

			for (Map.Entry<Player, List<TrackPoint>> entry : trackpointMap.entrySet()) {
				points = entry.getValue();

				for (TrackPoint point : points) {
					// Every point is then stored as synced, so getUnsyncedCursor never picks these
					// up for upload.
					if (point.playerId == localPlayerId) {
						point.syncId = "remote";
						point.synced = true;
					}
					point.figureId = figureId;

					point.synced = true;

					// Timestamps 100, 250 and 180 leave maxTimestamp at 250.
					maxTimestamp = Math.max(maxTimestamp, point.timestamp);
					items.add(cupboard().withEntity(TrackPoint.class).toContentValues(point));
				}
			}

			if (!items.isEmpty()) {
				values = items.toArray(new ContentValues[items.size()]);
				context.getContentResolver().bulkInsert(FigureProvider.pointUri, values);

				// requestTrack sends this timestamp next time, and the row's id is set to the
				// figure id; with no points the row stays unchanged.
				multiplay.timestamp = maxTimestamp;
				multiplay._id = figureId;
				cupboard().withContext(context).put(FigureProvider.gameUri, multiplay);
			}
		}
	}

	Player createRemotePlayer(Player rawPlayer) {
		Player result;
		result = new Player();
		result.name = rawPlayer.name;
		result.playerId = rawPlayer.playerId;
		result.multiplayId = figureId;
		return result;
	}

	private Multiplay queryMultiplay(long figureId) {
		return cupboard().withContext(context).get(ContentUris.withAppendedId(FigureProvider.gameUri, figureId),
				Multiplay.class);

	}

	public Cursor getUnsyncedCursor() {
		// Selects this figure's local points (playerid 0) not yet synced, oldest first; the caller
		// must close the cursor.
		Cursor cursor = context.getContentResolver().query(
				FigureProvider.pointUri,
				null,
				"figureid = ? and playerid = 0 and synced = 0", new String[] { String.valueOf(figureId) },
				"timestamp");
		return cursor;
	}

	public void setListener(MultiplayListener listener) {
		this.listener = listener;
		// Removing the listener cancels a running sync, since its result would have no receiver.
		if (listener == null && syncTask != null) {
			syncTask.cancel(true);
		}
	}

	public void fetchRemoteTrack(boolean ownPlayer, boolean serviceWhenDone) {
		Multiplay multi = getMultiplay();
		if (multi != null) {
			saveTrackPoints(requestTrack(multi, ownPlayer), serviceWhenDone);
		}
	}

	List<TrackPoint> requestTrack(Multiplay multi, boolean ownPlayer) {
		String token = FigureRunningPreferencesActivity.getAuthToken(context);

		// Sends the auth token, game key and last stored timestamp, with ownPlayer negated as the
		// last argument.
		return ServiceFactory.getFigureService().getTrack(token, multi.key, multi.timestamp,
				!ownPlayer);
	}

	public synchronized void deleteMultiplay() {
		context.getContentResolver().delete(ContentUris.withAppendedId(FigureProvider.gameUri, figureId), null, null);
		multiplay = null;
	}

	public void markSynced(List<TrackPoint> points) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(points.size());
		// Objects are flagged before the write, so they stay flagged in memory even if the single
		// applyBatch fails; failures are only logged.
		for (TrackPoint point : points) {
			point.synced = true;
			cupboard().withOperations(ops).put(FigureProvider.pointUri, point);
		}
		try {
			context.getContentResolver().applyBatch("nl.dorretix.figurerunning.provider", ops);
		} catch (Exception e) {
			Log.e("MultiplayController", "Error setting sync status", e);
		}
	}
}
