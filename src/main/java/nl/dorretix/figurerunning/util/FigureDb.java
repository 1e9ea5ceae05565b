/*
 * Wraps the figure content provider. It builds a loader over the figures of one type, replaces a
 * figure's stored track points, deletes a figure by id and reads the _id column from cursors.
 */
package nl.dorretix.figurerunning.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;

import java.util.List;

import nl.dorretix.figurerunning.content.FigureProvider;
import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.TrackPoint;

public class FigureDb {
	private static final String[] columns = new String[] { "_id", "type", "description", "thumbnail" };

	public static Loader<Cursor> createFigureCursorLoader(Context context, int type) {
		// Rows are filtered by the type, passed as a selection argument, and ordered by startTime;
		// only the four listed columns are fetched.
		return new android.support.v4.content.CursorLoader(context, FigureProvider.figureUri, columns, "type = ?", new String[] { String.valueOf(type) }, "startTime");
	}
	
	public static void saveTrackPoints(Context context, Figure figure, List<TrackPoint> trackPoints) {
		ContentValues[] values = new ContentValues[trackPoints.size()];
		for(int i = 0, size = trackPoints.size(); i < size; i++) {
			TrackPoint tp = trackPoints.get(i);
			// Clearing _id makes each point insert as a new row, and figureId links it to the
			// figure, whose _id must already be non-null.
			tp._id = null;
			tp.figureId = figure._id;			
			values[i] = nl.qbusict.cupboard.CupboardFactory.cupboard().withEntity(TrackPoint.class).toContentValues(tp);
 		}
		
		ContentResolver resolver = context.getContentResolver();
		// The figure's existing points are deleted first, so the bulk insert replaces them instead
		// of adding to them.
		resolver.delete(FigureProvider.pointUri, "figureid = ?", new String[] { String.valueOf(figure._id.longValue()) });
		resolver.bulkInsert(FigureProvider.pointUri, values);
	}
	
	public static void deleteFigure(Context context, long figureId) {
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(Uri.withAppendedPath(FigureProvider.figureUri, String.valueOf(figureId)), null, null);
	}
	
	public static long readId(Cursor cursor) {
		int idColumn = cursor.getColumnIndex("_id");
		if(idColumn > -1) {
			return cursor.getLong(idColumn);
		}
		throw new IllegalArgumentException("No id column");
	}
}
