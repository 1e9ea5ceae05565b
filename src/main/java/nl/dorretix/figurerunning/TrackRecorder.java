/*
 * Records a figure as track points in the content provider and keeps the running time and distance
 * totals of the current figure. A figure must first be made current through createFigure or
 * resume. recordLocation then filters each fix and adds its time and distance to the figure. With
 * smoothing 0 it stores a point; with smoothing set, it recolors nearby stored points to color 0
 * instead. The listener hears of stored points, cleared points and figure changes. Other methods
 * load, delete and count figures and store thumbnails.
 */
package nl.dorretix.figurerunning;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.dorretix.figurerunning.content.FigureProvider;
import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.util.FigureDb;
import nl.qbusict.cupboard.QueryResultIterable;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * Writes GPS coordinates
 */
public class TrackRecorder
{
	private final ContentResolver contentResolver;
	private final Context context;
	
	/**
	 * Current figure; null until createFigure or resume, and set back to null when deleteFigure
	 * removes it.
	 */
	private Figure figure;
	/**
	 * Most recent point seen with smoothing 0, including a swallowed color-0 point; used to detect
	 * repeated color-0 starts.
	 */
	private TrackPoint lastPoint;
	/**
	 * Copy of the last fix used for a point, or a synthetic fix made by resume; gives the distance
	 * and time delta to the next fix.
	 */
	private Location lastLocation;

	/**
	 * Meters a fix must move from the last one before shouldSkip lets it through, when small moves
	 * are skipped.
	 */
	private float minDistance = 5;
	/**
	 * Radius in meters; 0 stores every accepted fix as a point, while above 0 addPoint clears
	 * stored points within this radius instead.
	 */
	private float smoothing = 0;
	private TrackListener listener;
	/**
	 * Set by resume when a prior point exists, so the first fix after resuming adds no time or
	 * distance to the figure.
	 */
	private boolean skipNext;
	
	public TrackRecorder(Context context)
	{
		contentResolver = context.getContentResolver();
		this.context = context.getApplicationContext();
	}

	/**
	 * @return true when the location is to be skipped
	 */
	boolean shouldSkip(Location location, float distance, boolean skipIfSmall)
	{
		// A null fix, accuracy worse than 220 m or a time not newer than the last one's is skipped.
		if (location == null) return true;
		if (location.getAccuracy() > 220) return true;
		if (lastLocation != null && lastLocation.getTime() >= location.getTime()) return true;

		// Example with minDistance 5: a fix 3.2 m from the last one is skipped only when
		// skipIfSmall is set.
		return skipIfSmall && distance < minDistance;
	}
	
	void accumulateDistance(Figure figure, Location location, Location lastLocation, float distance)
	{
		// The first fix (no lastLocation) adds no time; fixes at 10000 ms and 13500 ms add 3500
		// ms.
		long time = lastLocation != null ? location.getTime() - lastLocation.getTime() : 0;
		figure.time += time;

		figure.distance += distance;
	}

	public void recordLocation(Location location, int color)
	{
		// With smoothing set, fixes closer than minDistance are not skipped and still reach
		// addPoint.
		recordLocation(location, color, smoothing == 0);
	}
	
	public void recordLocation(Location location, int color, boolean skipIfSmall)
	{
		if (location == null) return;
				
		float distance = 0;
		if (lastLocation != null) {
			distance = lastLocation.distanceTo(location);
		}
		// When skipIfSmall is false all filtering is bypassed, including the accuracy and time
		// checks. Otherwise the distance check applies only once a last fix exists, so the first
		// fix is judged by accuracy alone.
		if (!skipIfSmall || !shouldSkip(location, distance, lastLocation != null)) {
			addPoint(location, color, distance);
		}
	}
	
	public void addMove(int action)
	{
		// Moves are bit flags OR-ed together, so adding the same move twice changes nothing. This
		// needs a current figure from createFigure() or resume().
		figure.moves |= action;
		saveFigure(figure);
		if (listener != null) {
			listener.onFigureChanged(figure);
		}
	}

	/**
	 * Writes point to database and notifies listener
	 * @param location
	 * @param color
	 * @return Inserted point
	 */
	TrackPoint addPoint(Location location, int color, float distance)
	{
		TrackPoint trackPoint = new TrackPoint();
		trackPoint.figureId = figure._id;
		// startTime comes from the first fix that reaches here, even one that is not stored.
		if (figure.startTime == 0) {
			figure.startTime = location.getTime();
		}
		// The first fix after resume only becomes the new lastLocation, so the gap since the pause
		// adds no time or distance.
		if (skipNext) {
			skipNext = false;
		} else {
			accumulateDistance(figure, location, lastLocation, distance);
		}
		lastLocation = new Location(location);
		
		TrackListener listener = this.listener;
		
		if (smoothing == 0) {
			// Degrees are stored as integer microdegrees; 52.3702157 becomes 52370215, since the
			// cast truncates.
			trackPoint.latitude = (int) (location.getLatitude() * 1E6);
			trackPoint.longitude = (int) (location.getLongitude() * 1E6);
			trackPoint.color = color;
			trackPoint.figureId = figure._id;
			trackPoint.timestamp = location.getTime();
			
			try {
				if (color == 0 && lastPoint == null) {
					// No previous point yet, the point is not stored
					return trackPoint;
				}
				if (color == 0 && lastPoint != null && lastPoint.color == 0) {
					// swallow point, repeating start point
					lastPoint = trackPoint;
					return trackPoint;
				}
				ContentValues valuesPoint = cupboard().withEntity(TrackPoint.class).toContentValues(trackPoint);
				// The figure row is rewritten after each stored point, so its time and distance
				// totals stay in step with the points.
				Uri uri = contentResolver.insert(FigureProvider.pointUri, valuesPoint);
                ContentValues valuesFigure = cupboard().withEntity(Figure.class).toContentValues(figure);
                contentResolver.update(
                        Uri.withAppendedPath(FigureProvider.figureUri, String.valueOf(figure._id))
                        , valuesFigure, null, null);
				if (listener != null) {
					try {
                        // The id is parsed inside the listener's try block, so a URI without a
                        // numeric id is logged like a listener error rather than thrown.
                        trackPoint._id = ContentUris.parseId(uri);
						listener.onPointAdded(trackPoint, figure);
					} catch (Throwable error) {
						Log.w("TrackRecorder", "Listener throw an error", error);
					}
				}
			} catch (SQLException error) {
				Log.w("TrackRecorder", "Error updating track due SQLException", error);
			}
			lastPoint = trackPoint;
		} else {
			// realtime smoothed path
			clearNearbyPoints(location);
		}
		
		return trackPoint;
	}
	
	/**
	 * Clears nearby points, for drawing smoothed lines
	 * @param location
	 */
	void clearNearbyPoints(Location location)
	{
		// Only the local player's points (playerid 0), newest first.
		Cursor cursor = contentResolver.query(FigureProvider.pointUri, null, "figureid = ? and playerid = 0", new String[]{ String.valueOf(figure._id) }, "timestamp desc");
		try {
			QueryResultIterable<TrackPoint> points = cupboard().withCursor(cursor).iterate(TrackPoint.class);
			Location point = new Location("gps");
			List<TrackPoint> removedPoints = new ArrayList<TrackPoint>();
			ContentValues values = new ContentValues();
			values.put("color", 0);
			for (TrackPoint trackPoint : points) {
				if (trackPoint.color == 0) {
					continue; // Already cleared
				}
				
				point.setLatitude((double) trackPoint.latitude / 1E6);
				point.setLongitude((double) trackPoint.longitude / 1E6);
				
				// Example with smoothing 10: a stored point 7.5 m from the fix is set to color 0
				// and written back; one 12 m away is kept.
				if (point.distanceTo(location) <= smoothing) {
					trackPoint.color = 0;
					contentResolver.update(Uri.withAppendedPath(FigureProvider.pointUri, String.valueOf(trackPoint._id)), cupboard().withEntity(TrackPoint.class).toContentValues(trackPoint), null, null);
					removedPoints.add(trackPoint);
				}
			}
			
			if (listener != null) {
				try {
					if (!removedPoints.isEmpty()) {
						// Called once per fix with every point that fix cleared, and not at all
						// when none were cleared.
						listener.onPointsCleared(removedPoints, figure);
					}
				} catch (Throwable t) {
					Log.e("TrackRecorder", "Error invoking listener", t);
				}
			}
		} finally {
			cursor.close();
		}
	}
	
	public Figure createFigure()
	{
		// Figures of type 4 are set to type 1 before a new one is created
		ContentValues values = new ContentValues();
		values.put("type", Figure.TYPE_DRAFT);
		contentResolver.update(FigureProvider.figureUri, values, "type = ?", new String[]{ String.valueOf(Figure.TYPE_CURRENT) });
		
		Figure figure = new Figure();
		figure.type = Figure.TYPE_CURRENT;
        // The insert returns the new row's URI, whose id resume uses to load the figure back, so
        // this.figure is the stored row rather than the local object.
        Uri figureUri = cupboard().withContext(context).put(FigureProvider.figureUri, figure);
        resume(ContentUris.parseId(figureUri));
		
		return this.figure;
	}

	protected TrackPoint findLastSelfPoint(long figureId) {
		Cursor cursor = contentResolver.query(FigureProvider.pointUri, null, "figureid = ? and self = 1", new String[]{String.valueOf(figureId)}, "timestamp desc limit 1");
        return cupboard().withCursor(cursor).get(TrackPoint.class);
	}
	protected TrackPoint findLastPoint(long figureId) {
		Cursor cursor = contentResolver.query(FigureProvider.pointUri, null, "figureid = ?", new String[]{String.valueOf(figureId)}, "timestamp desc limit 1");
        return cupboard().withCursor(cursor).get(TrackPoint.class);
	}
    protected TrackPoint findFirstPoint(long figureId) {
        Cursor cursor = contentResolver.query(FigureProvider.pointUri, null, "figureid = ?", new String[]{String.valueOf(figureId)}, "timestamp asc limit 1");
        return cupboard().withCursor(cursor).get(TrackPoint.class);
    }

	public void resume(long figureId) {
		// On an unknown id this.figure is left null before the exception is thrown.
		this.figure = loadFigure(figureId);
		if (this.figure == null) {
			throw new IllegalArgumentException("No figure with id " + figureId);
		}
		
		lastPoint = findLastSelfPoint(figureId);
		lastLocation = null;
		skipNext = false;
		// Without a prior point, the next fix starts fresh: no distance check against a past fix
		// and no skipNext.
		if (lastPoint != null) {
			skipNext = true;
			lastLocation = new Location("gps");
			lastLocation.setLatitude((double) lastPoint.latitude / 1E6);
			lastLocation.setLongitude((double) lastPoint.longitude / 1E6);
			// Uses the resume time, not the point's stored timestamp, so shouldSkip compares new
			// fixes against the moment of resuming.
			lastLocation.setTime(System.currentTimeMillis());
		}
	}
	
	public Figure loadFigure(long figureId) {
        return cupboard().withContext(context).get(
                ContentUris.withAppendedId(FigureProvider.figureUri, figureId), Figure.class);
	}

	public List<TrackPoint> loadTrack(Figure figure)
	{
        // A null figure gives an empty list without querying.
        return figure == null ? Collections.<TrackPoint>emptyList() : loadSelfPoints(figure._id);
    }
    public List<TrackPoint> loadSelfPoints(long figureId)
	{
        Cursor cursor = contentResolver.query(FigureProvider.pointUri, null,
                "figureid = ? and self = 1", new String[]{String.valueOf(figureId)},
                "timestamp asc");
        QueryResultIterable<TrackPoint> points = cupboard().withCursor(cursor).iterate(TrackPoint.class);
        try {
            List<TrackPoint> result = new ArrayList<TrackPoint>(cursor.getCount());
            for (TrackPoint point : points) {
                result.add(point);
            }
            return result;
        } finally {
            points.close();
        }
    }
	
	/**
	 * Deletes a figure from the database.
	 * @param figureId
	 */
	public void deleteFigure(long figureId)
	{
		FigureDb.deleteFigure(context, figureId);
		// Clears the current figure only when it is the one deleted; later addPoint or addMove
		// calls then need createFigure or resume first.
		if (figure != null && figureId == figure._id) {
			figure = null;
		}
	}

    public Figure getLatestFigure()
	{
        return cupboard().withContext(context).get(FigureProvider.sketchUri, Figure.class);
	}

	public Figure getPendingFigure()
	{
		return cupboard().withContext(context).get(FigureProvider.currentFigureUri, Figure.class);
	}

	public void setMinDistance(float minDistance)
	{
		this.minDistance = minDistance;
	}

	public synchronized void setListener(TrackListener listener)
	{
		this.listener = listener;
	}

	public Figure getFigure()
	{
		return figure;
	}

	/**
	 * Sets the distance to smooth drawn lines with. When set to 0 track points are added on each GPS location change.
	 * @param smoothing in meters
	 */
	public void setSmoothing(float smoothing)
	{
		this.smoothing = smoothing;
	}
	
	/**
	 * 
	 * @return The distance to smooth drawn lines with when set to 0 track points are added on each GPS location change.
	 */
	public float getSmoothing() {
		return smoothing;
	}

	public void resetLastPoint()
	{
		// Inserts a copy of the last point with color 0 as a new row (null id), leaving the stored
		// colored point as it was; lastPoint itself now carries color 0 and no id.
		if (lastPoint != null && lastPoint.color != 0) {
			lastPoint._id = null;
			lastPoint.color = 0;
            cupboard().withContext(context).put(FigureProvider.pointUri, lastPoint);
		}
	}
	
	public Bitmap getThumbnailBitmap(Figure figure) {
		Bitmap bitmap = null;
        // A figure with no stored thumbnail gives null.
        if (figure.thumbnail != null) {
            bitmap = BitmapFactory.decodeByteArray(figure.thumbnail, 0, figure.thumbnail.length);
        }
        return bitmap;
	}
	
	public Bitmap loadThumbnail(long figureId)
	{
		return getThumbnailBitmap(loadFigure(figureId));
	}

	/**
	 * Stores a bitmap as PNG thumbnail of the figure.
	 * @param bitmap
	 */
	public void saveThumbnail(Figure figure, Bitmap bitmap) {
		// Checked first, so nothing is compressed for a figure that was never stored.
		if (figure._id == null) throw new IllegalArgumentException("figure has no id");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		figure.thumbnail = output.toByteArray();
		ContentValues values = new ContentValues();
		values.put("thumbnail", figure.thumbnail);
		// Only the thumbnail column is written; the figure object also keeps the bytes.
		contentResolver.update(FigureProvider.figureUri, values, "_id = ?", new String[] { String.valueOf(figure._id) });
	}
	
	public int countPublished() {
		Cursor cursor = contentResolver.query(FigureProvider.figureUri, null, "type = ?", new String[]{ String.valueOf(Figure.TYPE_GALLERY)}, null);
		int size = cursor.getCount();
		cursor.close();
		return size;
	}
	
	public void saveFigure(Figure figure)
	{
        cupboard().withContext(context).put(FigureProvider.figureUri, figure);
	}

	public void setSketch(long sketchId) {
		figure.sketch = sketchId;
		saveFigure(figure);
	}

}
