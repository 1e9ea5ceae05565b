/*
 * Loads the gallery figures into a cursor for GalleryTourFragmentActivity. When loading finishes,
 * it stores the cursor on the activity, moves it to the position given at construction and asks
 * the activity to show that figure. On reset, the activity's cursor reference is cleared so the
 * old cursor is no longer used.
 */
package nl.dorretix.figurerunning;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.util.FigureDb;

class GalleryLoaderCallbacks implements
        LoaderManager.LoaderCallbacks<Cursor> {

    final GalleryTourFragmentActivity activity;
    final int position;

    GalleryLoaderCallbacks(GalleryTourFragmentActivity activity
            , int position) {
        this.activity = activity;
        this.position = position;
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        activity.cursor = null;
    }

    public void onLoadFinished(Loader<Cursor> cursorLoader,
                               Cursor cursor) {
        bindCursor(cursorLoader, cursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id,
                                    Bundle args) {
        // Gallery figures are loaded regardless of the id or Bundle given.
        return FigureDb.createFigureCursorLoader(activity,
                Figure.TYPE_GALLERY);
    }

    public void bindCursor(Loader<Cursor> cursorLoader,
                           Cursor cursor) {
        activity.cursor = cursor;
        // moveToPosition returns false rather than throwing when the position is out of range, so
        // showCurrentFigure may see a cursor that is not on a row.
        activity.cursor.moveToPosition(position);
        activity.showCurrentFigure();
    }
}
