/*
 * Screen where a recorded figure or sketch is named, located, tagged and then either saved or
 * shared to the online gallery. The launching intent must carry a figure id and a type. The type
 * decides which fields are shown and what the share button does on each click. On the gallery path
 * the input is validated, the artist and email are stored in preferences and the upload dialog is
 * shown if needed. Its listener callbacks end in finishShare, which marks the figure as a gallery
 * item and switches to a shared state where the button only re-shares. While resumed, a content
 * observer watches the figure's row.
 */
package nl.dorretix.figurerunning;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.figurerunning.app.R;

import java.io.ByteArrayOutputStream;

import nl.dorretix.figurerunning.analytics.AnalyticsTracker;
import nl.dorretix.figurerunning.content.FigureProvider;
import nl.dorretix.figurerunning.fragment.AlertDialogFragment;
import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.util.FormatUtil;
import nl.dorretix.figurerunning.util.ShareHelper;
import nl.dorretix.figurerunning.util.ThumbnailUtil;
import nl.dorretix.figurerunning.util.ToastUtil;
import nl.dorretix.figurerunning.widget.ChipTextWatcher;

public class PublishActivity extends FigureBaseActivity implements
	View.OnClickListener, FigureShareListener {

	private EditText descriptionText;
	EditText locationText;

	EditText tagsText;
	EditText emailText;
	EditText artistText;
	private CheckBox onlineGalleryCheck;
	private ChipTextWatcher tagChipWatcher;

	private Button shareButton;
	private ImageView imageView;
	/**
	 * Loaded in onCreate unless restoreState already supplied it. Its fields are edited in place
	 * and saved back through TrackRecorder.
	 */
	Figure figure;
	/**
	 * Login state captured at the end of onCreate; it decides whether a completed upload also
	 * shows the verify-email dialog.
	 */
	private boolean alreadyRegistered;
	private AsyncTask<TrackPoint, Void, String> geocodeTask = null;
	private final Handler handler = new Handler();
	private ContentObserver figureObserver;
	/**
	 * Set once a share finishes; after that, the share button re-shares instead of validating and
	 * uploading again.
	 */
	boolean shared = false;
	/**
	 * Static so another screen can hand the bitmap over; showPublishDialog compresses it and
	 * saveAndTrack passes it to ShareHelper.
	 */
	public static Bitmap sharedBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PublishStateHelper.restoreState(this, savedInstanceState);
		setContentView(R.layout.publish);
		final TrackRecorder recorder = new TrackRecorder(this);
		// -1 marks a missing extra, so both values are checked before use and an exception is
		// thrown when either is absent.
		final long figureId = getIntent().getLongExtra("figure", -1);
		final int type = getIntent().getIntExtra("type", -1);
		if (figureId == -1) {
			throw new IllegalArgumentException("Missing figure id");
		}
		if (type == -1) {
			throw new IllegalArgumentException("Missing type");
		}

		final TrackPoint lastPoint = recorder.findLastPoint(figureId);
		// A figure restored from saved state takes priority over a fresh load from the database.
		if (figure == null) {
			figure = recorder.loadFigure(figureId);
		}
		// fall back to the first track point when no start time is known
		if (figure.startTime == 0) {
			final TrackPoint firstPoint = recorder.findFirstPoint(figureId);
			if (firstPoint != null) {
				figure.startTime = firstPoint.timestamp;
			}
		}

		imageView = (ImageView) findViewById(R.id.imageView);
		final Bitmap thumbnail = recorder.loadThumbnail(figure._id);
		// The same size is set as both minimum and maximum, which fixes the thumbnail to a square
		// of that size.
		imageView.setMaxHeight(ThumbnailUtil.getThumbnailSize(this));
		imageView.setMaxWidth(ThumbnailUtil.getThumbnailSize(this));
		imageView.setMinimumHeight(ThumbnailUtil.getThumbnailSize(this));
		imageView.setMinimumWidth(ThumbnailUtil.getThumbnailSize(this));
		imageView.setImageBitmap(thumbnail);

		shareButton = (Button) findViewById(R.id.save);
		shareButton.setOnClickListener(this);

		descriptionText = (EditText) findViewById(R.id.text_what);
		locationText = (EditText) findViewById(R.id.text_where);
		tagsText = (EditText) findViewById(R.id.text_tags);
		
		tagChipWatcher = new ChipTextWatcher(this, R.layout.tag);
		tagChipWatcher.attach(tagsText);
		// Tag text that is already present gets a trailing comma and is turned into chips straight
		// away.
		appendTagSeparator();

		View.OnFocusChangeListener focusListener = new PublishFocusListener(this);
		tagsText.setOnFocusChangeListener(focusListener);
		
		emailText = (EditText) findViewById(R.id.text_email);
		artistText = (EditText) findViewById(R.id.text_artist);
        onlineGalleryCheck = (CheckBox) findViewById(R.id.publish_online_gallery);
		onlineGalleryCheck.setOnCheckedChangeListener(new PublishCheckedListener(this));
		

		// give sensible defaults based on current account
		String playerName = FigureRunningPreferencesActivity.getPlayerName(this, null);
		artistText.setText(playerName);
		
		// A logged-in user does not need to enter an email, so the field is hidden.
		if (FigureRunningPreferencesActivity.isLoggedIn(this, false)) {
			emailText.setVisibility(View.GONE);
		}
		
		// Sketches hide the run statistics and all gallery fields and get sketch hints; drafts
		// keep the statistics but also hide the gallery fields. Every other type keeps all fields.
		if (type == Figure.TYPE_SKETCH) {
			findViewById(R.id.text_date).setVisibility(View.GONE);
			findViewById(R.id.text_distance).setVisibility(View.GONE);
			findViewById(R.id.text_duration).setVisibility(View.GONE);
			descriptionText.setHint(R.string.hint_name_your_sketch);
			locationText.setHint(R.string.hint_where_should_it_be_run);
			artistText.setVisibility(View.GONE);
			onlineGalleryCheck.setVisibility(View.GONE);
			tagsText.setVisibility(View.GONE);
			emailText.setVisibility(View.GONE);
		} else if (type == Figure.TYPE_DRAFT) {
			artistText.setVisibility(View.GONE);
			onlineGalleryCheck.setVisibility(View.GONE);
			tagsText.setVisibility(View.GONE);
			emailText.setVisibility(View.GONE);
		}

		descriptionText = (EditText) findViewById(R.id.text_what);
		locationText = (EditText) findViewById(R.id.text_where);

		descriptionText.setText(figure.description);
		locationText.setText(figure.location);

		bindDetails(lastPoint);

		// Only created here; it is registered in onResume and unregistered in onPause.
		figureObserver = new PublishContentObserver(this, handler);

		// if we are shared, but reopen screen from gallery, then
		// hide controls
		if (shared && type == Figure.TYPE_GALLERY) {
			shareButton.setText(R.string.share);
			onlineGalleryCheck.setVisibility(View.GONE);
			emailText.setVisibility(View.GONE);
			artistText.setVisibility(View.GONE);
			tagsText.setVisibility(View.GONE);
			setControlsEnabled(false);
			setResult(RESULT_OK);
		}
		
		alreadyRegistered = FigureRunningPreferencesActivity.isLoggedIn(this, true);

	}

	private void setControlsEnabled(boolean enabled) {
		// Only the gallery controls are toggled, and only while the gallery checkbox is visible;
		// description and location stay editable.
		if (onlineGalleryCheck.getVisibility() == View.VISIBLE) {
			onlineGalleryCheck.setEnabled(enabled);
			emailText.setEnabled(enabled);
			artistText.setEnabled(enabled);
			tagsText.setEnabled(enabled);
		}
	}

    final void appendTagSeparator() {
        
        // Empty text gets no separator. Otherwise 'park, city' becomes 'park, city,' while 'park,
        // ' is left as it is, because trimming reveals the comma. After that, all tags become
        // chips.
        if (tagsText.length() == 0) {
            return;
        }
        if (!tagsText.getText().toString().trim().endsWith(",")) {
            tagsText.getText().append(",");
        }
        tagChipWatcher.chipifyAll();
    }

	protected void saveUserPreferences() {
		// Nothing is stored while the artist field is hidden. The email is only stored when its
		// field is visible, which is when the user is not logged in. commit writes synchronously.
		if (artistText.getVisibility() == View.VISIBLE) {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			if (emailText.getVisibility() == View.VISIBLE) {
				editor.putString("mp_email", emailText.getText()
						.toString());
			}
			editor.putString("mp_name", artistText.getText().toString());
			editor.commit();

		}
	}

	protected void showPublishDialog() {
		// An upload happens only when the gallery option is shown and checked and the figure has
		// no gallery id yet. In every other case the figure is marked as shared straight away.
		if (onlineGalleryCheck.getVisibility() == View.VISIBLE 
				&& onlineGalleryCheck.isChecked() 
				&& figure.figureId == null) {			

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The image bytes travel with the figure into the dialog; PNG is lossless, so the
			// quality argument has no effect.
			sharedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			figure.image = outputStream.toByteArray();
			
			DialogFragment newFragment = ShareDialogArgsBuilder.newInstance(
					artistText.getText().toString(), 
					figure, 
					tagsText.getText().toString());
			newFragment.show(getSupportFragmentManager(), "dialog");

			return;
		}
		
		finishShare(null);
	}

	/**
	 * Called when publishing has finished.
	 * @param figureId id of the figure
	 */
	private void finishShare(String figureId) {
		
		// Only a real upload, signalled by a non-null id, is tracked as an upload page.
		if (figureId != null) {
			AnalyticsTracker.getInstance().trackPage("/publish/upload");
		}
        
		// Image bytes are dropped so they are not stored with the figure; a null id keeps the
		// gallery id the figure already has.
		figure.image = null;
		if (figureId != null) {
			figure.figureId = figureId;
		}
		// The gallery type is saved before the shared state is shown, so later clicks and the
		// analytics in saveAndTrack see a gallery figure.
		saveFigureType(Figure.TYPE_GALLERY);

		shared = true;
		showSharedState();
		setResult(RESULT_OK);
		Crouton.makeText(this, getString(R.string.shared_to_gallery), Style.INFO).show();
	}
	
	private void showSharedState() {

		shareButton.setText(R.string.share);
		setControlsEnabled(false);	
	}
	
	/**
	 * Called when publish is pressed the second time, the image is already
	 * saved
	 */
	private void saveAndTrack() {
		
		ShareHelper.shareFigure(this, figure, sharedBitmap);
		
		// Types other than these three are shared without a tracked page.
		switch (figure.type) {
		case Figure.TYPE_GALLERY:
			AnalyticsTracker.getInstance().trackPage("/publish/gallery");
			break;
		case Figure.TYPE_CURRENT:
			AnalyticsTracker.getInstance().trackPage("/publish/run");
			break;
		case Figure.TYPE_CURRENT_SKETCH:
			AnalyticsTracker.getInstance().trackPage("/publish/sketch");
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The observer watches only this figure's row; passing false means changes to URIs below
		// it are not reported.
		final Uri figureUri = Uri.withAppendedPath(FigureProvider.figureUri, String.valueOf(figure._id));
		getContentResolver().registerContentObserver(figureUri, false, figureObserver);
	}
	
	protected void refreshImage() {
		final TrackRecorder recorder = new TrackRecorder(this);
		// The stored thumbnail is reloaded on each call instead of reusing the bitmap shown in
		// onCreate.
		final Bitmap thumbnail = recorder.loadThumbnail(figure._id);
		imageView.setImageBitmap(thumbnail);		
	}	
		
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		PublishStateHelper.saveState(this, outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Pairs with the registration in onResume so that no callbacks arrive while the screen is
		// paused.
		getContentResolver().unregisterContentObserver(figureObserver);
	}

	private void bindDetails(final TrackPoint lastPoint) {
		final TextView tDate = (TextView) findViewById(R.id.text_date);
		final TextView tDistance = (TextView) findViewById(R.id.text_distance);
		final TextView tDuration = (TextView) findViewById(R.id.text_duration);

		tDate.setText(FormatUtil.formatDate(this, figure.startTime));
		tDistance.setText(FormatUtil.formatDistance(figure.distance));
		tDuration.setText(FormatUtil.formatDuration(figure.time));

		// try to find out location if it was not specified
		if (figure.location == null || "".equals(figure.location)) {
			cancelGeocoding();
			if (lastPoint != null) {
				final Geocoder geocoder = new Geocoder(this);
				geocodeTask = new ReverseGeocodeTask(this, geocoder, lastPoint);
				geocodeTask.execute(lastPoint);
			}
		}
	}

	private void cancelGeocoding() {
		if (geocodeTask != null) {
			geocodeTask.cancel(true);
		}
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops an unfinished geocode and any pending crouton messages once the screen is gone.
		cancelGeocoding();
		Crouton.cancelAllCroutons();
	}	

	/**
	 * @return true if the input is valid, false otherwise
	 */
	private boolean validateInput() {
				
		boolean errors = false;
		
		// Errors from an earlier attempt are cleared so that only current problems are shown.
		descriptionText.setError(null);
		artistText.setError(null);
		emailText.setError(null);		
		
		final String description = descriptionText.getText().toString().trim();
		if ("".equals(description)) {
			errors = true;
			descriptionText.setError(getString(R.string.error_no_description));
			descriptionText.requestFocus();
		}
		
		// Artist and email are required only for a gallery upload. Focus goes to the first failing
		// field in the order description, artist, email. For example, an empty description and an
		// empty artist mark both fields but put the focus on the description.
		if (onlineGalleryCheck.getVisibility() == View.VISIBLE) {
			if (onlineGalleryCheck.isChecked()) {
				if (TextUtils.isEmpty(artistText.getText().toString().trim())) {
					artistText.setError(getString(R.string.error_no_artist_name));
					if (!errors) {
						artistText.requestFocus();
					}				
					errors = true;
				}
				if (emailText.getVisibility() == View.VISIBLE) {
					if (TextUtils.isEmpty(emailText.getText().toString().trim())) {
						emailText.setError(getString(R.string.error_no_email));
						if (!errors) {
							emailText.requestFocus();
						}					
						errors = true;
					}
				}

			} 
		}

		// The figure is changed only when every check passes. Location is copied even when empty,
		// because it is optional.
		if (!errors) {
			final String location = locationText.getText().toString().trim();
			figure.description = description;
			figure.location = location;
		}
		
		return !errors;	
	}

	protected void saveFigureType(int type) {
		figure.type = type;
		// Writes the whole figure, so the description and location set by validateInput are saved
		// along with the type.
		new TrackRecorder(this).saveFigure(figure);
	}

	// FigureShareListener
	@Override
	public void onShareCompleted(final String figureId) {		

		// alreadyRegistered reflects the login state when the screen was created, so a user who
		// uploaded without an account is asked to verify the email.
		if (!alreadyRegistered) {
			final AlertDialogFragment dialogFragment = new AlertDialogFragment(0, R.string.verify_email, false);
			dialogFragment.show(getSupportFragmentManager(),
					null);
		}

		finishShare(figureId);
	}

	@Override
	public void onShareCancelled() {		
		// Only a toast is shown; shared stays false, so pressing the button again retries the
		// upload.
		ToastUtil.showToast(this,
				getString(R.string.error_sharing_online_gallery));		
	}
	
	@Override
	public void onClick(final View view) {
		// The type is read from the intent on every click, not from the figure, whose type
		// finishShare may have changed.
		final int type = getIntent().getIntExtra("type", -1);
		if (view == shareButton) {
			// There are three paths. An already shared figure is re-shared. A gallery figure is
			// validated and uploaded. Any other type is validated, saved with the intent's type,
			// and the screen closes returning its own intent, so extras such as share_on_result
			// reach the caller.
			if (shared) {
                saveAndTrack();
			} else if (type == Figure.TYPE_GALLERY) {
				if (validateInput()) {                       
					saveUserPreferences();
					showPublishDialog();
				}
			} else {
				if (validateInput()) {				
					saveFigureType(type);
					setResult(RESULT_OK, getIntent());
					finish();
				}
			} 
		}
	}



}
