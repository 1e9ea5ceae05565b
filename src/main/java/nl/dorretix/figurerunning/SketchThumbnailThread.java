/*
 * Worker thread that converts a bitmap to grayscale through the activity and stores it as the
 * thumbnail of the activity's current figure.
 */
package nl.dorretix.figurerunning;

import android.graphics.Bitmap;

class SketchThumbnailThread extends Thread
{
	final SketchActivity activity;
	final Bitmap bitmap;
	
	SketchThumbnailThread(SketchActivity activity, Bitmap bitmap)
	{
		super();
		this.activity = activity;
		this.bitmap = bitmap;
	}

	@Override
	public void run()
	{
		Bitmap thumbnail = activity.toGrayscale(bitmap);
		new TrackRecorder(activity).saveThumbnail(activity.figure, thumbnail);
	}

}
