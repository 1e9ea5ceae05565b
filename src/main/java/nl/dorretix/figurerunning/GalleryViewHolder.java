/*
 * Per-row cache for GalleryCursorAdapter: the views found once in newView, and the bitmap last
 * decoded by bindView for that row.
 */
package nl.dorretix.figurerunning;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

class GalleryViewHolder {
    final GalleryCursorAdapter adapter;

    ImageView imageView;
    TextView textView;
    Bitmap thumbnail;
    
    GalleryViewHolder(GalleryCursorAdapter adapter) {
        this.adapter = adapter;
    }
}
