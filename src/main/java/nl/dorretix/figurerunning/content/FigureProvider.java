/*
 * Serves the app's figures, track points, games and players to content resolvers, mapping each URI
 * to a Cupboard operation on the database held by FigureDbHelper. The constructor's UriMatcher
 * turns a URI into an integer code, and query, insert, update, delete, bulkInsert and getType each
 * switch on it. Unknown URIs give null from query, insert and getType, 0 from delete, an exception
 * from update and the base behaviour from bulkInsert. A game row shares its id with its figure, so
 * points, players and the Multiplay row are all found by the figure id. Deleting a figure removes
 * all of these in one transaction, then vacuums and deletes the figure's share image. Only some
 * writes send change notifications.
 */
package nl.dorretix.figurerunning.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.Multiplay;
import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.util.AppInfo;
import nl.dorretix.figurerunning.util.IoUtil;
import nl.dorretix.figurerunning.util.ShareHelper;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class FigureProvider extends ContentProvider {

    /**
     * Every public URI is built on this authority, the same string the matcher registers its
     * patterns under.
     */
    public static final Uri baseUri =  Uri.parse("content://nl.dorretix.figurerunning.provider");
    public static final Uri figureUri =  Uri.withAppendedPath(baseUri, "figure");
    public static final Uri gameUri =  Uri.withAppendedPath(baseUri, "game");
    public static final Uri playerUri =  Uri.withAppendedPath(baseUri, "player");
    /**
     * Resolves through the matcher's figure/current pattern; the '#' patterns match only numeric
     * segments, so 'current' never reaches the single-figure code.
     */
    public static final Uri currentFigureUri =  Uri.withAppendedPath(figureUri, "current");
    public static final Uri pointUri =  Uri.withAppendedPath(baseUri, "point");
    public static final Uri sketchUri =  Uri.withAppendedPath(baseUri, "sketch/current");

    /**
     * Unmatched URIs yield UriMatcher.NO_MATCH, which no switch below handles.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int URI_ALL_TRACKS = 1;
    private static final int URI_CURRENT_TRACK = 2;

    private static final int URI_ALL_POINTS = 6;
    private static final int URI_SINGLE_POINT = 7;

    private static final int URI_SINGLE_TRACK = 8;

    private static final int URI_CURRENT_SKETCH = 9;

    private static final int URI_SINGLE_GAME = 10;

    private static final int URI_SINGLE_PLAYER = 12;
    private static final int URI_ALL_PLAYERS = 13;

    /**
     * Null until onCreate runs; every method opens the database lazily through it.
     */
    FigureDbHelper dbHelper;

    public FigureProvider() {
        uriMatcher.addURI("nl.dorretix.figurerunning.provider", "figure", URI_ALL_TRACKS);
        uriMatcher.addURI("nl.dorretix.figurerunning.provider", "figure/current", URI_CURRENT_TRACK);
        uriMatcher.addURI("nl.dorretix.figurerunning.provider", "figure/#", URI_SINGLE_TRACK);
        uriMatcher.addURI("nl.dorretix.figurerunning.provider", "point", URI_ALL_POINTS);
        uriMatcher.addURI("nl.dorretix.figurerunning.provider", "point/#", URI_SINGLE_POINT);
        uriMatcher.addURI("nl.dorretix.figurerunning.provider", "piece", 3);
        uriMatcher.addURI("nl.dorretix.figurerunning.provider", "draft", 4);
        uriMatcher.addURI("nl.dorretix.figurerunning.provider", "sketch/current", URI_CURRENT_SKETCH);
        uriMatcher.addURI("nl.dorretix.figurerunning.provider", "game/#", URI_SINGLE_GAME);
        uriMatcher.addURI("nl.dorretix.figurerunning.provider", "player/#", URI_SINGLE_PLAYER);
        uriMatcher.addURI("nl.dorretix.figurerunning.provider", "player", URI_ALL_PLAYERS);
    }

    static {
        // register the entity classes with the mapper
        cupboard().register(TrackPoint.class);
        // Registration runs once at class load, before onCreate creates FigureDbHelper, whose
        // createTables and upgradeTables act only on registered classes; the getTable calls below
        // rely on it too.
        cupboard().register(Figure.class);
        cupboard().register(Multiplay.class);
        cupboard().register(Player.class);
    }

    @Override
    public boolean onCreate() {
        // Runs before the helper exists, so this provider has no connection open on the file while
        // it is copied.
        syncDebugDatabase();

        dbHelper = new FigureDbHelper(getContext());

        // The database itself opens later, on the first getWritableDatabase call.
        return true;
    }

    /**
     * Acts only for debuggable builds with mounted external storage and an existing frdebug
     * folder. If the app database exists it is copied over the debug copy; otherwise any debug
     * copy is copied back as the app database. With neither file present nothing happens.
     */
    private void syncDebugDatabase() {
        if (AppInfo.isDebuggable(getContext())) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File dbFile = getContext().getDatabasePath("figurerunning");
                File debugDir = new File(Environment.getExternalStorageDirectory(), "frdebug");
                File debugDbFile = new File(debugDir, "figurerunning");

                if (debugDir.exists()) {
                    // copy the existing database to the debug folder
                    if (dbFile.exists()) {
                        IoUtil.copyFile(dbFile, debugDbFile);
                    } else if (debugDbFile.exists()) {
                        // no database yet: restore it from the debug folder
                        dbFile.getParentFile().mkdirs();
                        IoUtil.copyFile(debugDbFile, dbFile);
                    }
                }
            }
        }
    }

    /**
     * Returns the number of rows removed, and 0 for unknown URIs. The single-figure case leaves
     * count at 0 and is the only case that notifies observers.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case URI_ALL_POINTS:
                // The caller's selection and args go straight to Cupboard, so a null selection
                // removes every track point.
                count = cupboard().withDatabase(dbHelper.getWritableDatabase())
                        .delete(TrackPoint.class, selection, selectionArgs);
                break;

            case URI_SINGLE_GAME:
                count = deleteGame(ContentUris.parseId(uri));
                break;

            case URI_SINGLE_POINT:
                // Cupboard's delete by id returns whether a row was removed; that becomes a count
                // of 1 or 0.
                if (cupboard().withDatabase(dbHelper.getWritableDatabase())
                        .delete(TrackPoint.class, ContentUris.parseId(uri))) {
                    count = 1;
                }
                break;
            case URI_SINGLE_TRACK:
                deleteFigure(ContentUris.parseId(uri));
                getContext().getContentResolver().notifyChange(uri, null);
        }            return count;
    }

    /**
     * Removes a game but keeps the local runner's track. In one transaction it deletes the points
     * of other players (playerid above 0) and the game's players, clears syncid on the local
     * points (playerid 0), and deletes the Multiplay row. For game 7, a point with figureid 7 and
     * playerid 3 is deleted, while one with playerid 0 stays with syncid null. Returns 1 only if
     * the Multiplay row existed.
     */
    private int deleteGame(long gameId) {
        int deleteCount = 1;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // If any step throws, endTransaction runs without setTransactionSuccessful and every
        // change in the block is rolled back.
        db.beginTransaction();
        try {
            // unlink our points and delete remote points belonging to this game
            ContentValues unlinkValues = new ContentValues();
            unlinkValues.putNull("syncid");
            db.delete(cupboard().getTable(TrackPoint.class), "figureid = ? and playerid > 0", new String[] { String.valueOf(gameId) });

            db.delete(cupboard().getTable(Player.class), "multiplayid = ?", new String[] { String.valueOf(gameId) });

            db.update(cupboard().getTable(TrackPoint.class),
                    unlinkValues, "figureid = ? and playerid = 0", new String[] { String.valueOf(gameId) });
            if (!cupboard().withDatabase(db)
                    .delete(Multiplay.class, gameId)) {
                deleteCount = 0;
            }

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        return deleteCount;
    }

    /**
     * Player URIs have no case here, so they return null just as unknown URIs do.
     */
    @Override
    public String getType(Uri uri) {
        String result = null;

        switch (uriMatcher.match(uri)) {
            case URI_ALL_TRACKS:
                result = "vnd.android.cursor.dir/vnd.figurerunning.figure";
                break;

            case URI_ALL_POINTS:
                result = "vnd.android.cursor.dir/vnd.figurerunning.point";
                break;

            case URI_SINGLE_TRACK:
                result = "vnd.android.cursor.item/vnd.figurerunning.figure";
                break;

            // The current figure and the current sketch are both single figure rows.
            case URI_CURRENT_TRACK:
            case URI_CURRENT_SKETCH:
                result = "vnd.android.cursor.item/vnd.figurerunning.figure";
                break;

            case URI_SINGLE_GAME:
                result = "vnd.android.cursor.item/vnd.figurerunning.game";
                break;

            case URI_SINGLE_POINT:
                result = "vnd.android.cursor.item/vnd.figurerunning.point";
                break;
        }

        return result;
    }

    /**
     * Collection URIs apply the caller's selection to the table directly, while single-item URIs
     * take the id from the URI. Unknown URIs throw rather than returning 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;

        switch (uriMatcher.match(uri)) {
            case URI_ALL_TRACKS:
                result = dbHelper.getWritableDatabase().update(cupboard().getTable(Figure.class),
                            values, selection, selectionArgs);
                break;

            case URI_ALL_POINTS:
                result = dbHelper.getWritableDatabase().update(cupboard().getTable(TrackPoint.class),
                        values, selection, selectionArgs);
                break;

            case URI_SINGLE_TRACK:
                // The id is also written into the values, so the update sets _id to the value it
                // already has.
                values.put("_id", ContentUris.parseId(uri));

                result = dbHelper.getWritableDatabase().update(cupboard().getTable(Figure.class),
                        values, "_id = ?", new String[] { String.valueOf(ContentUris.parseId(uri)) });

                getContext().getContentResolver().notifyChange(uri, null);
                break;

            case URI_SINGLE_POINT:
                // Cupboard put stores the values as the row with this id; 1 is returned afterwards
                // and no change is notified.
                values.put("_id", ContentUris.parseId(uri));
                cupboard().withDatabase(dbHelper.getWritableDatabase()).put(TrackPoint.class, values);
                result = 1;
                break;

            default:
                throw new IllegalArgumentException("Don't know how to update uri " + uri.toString());

        }
        return result;
    }

    /**
     * Returns the URI of the stored row, or null for URIs it cannot insert into.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case URI_ALL_TRACKS:
                // No break here: a collection insert drops any caller _id so the database assigns
                // one, then shares the single-figure put. Inserting into figure with _id 9 stores
                // a new row, say id 12, and returns figure/12.
                values.remove("_id");

            case URI_SINGLE_TRACK:
                long trackId = cupboard().withDatabase(dbHelper.getWritableDatabase())
                        .put(Figure.class, values);
                getContext().getContentResolver().notifyChange(uri, null);

                uri = ContentUris.withAppendedId(uri, trackId);
                break;

            case URI_ALL_POINTS:
                // getAsLong gives null when the key is absent or its value can't be read as a
                // number, so every point inserted this way carries a parent figure.
                if (values.getAsLong("figureId") == null) {
                    throw new IllegalArgumentException("Must supply a parent figure id");
                }
                long pointId = cupboard().withDatabase(dbHelper.getWritableDatabase())
                        .put(TrackPoint.class, values);
                getContext().getContentResolver().notifyChange(uri, null);

                uri = ContentUris.withAppendedId(uri, pointId);
                break;

            // The URI already names the point, so it is returned unchanged and no change is
            // notified.
            case URI_SINGLE_POINT:
                values.put("_id", ContentUris.parseId(uri));
                cupboard().withDatabase(dbHelper.getWritableDatabase()).put(TrackPoint.class, values);
                break;

            case URI_SINGLE_GAME:
                // The game row is stored under the id in the URI, and observers of that game URI
                // are notified.
                values.put("_id", ContentUris.parseId(uri));
                cupboard().withDatabase(dbHelper.getWritableDatabase()).put(Multiplay.class, values);
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            // Players get a new id from the database, and no change is notified.
            case URI_ALL_PLAYERS:
                long playerId = cupboard().withDatabase(dbHelper.getWritableDatabase())
                        .put(Player.class, values);
                uri = ContentUris.withAppendedId(uri, playerId);
                break;

            default:
                uri = null;
                break;
        }

        return uri;
    }

    /**
     * Only track points get a batched insert; other URIs fall back to the base class, which
     * inserts each row through insert.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int result;

        switch (uriMatcher.match(uri)) {
            case URI_ALL_POINTS:
                result = bulkInsertPoints(values);
                break;

            default:
                result = super.bulkInsert(uri, values);
                break;
        }

        return result;
    }

    /**
     * Inserts every row inside one transaction so the batch commits once. It remembers the
     * figureId of the first row whose playerId is above 0, marking a point from another player,
     * and after commit notifies that game's URI. For rows with playerId 0, 0 and 3 and figureId 7
     * it notifies game/7; a batch of only local points notifies nothing. Returns values.length.
     */
    private int bulkInsertPoints(ContentValues[] values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        String tableName = cupboard().getTable(TrackPoint.class);

        Long figureId = null;

        try {
            for (int i = 0; i < values.length; i++) {
                // Passing '_id' as the null-column hack lets an empty ContentValues still insert a
                // row. SQLite column names ignore case, so figureId here and figureid in
                // selections are the same column.
                db.insert(tableName, "_id", values[i]);

                if (figureId == null && values[i].containsKey("playerId") && values[i].getAsLong("playerId") > 0) {
                    figureId = values[i].getAsLong("figureId");
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Notified after endTransaction, so observers that re-query see the committed rows.
        if (figureId != null) {
            getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(gameUri, figureId), null);
        }

        return values.length;
    }

    /**
     * Deletes a figure together with its points, the game with the same id and that game's
     * players, all in one transaction, so a failure leaves none of them removed.
     */
    private void deleteFigure(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            cupboard().withDatabase(db).delete(TrackPoint.class, "figureid = ?", String.valueOf(id));
            cupboard().withDatabase(db).delete(Figure.class, id);
            cupboard().withDatabase(db).delete(Multiplay.class, id);
            cupboard().withDatabase(db).delete(Player.class, "multiplayid = ?", String.valueOf(id));
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        // VACUUM cannot run inside a transaction, so it comes after endTransaction to reclaim the
        // freed space. A failure here is only logged, since the deletion has already committed.
        try {
            db.execSQL("vacuum");
        }
        catch (SQLException sqle) {
            Log.w("FigureRunningProvider", "Error running vacuum", sqle);
        }

        // The share image is removed last, after the rows are gone.
        onFigureDeleted(id);
    }

    private void onFigureDeleted(long figureId) {
        ShareHelper.deleteShareImage(getContext(), figureId);
    }


    /**
     * Collection URIs set table and run a plain query with the caller's projection, selection and
     * sort order. Single-item and current URIs build a Cupboard cursor that ignores those
     * arguments. Unknown URIs return null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor result = null;

        String table = null;

        switch (uriMatcher.match(uri)) {
            case URI_ALL_TRACKS:
                table = cupboard().getTable(Figure.class);
                break;

            // Putting limit 1 inside the order string works because it is appended after ORDER BY,
            // so only the newest row by starttime comes back.
            case URI_CURRENT_TRACK:
                // most recent figure of type 4
                result = cupboard().withDatabase(dbHelper.getWritableDatabase()).query(Figure.class)
                        .withSelection("type = ?", String.valueOf(Figure.TYPE_CURRENT))
                        .orderBy("starttime desc limit 1")
                        .getCursor();
                break;

            case URI_CURRENT_SKETCH:
                // most recent figure of type 5
                result = cupboard().withDatabase(dbHelper.getWritableDatabase()).query(Figure.class)
                        .withSelection("type = ?", String.valueOf(Figure.TYPE_CURRENT_SKETCH))
                        .orderBy("starttime desc limit 1")
                        .getCursor();
                break;

            case URI_SINGLE_TRACK:
                result = cupboard().withDatabase(dbHelper.getWritableDatabase()).query(Figure.class)
                        .byId(ContentUris.parseId(uri)).getCursor();
                break;

            case URI_ALL_POINTS:
                table = cupboard().getTable(TrackPoint.class);
                break;

            case URI_SINGLE_POINT:
                result = cupboard().withDatabase(dbHelper.getWritableDatabase()).query(TrackPoint.class)
                        .byId(ContentUris.parseId(uri)).getCursor();
                break;

            case URI_SINGLE_GAME:
                result = cupboard().withDatabase(dbHelper.getWritableDatabase()).query(Multiplay.class)
                        .withSelection("_id = ?", String.valueOf(ContentUris.parseId(uri)))
                        .getCursor();
                break;

            case URI_SINGLE_PLAYER:
                result = cupboard().withDatabase(dbHelper.getWritableDatabase()).query(Player.class)
                        .withSelection("_id = ?", String.valueOf(ContentUris.parseId(uri)))
                        .getCursor();
                break;

            case URI_ALL_PLAYERS:
                table = cupboard().getTable(Player.class);
                break;
        }

        if (table != null) {
            // The writable database also serves reads here.
            result = dbHelper.getWritableDatabase().
                    query(table, projection, selection, selectionArgs, null, null, sortOrder);
        }

        return result;
    }

    @Override
    public void shutdown() {
        // Closes the helper's database; a later getWritableDatabase call would open it again.
        dbHelper.close();
    }
}
