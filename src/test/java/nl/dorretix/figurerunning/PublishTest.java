/*
 * Covers saving a run as a draft, resuming a draft, publishing to the online gallery and sharing
 * the image. Geocoder is replaced by a shadow, and a stub server runs on port 8089 for each test.
 * Most tests start with runOnMap, which binds the logger service, opens the map as a red-pencil
 * recording run and feeds the service fixes 10 s apart. A menu item on the map then starts
 * PublishActivity or GalleryActivity for a result. The test builds that activity itself and hands
 * its result back with receiveResult. Outcomes are read from the stored Figure (type, description,
 * gallery id, thumbnail), the server's stored figures, toasts and the visible views.
 */
package nl.dorretix.figurerunning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.figurerunning.app.R;
import com.figurerunning.app.testing.AppHost;
import com.figurerunning.stubs.StubServer;
import com.google.gson.JsonObject;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import nl.dorretix.figurerunning.api.ServiceFactory;
import nl.dorretix.figurerunning.model.Figure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PublishTest.PlaceGeocoder.class)
public class PublishTest {
  private StubServer server;
  /**
   * Set by runOnMap; tests feed fixes to it and check its recording state and tracker.
   */
  private FigureLoggerService service;
  /**
   * Kept so tests can pause, resume and destroy the map as the system would.
   */
  private ActivityController<FigureRunningMapActivity> mapController;
  private FigureRunningMapActivity map;

  /** The reverse geocoder names the place of the last point. */
  @Implements(Geocoder.class)
  public static class PlaceGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) {
      Address address = new Address(Locale.US);
      address.setLocality("Utrecht");
      return Collections.singletonList(address);
    }
  }

  @Before
  public void startServer() throws Exception {
    server = StubServer.start(8089);
  }

  @After
  public void stopServer() {
    // Restarting on the same port each time needs the previous instance stopped first.
    server.stop();
    // the toast library keeps its queue across tests
    Crouton.cancelAllCroutons();
  }

  /** The run map as the home screen's Run button starts it, with a red pencil and a short run. */
  private void runOnMap(int points) throws Exception {
    service = AppHost.bindLoggerService();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FigureRunningMapActivity.class)
        .putExtra("logger", true).putExtra("record", true).putExtra("continueFigure", true).putExtra("pencil", Color.RED);
    // The controller is kept as well as the activity so the map's lifecycle can be driven later.
    mapController = Robolectric.buildActivity(FigureRunningMapActivity.class, intent).setup();
    map = mapController.get();
    AppHost.settle(300);
    long time = System.currentTimeMillis();
    for (int i = 0; i < points; i++) {
      // Latitude rises by 0.0005 per fix, and longitude alternates between two values 0.0005
      // apart, so the track zigzags north.
      service.onLocationChanged(fix(52.09 + i * 0.0005, 5.12 + (i % 2) * 0.0005, time + i * 10000));
    }
  }

  private static Location fix(double latitude, double longitude, long time) {
    Location fix = new Location("gps");
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    // An accuracy of 5 m is given to every fix.
    fix.setAccuracy(5);
    fix.setTime(time);
    return fix;
  }

  private PublishActivity open(Intent intent) throws Exception {
    PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
    AppHost.settle(300);
    return publish;
  }

  /** Menu Publish; the 5 s delay is ended early (an interrupt ends DelayTask's wait). */
  private PublishActivity publishFromMap() throws Exception {
    List<Runnable> delay = new ArrayList<Runnable>();
    // AsyncTasks started by the menu click are collected instead of run, so the delay task can be
    // run by hand; the executor is restored right after.
    ShadowPausedAsyncTask.overrideExecutor(delay::add);
    shadowOf(map).clickMenuItem(R.id.menu_publish);
    ShadowPausedAsyncTask.overrideExecutor(null);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // The interrupt flag is set only for the hand-run task and cleared straight after, so later
    // code on this thread does not see it.
    Thread.currentThread().interrupt();
    delay.get(0).run();
    Thread.interrupted();
    AppHost.settle(100);
    // The delay has produced the bitmap PublishActivity will show and share.
    assertNotNull(PublishActivity.sharedBitmap);
    // The publish screen is built from the intent the map started for a result.
    return open(shadowOf(map).getNextStartedActivityForResult().intent);
  }

  /** Runs the main looper until the upload answered (at most about 10 s). */
  private static void settleUntil(BooleanSupplier done) throws InterruptedException {
    // At most 100 rounds of 100 ms; the extra settle after the condition holds lets work that
    // follows the answer finish.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      AppHost.settle(100);
    }
    AppHost.settle(100);
  }

  private void login() {
    // Stores the same email and name the publish screen reads, then registers so uploads have a
    // token.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("mp_email", "ann@example.com").putString("mp_name", "Ann").commit();
    assertNotNull(ServiceFactory.register(RuntimeEnvironment.getApplication(), "ann@example.com", "Ann"));
  }

  private static String text(PublishActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static CharSequence error(PublishActivity activity, int id) {
    return ((EditText) activity.findViewById(id)).getError();
  }

  private static void type(PublishActivity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  private static Button button(PublishActivity activity) {
    return (Button) activity.findViewById(R.id.save);
  }

  private static Figure stored(long id) {
    return new TrackRecorder(RuntimeEnvironment.getApplication()).loadFigure(id);
  }

  private static boolean shows(View view, String text) {
    // Matches only shown TextViews with exactly this text; children are still searched after a
    // match.
    boolean found = view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString());
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      found |= shows(((ViewGroup) view).getChildAt(i), text);
    }
    return found;
  }

  @Test
  public void saveDraftFromMap() throws Exception {
    runOnMap(3);
    long id = map.figure._id;
    shadowOf(map).clickMenuItem(R.id.menu_save_draft);
    // Save draft starts PublishActivity for a result; that intent is reused when the result is
    // handed back.
    Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
    // The map is paused before the draft screen opens, as it would be when covered by it.
    mapController.pause();
    PublishActivity draft = open(intent);
    assertEquals("0:00", text(draft, R.id.text_duration));
    assertTrue(text(draft, R.id.text_distance).endsWith(" m"));
    assertEquals("Utrecht", text(draft, R.id.text_where));
    // The draft screen hides the tags field.
    assertEquals(View.GONE, draft.findViewById(R.id.text_tags).getVisibility());

    button(draft).performClick();
    // An empty description blocks the save: the field shows error_no_description and the screen
    // stays open.
    assertEquals(draft.getString(R.string.error_no_description), error(draft, R.id.text_what));
    assertFalse(draft.isFinishing());
    type(draft, R.id.text_what, "Morning loop");
    button(draft).performClick();
    assertTrue(draft.isFinishing());
    // Saving stores the typed description and type 1 on the running figure.
    assertEquals(1, stored(id).type);
    assertEquals("Morning loop", stored(id).description);

    // The draft screen's result makes the map finish with the saved_as_draft toast.
    shadowOf(map).receiveResult(intent, shadowOf(draft).getResultCode(), shadowOf(draft).getResultIntent());
    assertTrue(map.isFinishing());
    assertEquals(map.getString(R.string.saved_as_draft), ShadowToast.getTextOfLatestToast());
    // The map is taken through to destroy so its closing work runs before the stored figure is
    // checked.
    mapController.resume().pause().stop().destroy();
    AppHost.settle(300);
    // a short run saved as a draft is kept, with the thumbnail taken on pause
    assertEquals(map.getString(R.string.saved_as_draft), ShadowToast.getTextOfLatestToast());
    assertNotNull(stored(id).thumbnail);
  }

  @Test
  public void resumeDraftFromMap() throws Exception {
    TrackRecorder recorder = new TrackRecorder(RuntimeEnvironment.getApplication());
    Figure draft = recorder.createFigure();
    for (int i = 0; i < 4; i++) {
      // Four blue fixes 1 s apart, 0.001 degree of latitude apart, form the draft's track.
      recorder.recordLocation(fix(51.0 + i * 0.001, 5.0, 1000 + i * 1000), Color.BLUE);
    }
    draft = recorder.loadFigure(draft._id);
    draft.type = 1;
    draft.description = "Old star";
    recorder.saveFigure(draft);
    // An 8x8 bitmap gives the draft a thumbnail, so the gallery row has an image to show.
    recorder.saveThumbnail(draft, android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));

    runOnMap(2);
    // The running figure's id, checked later to be gone once the draft is picked.
    long current = map.figure._id;
    shadowOf(map).clickMenuItem(R.id.menu_resume_draft);
    Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
    GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    AppHost.settle(300);
    // The resume-draft intent opens the gallery titled as drafts.
    assertEquals(gallery.getString(R.string.title_drafts), gallery.getTitle().toString());
    GridView grid = (GridView) gallery.findViewById(R.id.gallery);
    // Only the prepared draft is listed; the running figure is not.
    assertEquals(1, grid.getAdapter().getCount());
    View row = grid.getAdapter().getView(0, null, grid);
    assertEquals("Old star", ((TextView) row.findViewById(R.id.text)).getText().toString());
    assertNotNull(((ImageView) row.findViewById(R.id.imageView)).getDrawable());
    // Picking the draft ends the gallery with a result for the map.
    shadowOf(grid).performItemClick(0);
    assertTrue(gallery.isFinishing());

    shadowOf(map).receiveResult(intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
    AppHost.settle(300);
    // The abandoned run is deleted, and the map and the logger's tracker both switch to the draft
    // with its 4 points.
    assertNull(stored(current));
    assertEquals(draft._id, map.figure._id);
    assertEquals(4, map.trackOverlay.getPoints().size());
    assertEquals(draft._id, service.getTracker().getFigure()._id);

    recorder.deleteFigure(draft._id);
    gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    AppHost.settle(300);
    // With the draft deleted, the gallery shows the no_drafts text.
    assertTrue(shows(gallery.getWindow().getDecorView(), gallery.getString(R.string.no_drafts)));
  }

  @Test
  public void publishFromMapUploadsToGallery() throws Exception {
    // Logging in first fills the artist field on the publish screen.
    login();
    runOnMap(4);
    long id = map.figure._id;
    PublishActivity publish = publishFromMap();
    assertEquals("Ann", text(publish, R.id.text_artist));
    type(publish, R.id.text_what, "Heart");
    EditText tags = (EditText) publish.findViewById(R.id.text_tags);
    for (char c : "park,loop, park".toCharArray()) {
      // Characters are inserted one at a time at the cursor, as typing would, so the field reacts
      // to each one.
      tags.getText().insert(tags.getSelectionEnd(), String.valueOf(c));
    }
    assertEquals(2, tags.getText().getSpans(0, tags.length(), ImageSpan.class).length);
    ((CheckBox) publish.findViewById(R.id.publish_online_gallery)).setChecked(true);
    button(publish).performClick();
    // Waits until the activity reports the upload as shared.
    settleUntil(() -> publish.shared);

    assertEquals(1, server.figureIds().size());
    String remoteId = server.figureIds().get(0);
    JsonObject sent = server.storedFigure(remoteId);
    assertEquals("Heart", sent.get("title").getAsString());
    assertTrue(sent.get("image").getAsString().length() > 0);
    // typed "park,loop, park": split, trimmed, without the repeated tag
    assertEquals(2, sent.getAsJsonArray("tags").size());
    assertTrue(sent.get("tags").toString().contains("\"park\""));
    assertTrue(sent.get("tags").toString().contains("\"loop\""));
    // Four fixes 10 s apart span 0, 10, 20 and 30 s, so the duration sent is 30000 ms.
    assertEquals(30000, sent.getAsJsonObject("metadata").get("duration").getAsLong());
    assertTrue(sent.getAsJsonArray("track").size() >= 4);
    // The local figure gets type 3 and records the gallery id the server gave it.
    assertEquals(3, stored(id).type);
    assertEquals(remoteId, stored(id).figureId);
    assertTrue(shows(publish.getWindow().getDecorView(), publish.getString(R.string.shared_to_gallery)));
    // Once shared, the save button turns into a share button.
    assertEquals(publish.getString(R.string.share), button(publish).getText().toString());

    // Handing the result back finishes the map and counts one publication in the preferences.
    shadowOf(map).receiveResult(new Intent(map, PublishActivity.class), shadowOf(publish).getResultCode(), null);
    assertTrue(map.isFinishing());
    assertEquals(1, PreferenceManager.getDefaultSharedPreferences(map).getInt("published", 0));
    mapController.pause().stop().destroy();
    AppHost.settle(200);
    // Destroying the map afterwards leaves the published type in place.
    assertEquals(3, stored(id).type);
  }

  @Test
  public void shareOpensChooserWithImage() throws Exception {
    runOnMap(3);
    PublishActivity publish = publishFromMap();
    type(publish, R.id.text_what, "Star");
    button(publish).performClick();
    AppHost.settle(200);
    // With the online gallery box unchecked the save uploads nothing, yet the figure still gets
    // type 3 and the button becomes share.
    assertTrue(server.figureIds().isEmpty());
    assertEquals(3, stored(map.figure._id).type);
    assertEquals(publish.getString(R.string.share), button(publish).getText().toString());

    button(publish).performClick();
    // The second click on the same button opens a chooser instead of saving again.
    Intent chooser = shadowOf(publish).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", send.getType());
    Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The shared PNG is the file figurerun_ plus the figure id in app storage; the content URI
    // must serve exactly those bytes.
    byte[] expected = Files.readAllBytes(publish.getFileStreamPath("figurerun_" + map.figure._id + ".png").toPath());
    InputStream served = publish.getContentResolver().openInputStream(image);
    byte[] bytes = new byte[expected.length];
    new DataInputStream(served).readFully(bytes);
    assertArrayEquals(expected, bytes);
    // not closed: closing needs java.io opened to Robolectric on this JDK
    assertEquals(-1, served.read());
  }

  @Test
  public void shareToGalleryActivityToastsAndCloses() {
    ShareToGalleryActivity activity = Robolectric.buildActivity(ShareToGalleryActivity.class).setup().get();
    // The activity only shows the shared_to_gallery toast and finishes at once.
    assertEquals(activity.getString(R.string.shared_to_gallery), ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void publishDelayCancelsBackToRecording() throws Exception {
    runOnMap(3);
    // The swallowed delay task never runs, so the publish dialog stays open.
    ShadowPausedAsyncTask.overrideExecutor(command -> { });
    shadowOf(map).clickMenuItem(R.id.menu_publish);
    ShadowPausedAsyncTask.overrideExecutor(null);
    // Recording is paused while the publish delay dialog is up.
    assertFalse(service.isRecording());
    // Cancelling the dialog resumes recording and starts no activity.
    ShadowDialog.getLatestDialog().cancel();
    AppHost.settle(100);
    assertTrue(service.isRecording());
    assertNull(shadowOf(map).getNextStartedActivity());
  }

  @Test
  public void validationErrorsPerField() throws Exception {
    runOnMap(3);
    long id = map.figure._id;
    PublishActivity publish = publishFromMap();
    ((CheckBox) publish.findViewById(R.id.publish_online_gallery)).setChecked(true);
    // Checked with nothing filled in and no login, so description, artist and email each get their
    // own error.
    button(publish).performClick();
    assertEquals(publish.getString(R.string.error_no_description), error(publish, R.id.text_what));
    assertEquals(publish.getString(R.string.error_no_artist_name), error(publish, R.id.text_artist));
    assertEquals(publish.getString(R.string.error_no_email), error(publish, R.id.text_email));
    type(publish, R.id.text_what, "Star");
    type(publish, R.id.text_artist, "Bob");
    // With description and artist filled, only the email error remains.
    button(publish).performClick();
    assertNull(error(publish, R.id.text_what));
    assertNull(error(publish, R.id.text_artist));
    assertEquals(publish.getString(R.string.error_no_email), error(publish, R.id.text_email));
    // The failed attempts leave the figure at type 4 and upload nothing.
    assertEquals(4, stored(id).type);
    assertTrue(server.figureIds().isEmpty());
  }

  @Test
  public void uploadOnlyOnceAndFailureStaysUnshared() throws Exception {
    login();
    runOnMap(3);
    long id = map.figure._id;
    // a figure that already has a gallery id is not uploaded again
    Figure figure = stored(id);
    figure.figureId = "known";
    new TrackRecorder(map).saveFigure(figure);
    PublishActivity publish = publishFromMap();
    type(publish, R.id.text_what, "Star");
    ((CheckBox) publish.findViewById(R.id.publish_online_gallery)).setChecked(true);
    button(publish).performClick();
    // Gives an upload that should not happen time to reach the server.
    AppHost.settle(500);
    assertTrue(server.figureIds().isEmpty());
    // The figure is still marked as published and keeps the gallery id it already had.
    assertEquals(3, stored(id).type);
    assertEquals("known", stored(id).figureId);

    // a server that does not know the token refuses the upload
    figure = stored(id);
    figure.type = 4;
    // The figure is reset to type 4 without a gallery id, so this attempt would upload.
    figure.figureId = null;
    new TrackRecorder(map).saveFigure(figure);
    server.stop();
    server = StubServer.start(8089);
    // The publish screen is opened directly with figure and type extras instead of from the map
    // menu.
    Intent intent = new Intent(map, PublishActivity.class).putExtra("figure", id).putExtra("type", 3);
    publish = open(intent);
    type(publish, R.id.text_what, "Star");
    ((CheckBox) publish.findViewById(R.id.publish_online_gallery)).setChecked(true);
    String error = publish.getString(R.string.error_sharing_online_gallery);
    button(publish).performClick();
    // Waits for the sharing error toast instead of a shared flag, since the upload fails.
    settleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(error, ShadowToast.getTextOfLatestToast());
    assertEquals(4, stored(id).type);
    assertNull(stored(id).figureId);
    // After the failure the figure keeps type 4 with no gallery id, and the button still reads
    // save.
    assertEquals(publish.getString(R.string.save), button(publish).getText().toString());
  }
}
