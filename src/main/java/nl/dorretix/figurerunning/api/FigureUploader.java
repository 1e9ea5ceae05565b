package nl.dorretix.figurerunning.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import nl.dorretix.figurerunning.FigureRunningPreferencesActivity;
import nl.dorretix.figurerunning.content.FigureProvider;
import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.util.ShareHelper;
import nl.qbusict.cupboard.QueryResultIterable;

import retrofit.RetrofitError;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * Upload a local figure to the remote server
 *
 */
public class FigureUploader {

	public FigureUploader(Context context) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
	}

	/**
	 * Uploads a figure. Creates the figure on the app engine server if it was not already created.
	 *
	 * @param figureId local identifier of the figure
	 * @return the remote figureId if the figure exists or was created on the App engine, null if an
	 * error occurred
	 * @throws IOException
	 */
	public String uploadFigure(long figureId) throws IOException {
		// Login is checked before the token, so a logged-out user only gets the email message and
		// null.
		String remoteId = null;

		if (!FigureRunningPreferencesActivity.isLoggedIn(context, false)) {
			Log.e("FigureUploader", "No email setup");
		} else if (FigureRunningPreferencesActivity.getAuthToken(context) == null) {
			Log.e("FigureUploader", "Device is not registered");
		} else {
			Figure figure = loadFigure(figureId);
			// A non-null figureId means the server already knows this figure, so nothing is sent
			// and that id is returned.
			if (figure.figureId != null) {
				// already 'uploaded' to app engine
				remoteId = figure.figureId;
			} else {
				// read image bytes
				if (figure.type == Figure.TYPE_GALLERY) {
					// Only type 3 figures carry an image, which is read from their share URI.
					figure.image = readBytes(ShareHelper.getShareUri(figure));
				}
				// upload figure
				if (createFigureOnServer(figure)) {
					remoteId = figure.figureId;
				}
			}
		}

		return remoteId;
	}

	/**
	 * Calls the AppEngine API to create a figure. If this succeeds the figure table is updated as well
	 *
	 * @return true if this succeeds, false otherwise
	 */
	public boolean createFigureOnServer(Figure figure) throws IOException {
		// Returns false without any request when the figure already has a figureId, the user is
		// not logged in, or no token is stored.
		boolean success = false;

		if (figure.figureId == null) {
			if (!FigureRunningPreferencesActivity.isLoggedIn(context, false)) {
				Log.e("FigureUploader", "No email setup");
			} else {
				String token = FigureRunningPreferencesActivity.getAuthToken(context);
				if (token == null) {
					Log.e("FigureUploader", "Device is not registered");
				} else {
					// read image bytes
					if (figure.type == Figure.TYPE_GALLERY) {
						figure.image = readBytes(ShareHelper.getShareUri(figure));
					}
					FigureRunningService service = ServiceFactory.getFigureService();
					try {
						Figure result = service.createFigure(token, figure);
						// Only the remote id is copied from the response. Other fields of the
						// local figure stay as they were sent.
						figure.figureId = result.figureId;
					} catch (RetrofitError e) {
						Log.e("FigureUploader", "Could not create figure", e);
						// On failure the local row is untouched and figureId stays null, so a
						// later upload tries again.
						return false;
					}
					// store created figureId
					ContentValues values = new ContentValues(1);
					// Updates only the figureid column of the row addressed by the local _id.
					values.put("figureid", figure.figureId);
					context.getContentResolver().update(
							ContentUris.withAppendedId(FigureProvider.figureUri, figure._id),
																						values,
																						null,
																						null);
					success = true;
				}
			}
		}

		return success;
	}

	/**
	 * Read the bytes (image) for the figure
	 *
	 * @return image data as byte array
	 */
	private byte[] readBytes(Uri image) throws IOException {
		// Copies the stream in 1024-byte chunks, so the whole image ends up in memory.
		InputStream inputStream = context.getContentResolver().openInputStream(image);
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		int len;
		try {
			while ((len = inputStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
		} finally {
			inputStream.close();
		}
		return byteBuffer.toByteArray();
	}

	/**
	 * Open the specified figure
	 *
	 * @param figureId identifier of the figure
	 * @return figure object
	 */
	private Figure loadFigure(long figureId) {
		// Loads the figure row, then collects its points from the point table by figureid into a
		// list that starts at capacity 100 and grows as needed.
		Figure figure = cupboard().withContext(context)
			.get(ContentUris.withAppendedId(FigureProvider.figureUri, figureId), Figure.class);
		figure.track = new ArrayList<TrackPoint>(100);

		QueryResultIterable<TrackPoint> points = cupboard().withContext(context)
			.query(FigureProvider.pointUri, TrackPoint.class)
			.withSelection("figureid = ?", String.valueOf(figureId)).query();
		for (TrackPoint point: points) {
			figure.track.add(point);
		}
		points.close();

		return figure;
	}

	private final SharedPreferences preferences;
	private final Context context;

}
