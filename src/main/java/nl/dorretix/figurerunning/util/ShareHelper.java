/*
 * Builds and launches a chooser that sends a figure image as PNG. When external storage is
 * mounted, the image is written there and registered in the MediaStore, updating any entry with
 * the same path. Otherwise it goes to private app storage and is shared through the share
 * provider's uri. If both writes fail, a toast is shown instead.
 */
package nl.dorretix.figurerunning.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.figurerunning.app.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import nl.dorretix.figurerunning.content.FigureShareProvider;
import nl.dorretix.figurerunning.model.Figure;

public class ShareHelper {
	public static void shareFigure(Context context, Figure figure, Bitmap image) {
		Intent intent = createShareIntent(context, figure, image);
		if(intent == null) {
			// A null intent means the image could not be written to either location.
			ToastUtil.showToast(context, context.getString(R.string.could_not_share_figurerun));
		} else {
			context.startActivity(intent);
		}
	}
	
	public static Intent createShareIntent(Context context, Figure figure, Bitmap image) {
		Uri uri = storeShareImage(context, figure, image);
		if(uri != null) {
			ContentValues values = new ContentValues(4);
			values.put(Images.Media.DATA, uri.getPath());
			values.put(Images.Media.DESCRIPTION, figure.description);
			values.put(Images.Media.DISPLAY_NAME, "figurerun.png");
			values.put(Images.Media.MIME_TYPE, "image/png");
			// The size is read from the file just written, so it is the size of the compressed
			// PNG.
			values.put(Images.Media.SIZE, new File(uri.getPath()).length());
				
			long id = -1;
			Cursor cursor = context.getContentResolver().query(	Images.Media.EXTERNAL_CONTENT_URI, 
																null, 
																Images.Media.DATA + " = ?", 
																new String[] { uri.getPath() }, 
																null);
			// An existing MediaStore row with the same file path is reused by id, so sharing the
			// same figure again does not add a duplicate entry.
			if(cursor.moveToFirst()) {
				id = FigureDb.readId(cursor);
			}
			cursor.close();
			
			if(id == -1) {
				uri = context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				uri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id);				
				context.getContentResolver().update(uri, values, null, null);
			}
		} else {
			// No external storage: write to private storage and share through FigureShareProvider
			FileOutputStream stream = null;
			try {
				// The file name depends only on the figure id, so sharing the same figure again
				// overwrites the earlier image.
				stream = context.openFileOutput(String.format("figurerun_%d.png", figure._id), Context.MODE_PRIVATE);
				image.compress(Bitmap.CompressFormat.PNG, 100, stream);
				stream.flush();
				stream.close();
			} catch (IOException e) {
				if(stream != null) try { stream.close(); } catch (IOException ignored) { }
				// Returning null here makes shareFigure show the failure toast.
				return null;
			}
			
			uri = Uri.withAppendedPath(FigureShareProvider.shareUri, String.format("figurerun_%d.png", figure._id));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_default_text));
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_default_text));
		intent.setType("image/png");
		// Wrapping the intent in a chooser makes the system ask each time which app receives the
		// image.
		intent = Intent.createChooser(intent, context.getString(R.string.share_title));
		
		return intent;
	}
	
	private static Uri storeShareImage(Context context, Figure figure, Bitmap image) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The directory is created if absent; the result of mkdirs is not checked, so a
			// failure surfaces when the file is opened.
			File outputDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files");
			outputDir.mkdirs();
		
			File destFile = new File(outputDir, String.format("figurerun_%d.png", figure._id));
			
			BufferedOutputStream output = null;						
			try {
				output = new BufferedOutputStream(new FileOutputStream(destFile));
				image.compress(Bitmap.CompressFormat.PNG, 100, output);
				output.flush();
				output.close();
				
				Uri uri = Uri.fromFile(destFile);
				return uri;
			} catch (IOException e) {
				// Falling out of the catch returns null, which sends createShareIntent to the
				// private storage path.
				Log.e("ShareUtil", "Could not store file for sharing", e);
				if(output != null) try { output.close(); } catch (IOException ignored) { }
			}
		}
		
		return null;
	}
	
	public static Uri getShareUri(Figure figure) {
		// Builds a provider uri of the form id/figurerunning.png without touching storage.
		return Uri.withAppendedPath(FigureShareProvider.shareUri, figure._id + "/figurerunning.png");		
	}
	
	public static void deleteShareImage(Context context, long id) {
		File outputDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files");
		File destFile = new File(outputDir, String.format("figurerun_%d.png", id));
		// Both copies are removed under the same id-based name; the results are ignored, so a
		// missing file does no harm.
		destFile.delete();
		
		context.deleteFile(String.format("figurerun_%d.png", id));
	}
}
