/*
 * Covers sketches: drawing by long press, storing on leave, loading from the gallery, deleting,
 * publishing with a share link, opening another player's sketch from a link, and showing a sketch
 * as a ghost on the run map. A stub server runs per test. Child screens such as publish and
 * gallery are built from the intent the sketch started, and their result is handed back through
 * receiveResult. Provider rows are checked with count().
 */
package nl.dorretix.figurerunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;

import com.figurerunning.app.R;
import com.figurerunning.app.testing.AppHost;
import com.figurerunning.stubs.StubServer;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.dorretix.figurerunning.api.ServiceFactory;
import nl.dorretix.figurerunning.content.FigureProvider;
import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.TrackPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SketchTest {
  private StubServer server;
  private final Context app = RuntimeEnvironment.getApplication();

  @Before
  public void startServer() throws Exception {
    server = StubServer.start(8089);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * Holds the touch for 800 ms of looper time so it counts as a long press, which adds one point
   * where it lands.
   */
  private static void longPress(SketchActivity a, float x, float y) {
    MapView map = a.sketchFragment.getMapView();
    long t = SystemClock.uptimeMillis();
    map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS);
    map.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, y, 0));
  }

  /** The overlay takes queued points into its track when the map draws. */
  private static List<TrackPoint> points(SketchActivity a) {
    a.sketchFragment.getMapView().draw(new Canvas());
    return a.sketchFragment.getPoints();
  }

  /**
   * Points go left to right, 80 px apart, alternating between y 100 and 160. The final draw moves
   * them into the sketch's points.
   */
  private static SketchActivity open(ActivityController<SketchActivity> c, int points) throws Exception {
    SketchActivity a = c.setup().get();
    AppHost.settle(300);
    for (int i = 0; i < points; i++) {
      longPress(a, 60 + 80 * i, 100 + 60 * (i % 2));
    }
    points(a);
    return a;
  }

  /**
   * finish() comes before the teardown, so the lifecycle runs as a real leave. In the tests that
   * is when a sketch is stored.
   */
  private static void leave(ActivityController<SketchActivity> c) throws Exception {
    c.get().finish();
    c.pause().stop().destroy();
    AppHost.settle(200);
  }

  /** Runs the publish screen the sketch started, names the sketch, saves, hands the result back. */
  private static void publishScreen(SketchActivity a, String name) throws Exception {
    Intent started = shadowOf(a).getNextStartedActivity();
    assertEquals(2, started.getIntExtra("type", -1));
    ActivityController<PublishActivity> c = Robolectric.buildActivity(PublishActivity.class, started).setup();
    // The distance field is hidden for sketches.
    assertEquals(android.view.View.GONE, c.get().findViewById(R.id.text_distance).getVisibility());
    ((EditText) c.get().findViewById(R.id.text_what)).setText(name);
    c.get().findViewById(R.id.save).performClick();
    c.pause().stop().destroy();
    // Delivers the publish screen's result code and intent to the sketch as if it had returned.
    shadowOf(a).receiveResult(started, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
    AppHost.settle(300);
  }

  /** Saves a three point sketch through menu_save_sketch; returns its id. */
  private long savedSketch() throws Exception {
    ActivityController<SketchActivity> c = Robolectric.buildActivity(SketchActivity.class);
    SketchActivity a = open(c, 3);
    shadowOf(a).clickMenuItem(R.id.menu_save_sketch);
    publishScreen(a, "Star");
    // Saving through the publish screen also closes the sketch screen.
    assertTrue(a.isFinishing());
    leave(c);
    // The figure is read from the sketch activity after teardown; it still holds the saved row's
    // id.
    return a.figure._id;
  }

  /** Picks the first sketch in the gallery that the activity started. */
  private static void pickSketch(android.app.Activity a) throws Exception {
    Intent started = shadowOf(a).getNextStartedActivity();
    assertEquals(2, started.getIntExtra("type", -1));
    ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class, started).setup();
    AppHost.settle(300);
    GridView grid = (GridView) c.get().findViewById(R.id.gallery);
    assertEquals(1, grid.getAdapter().getCount());
    grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
    c.pause().stop().destroy();
    shadowOf(a).receiveResult(started, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
    AppHost.settle(500);
  }

  /**
   * A null selection counts every row.
   */
  private int count(Uri uri, String selection, String... args) {
    Cursor cursor = app.getContentResolver().query(uri, null, selection, args, null);
    int count = cursor.getCount();
    cursor.close();
    return count;
  }

  private void login(String email) {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mp_email", email).commit();
    // Registers directly with the stub server; a null result would mean the registration failed.
    assertNotNull(ServiceFactory.register(app, email, email));
  }

  private static String lastDialogMessage() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void longPressDrawsInPencilColourUndoAndMyLocation() throws Exception {
    SketchActivity a = open(Robolectric.buildActivity(SketchActivity.class), 2);
    assertEquals(2, points(a).size());
    // New points use the first pencil, dark grey. The sketch palette has only two swatches.
    assertEquals(app.getResources().getColor(R.color.pencil_dark_gray), points(a).get(1).color);

    shadowOf(a).clickMenuItem(R.id.menu_color);
    AppHost.settle(100);
    GridView swatches = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.colors);
    assertEquals(2, swatches.getAdapter().getCount());
    swatches.performItemClick(swatches.getChildAt(1), 1, 1);
    longPress(a, 200, 300);
    // After picking the second swatch, the next point is light grey.
    assertEquals(app.getResources().getColor(R.color.pencil_light_gray), points(a).get(2).color);

    shadowOf(a).clickMenuItem(R.id.menu_undo);
    // Undo removes the last point.
    assertEquals(2, points(a).size());

    shadowOf(a).clickMenuItem(R.id.menu_my_location);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(52.37);
    fix.setLongitude(4.89);
    fix.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    AppHost.settle(100);
    // After My location, the map centres on the next fix: 52.37 and 4.89 are 52370000 and 4890000
    // in microdegrees.
    assertEquals(52370000, a.sketchFragment.getMapView().getMapCenter().getLatitudeE6());
    assertEquals(4890000, a.sketchFragment.getMapView().getMapCenter().getLongitudeE6());
  }

  @Test
  public void leavingSavesTheSketchAndReopeningShowsIt() throws Exception {
    ActivityController<SketchActivity> c = Robolectric.buildActivity(SketchActivity.class);
    open(c, 2);
    leave(c);
    long id = c.get().figure._id;
    // Leaving stores the sketch with a thumbnail, and its two points under its figure id.
    assertEquals(1, count(FigureProvider.figureUri, "type = 5 and thumbnail is not null"));
    assertEquals(2, count(FigureProvider.pointUri, "figureid = ?", String.valueOf(id)));

    SketchActivity again = open(Robolectric.buildActivity(SketchActivity.class), 0);
    // A new sketch screen reopens the stored sketch, not an empty one.
    assertEquals(id, (long) again.figure._id);
    assertEquals(2, points(again).size());
  }

  @Test
  public void loadPicksASavedSketch() throws Exception {
    long id = savedSketch();
    // The saved sketch is stored with the name typed on the publish screen.
    assertEquals(1, count(FigureProvider.figureUri, "type = 2 and description = 'Star'"));

    SketchActivity a = open(Robolectric.buildActivity(SketchActivity.class), 0);
    // A new screen starts empty when the only stored sketch was saved through the publish screen.
    assertEquals(0, points(a).size());
    shadowOf(a).clickMenuItem(R.id.menu_load_sketch);
    pickSketch(a);
    assertEquals(id, (long) a.figure._id);
    assertEquals(3, points(a).size());
  }

  @Test
  public void deleteConfirmedClearsAndRemovesTheSketch() throws Exception {
    ActivityController<SketchActivity> c = Robolectric.buildActivity(SketchActivity.class);
    open(c, 2);
    leave(c);
    SketchActivity a = open(Robolectric.buildActivity(SketchActivity.class), 0);
    shadowOf(a).clickMenuItem(R.id.menu_delete);
    AppHost.settle(100);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.settle(100);
    assertEquals(0, points(a).size());
    // After the delete is confirmed, no figure is open and both tables are empty.
    assertNull(a.figure);
    assertEquals(0, count(FigureProvider.figureUri, null));
    assertEquals(0, count(FigureProvider.pointUri, null));
  }

  @Test
  public void publishUploadsTheSketchAndSharesItsLink() throws Exception {
    login("ann@example.com");
    SketchActivity a = open(Robolectric.buildActivity(SketchActivity.class), 3);
    shadowOf(a).clickMenuItem(R.id.menu_publish);
    publishScreen(a, "Heart");
    AppHost.settle(1000);

    // The upload sends all three points. The share text ends with the server's key, and the local
    // row keeps that key.
    assertEquals(1, server.figureIds().size());
    String key = server.figureIds().get(0);
    assertEquals(3, server.points(key).size());
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/sketch/" + key));
    assertEquals(1, count(FigureProvider.figureUri, "figureid = ?", key));
  }

  @Test
  public void linkOpensAnotherPlayersSketchFromTheServer() throws Exception {
    login("ann@example.com");
    Figure sketch = new Figure();
    sketch.type = 2;
    sketch.track = new ArrayList<TrackPoint>();
    for (int i = 0; i < 3; i++) {
      TrackPoint point = new TrackPoint();
      point.latitude = 52370000 + 5000 * i;
      point.longitude = 4890000 + 5000 * (i % 2);
      point.timestamp = 1000 + i;
      sketch.track.add(point);
    }
    // The sketch is created under one account and then opened under another.
    String key = ServiceFactory.getFigureService().createFigure(
        FigureRunningPreferencesActivity.getAuthToken(app), sketch).figureId;
    login("bob@example.com");

    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://figure-server.example/sketch/" + key));
    link.setClassName(app, LinkHandler.class.getName());
    LinkHandler handler = Robolectric.buildActivity(LinkHandler.class, link).setup().get();
    Intent next = shadowOf(handler).getNextStartedActivity();
    assertEquals(SketchActivity.class.getName(), next.getComponent().getClassName());
    ActivityController<SketchActivity> c = Robolectric.buildActivity(SketchActivity.class, next).setup();
    SketchActivity a = c.get();
    AppHost.settle(1000);

    List<TrackPoint> shown = points(a);
    assertEquals(3, shown.size());
    // Third point: 52370000 + 2 × 5000 = 52380000. The map centres between the first and last
    // latitudes: (52370000 + 52380000) / 2 = 52375000.
    assertEquals(52380000, shown.get(2).latitude);
    assertEquals(52375000, a.sketchFragment.getMapView().getMapCenter().getLatitudeE6());
    // still the other player's sketch after a rotation: leaving stores no sketch of one's own
    c.recreate();
    AppHost.settle(300);
    leave(c);
    // Leaving after a rotation stores no sketch of the player's own.
    assertEquals(0, count(FigureProvider.figureUri, "type = 5"));
  }

  @Test
  public void runMapShowsAPickedSketchAsGhost() throws Exception {
    long id = savedSketch();
    AppHost.bindLoggerService();
    Intent run = new Intent(app, FigureRunningMapActivity.class);
    run.putExtra("logger", true);
    run.putExtra("record", true);
    run.putExtra("continueFigure", true);
    ActivityController<FigureRunningMapActivity> controller = Robolectric.buildActivity(FigureRunningMapActivity.class, run).setup();
    FigureRunningMapActivity map = controller.get();
    AppHost.settle(300);

    shadowOf(map).clickMenuItem(R.id.menu_load_sketch);
    pickSketch(map);
    List<TrackPoint> ghost = map.ghostOverlay.getPoints();
    assertEquals(3, ghost.size());
    // The ghost overlay comes before the track overlay in the list, so the run is drawn over it.
    assertTrue(map.mapView.getOverlays().indexOf(map.ghostOverlay) < map.mapView.getOverlays().indexOf(map.trackOverlay));
    // the map moved to the sketch
    assertEquals((ghost.get(0).longitude + ghost.get(2).longitude) / 2, map.mapView.getMapCenter().getLongitudeE6(), 1);
    // The run's figure row refers to the picked sketch's id.
    assertEquals(1, count(FigureProvider.figureUri, "type = 4 and sketch = ?", String.valueOf(id)));

    // a map recreated while the gallery was open gets the pick before it binds the logger again
    Bundle state = new Bundle();
    controller.saveInstanceState(state);
    // The activity is created from saved state and started but not resumed. The gallery result,
    // request code 4, arrives before resume.
    ActivityController<FigureRunningMapActivity> again = Robolectric.buildActivity(FigureRunningMapActivity.class, run).create(state).start();
    shadowOf(again.get()).callOnActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("figure", id));
    again.resume();
    AppHost.settle(500);
    assertEquals(3, again.get().ghostOverlay.getPoints().size());
  }

  @Test
  public void emptySketchIsNotStoredAndPublishErrorsShowTheirMessages() throws Exception {
    ActivityController<SketchActivity> empty = Robolectric.buildActivity(SketchActivity.class);
    open(empty, 0);
    leave(empty);
    // Leaving an empty sketch stores nothing.
    assertEquals(0, count(FigureProvider.figureUri, null));

    // not logged in: the set-email message opens Settings
    SketchActivity a = open(Robolectric.buildActivity(SketchActivity.class), 2);
    shadowOf(a).clickMenuItem(R.id.menu_publish);
    publishScreen(a, "Loop");
    assertEquals(app.getString(R.string.set_email_message_sketch), lastDialogMessage());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.settle(100);
    assertEquals("com.figurerunning.app.PREFERENCES", shadowOf(a).getNextStartedActivity().getAction());

    // a token the server does not know: the upload fails
    login("ann@example.com");
    // A restarted stub server has no registered artists, so the stored token is not known to it.
    server.stop();
    server = StubServer.start(8089);
    shadowOf(a).clickMenuItem(R.id.menu_publish);
    AppHost.settle(1000);
    assertEquals(app.getString(R.string.error_upload_sketch), lastDialogMessage());
    // A failed upload starts no share chooser.
    assertNull(shadowOf(a).getNextStartedActivity());

    // no network
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    shadowOf(a).clickMenuItem(R.id.menu_publish);
    AppHost.settle(100);
    assertEquals(app.getString(R.string.no_connection_sketch), lastDialogMessage());
  }

  @Test
  public void linkErrorsShowTheirMessages() throws Exception {
    login("bob@example.com");
    // An unknown key in the "multiplay" extra gives an error toast and an empty sketch.
    Intent unknown = new Intent(app, SketchActivity.class).putExtra("multiplay", "no-such-sketch");
    SketchActivity a = Robolectric.buildActivity(SketchActivity.class, unknown).setup().get();
    AppHost.settle(1000);
    assertEquals(app.getString(R.string.error_loading_sketch), ShadowToast.getTextOfLatestToast());
    assertEquals(0, points(a).size());

    // Without a network, the same link shows the no-connection dialog for shared sketches.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    Robolectric.buildActivity(SketchActivity.class, unknown).setup();
    AppHost.settle(100);
    assertEquals(app.getString(R.string.no_connection_sketch_shared), lastDialogMessage());
  }
}
