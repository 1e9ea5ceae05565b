/*
 * Makes square thumbnails one third the length of a screen edge, cropping the center of the source
 * image.
 */
package nl.dorretix.figurerunning.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ThumbnailUtil {
	public static int getThumbnailSize(Context context) {
		final int width;
		// Takes the width in portrait and the height in landscape, so the same physical screen
		// edge is measured in either orientation.
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = context.getResources().getDisplayMetrics().widthPixels;
		} else {
			width = context.getResources().getDisplayMetrics().heightPixels;
		}		
		
		return width / 3;
	}
	
	public static Bitmap cropToSquare(Context context, Bitmap original) {
		Bitmap resizedBitmap = null;
		
		if(original != null) {
			int size = getThumbnailSize(context);
					
			resizedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			if(resizedBitmap != null) {				
				Canvas canvas = new Canvas(resizedBitmap);
				int sample = 0;
				// The sample is half the shorter side, so src is the largest centered square. For
				// example, an 800x600 image gives a sample of 300 and src (100,0)-(700,600), which
				// is then scaled to size by size.
				if(original.getHeight() >= original.getWidth()) {
					sample = original.getWidth() / 2;
				} else {
					sample = original.getHeight() / 2;
				}
					
				Rect src = new Rect(original.getWidth() / 2 - sample, original.getHeight() / 2 - sample, original.getWidth() / 2 + sample, original.getHeight() / 2 + sample);
				Rect dst = new Rect(0, 0, size, size);			
					
				Paint paint = new Paint();
				// Filtering smooths the scaling from the crop to the thumbnail size.
				paint.setFilterBitmap(true);
					
				canvas.drawBitmap(original, src, dst, paint);						
			}
		}
			
		return resizedBitmap;
	}
}
