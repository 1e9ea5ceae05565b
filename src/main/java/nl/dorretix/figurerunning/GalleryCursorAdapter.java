/*
 * Binds gallery rows from a cursor into thumbnail views. newView inflates the thumbviewer layout
 * and stores a GalleryViewHolder as the row's tag. bindView runs on every reuse: it decodes the
 * row's thumbnail blob into a bitmap and sets it along with the description. The cursor must have
 * thumbnail and description columns, or getColumnIndexOrThrow throws.
 */
package nl.dorretix.figurerunning;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.figurerunning.app.R;

import nl.dorretix.figurerunning.util.ThumbnailUtil;

class GalleryCursorAdapter extends CursorAdapter {
    final GalleryActivity activity;

    public GalleryCursorAdapter(GalleryActivity activity
            , Context context, Cursor cursor) {
        super(context, cursor, 0);
        this.activity = activity;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Relies on newView having set the holder as the tag.
        GalleryViewHolder holder = (GalleryViewHolder) view.getTag();

        byte[] thumb = cursor.getBlob(cursor
                .getColumnIndexOrThrow("thumbnail"));

        if (thumb != null) {
            // decodeByteArray returns null for bytes it cannot decode, which sends a present but
            // unreadable blob to the empty-image branch below.
            holder.thumbnail = BitmapFactory.decodeByteArray(thumb, 0,
                    thumb.length);
        } else {
            holder.thumbnail = null;
        }

        if (holder.thumbnail != null) {
            holder.imageView.setImageBitmap(holder.thumbnail);
        } else {
            // With no bitmap, a recycled row drops the earlier thumbnail and keeps a minimum
            // square of the thumbnail size.
            holder.imageView.setImageDrawable(null);
            int size = ThumbnailUtil.getThumbnailSize(context);
            holder.imageView.setMinimumHeight(size);
            holder.imageView.setMinimumWidth(size);
        }

        holder.textView.setText(cursor.getString(cursor
                .getColumnIndexOrThrow("description")));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(R.layout.thumbviewer, null);

        GalleryViewHolder holder = new GalleryViewHolder(this);
        holder.imageView = (ImageView) v.findViewById(R.id.imageView);
        holder.textView = (TextView) v.findViewById(R.id.text);
        v.setTag(holder);

        return v;
    }
}
