/*
 * Lets other apps read a figure's share image. query answers with one row of image metadata and
 * openFile hands out a read-only descriptor, and both derive the same file name from the URI.
 */
package nl.dorretix.figurerunning.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the PNG figurerun_<id>.png from the app's files directory, the id taken from the first
 * path segment (/figurerun_7.png or /7/figurerunning.png). Writes are ignored: delete and update
 * return 0 and insert returns null.
 */
public class FigureShareProvider extends ContentProvider {

    /**
     * The figure id goes in the first path segment after this base.
     */
    public static final Uri shareUri = Uri.parse("content://nl.dorretix.figurerunning.share.provider");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as PNG, whether or not the file exists.
        return "image/png";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return buildImageCursor(uri);
    }

    Cursor buildImageCursor(Uri uri) {
        // Stripping all non-digits from the first segment turns both /figurerun_7.png and
        // /7/figurerunning.png into 7. A URI with no path segment makes get(0) throw.
        File file = getContext().getFileStreamPath("figurerun_" + uri.getPathSegments().get(0).replaceAll("\\D", "") + ".png");

        // One timestamp, the time of the query, fills all three date columns.
        String now = String.valueOf(System.currentTimeMillis());

        MatrixCursor c = new MatrixCursor(new String[] {
                "_id",
                "_data",
                "mime_type",
                "description",
                "_size",
                "datetaken",
                "date_added",
                "date_modified"
        });

        // _data carries the content URI rather than a file path, and _size is 0 when the file is
        // missing.
        c.addRow(new String[] {
                "1",
                uri.toString(),
                "image/png",
                "FigureRun.png",
                String.valueOf(file.length()),
                now,
                now,
                now
        });

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Uses the same name derivation as buildImageCursor; the requested mode is ignored and the
        // file always opens read-only.
        File file = getContext().getFileStreamPath("figurerun_" + uri.getPathSegments().get(0).replaceAll("\\D", "") + ".png");

        if (!file.exists()) {
            throw new FileNotFoundException();
        }

        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
