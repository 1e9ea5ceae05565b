/*
 * Robolectric tests of the gallery and its tour. Figures are recorded through TrackRecorder, and
 * another player's game is written straight through FigureProvider. Each test opens the gallery
 * from the home screen, opens a grid cell as a tour, and checks the tour's map overlays, flipper
 * animations, info dialog, share and delete. The helpers poll the main looper with AppHost.settle
 * until loaders have filled the grid or the tour's cursor, because that loading is asynchronous.
 */
package nl.dorretix.figurerunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.figurerunning.app.R;
import com.figurerunning.app.testing.AppHost;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

import nl.dorretix.figurerunning.content.FigureProvider;
import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.multiplay.MultiplayController;
import nl.dorretix.figurerunning.widget.TrackOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Used for direct queries, inserts and updates against FigureProvider, bypassing the app's own
   * screens.
   */
  private final ContentResolver resolver = app.getContentResolver();

  /** Records a run through the app's recorder (a fix a minute), then gives it the type. */
  private long figure(String name, int type, int moves, double lat) {
    TrackRecorder recorder = new TrackRecorder(app);
    recorder.createFigure();
    for (int i = 0; i < 4; i++) {
      Location fix = new Location("gps");
      // Latitude alternates between lat and lat+0.001 while longitude steps 0.001 east, so for lat
      // 52.0 the four fixes are (52.0,5.1), (52.001,5.101), (52.0,5.102), (52.001,5.103).
      fix.setLatitude(lat + 0.001 * (i % 2));
      fix.setLongitude(5.1 + 0.001 * i);
      fix.setAccuracy(5);
      // Times 1000000, 1060000, 1120000 and 1180000 ms span three minutes, which the info test
      // expects to see as 0:03.
      fix.setTime(1000000 + i * 60000L);
      recorder.recordLocation(fix, 0xFFFF0000);
    }
    Figure figure = recorder.getFigure();
    // These fields are set after recording and only then persisted; type decides whether the grid
    // lists the figure, and moves picks the tour marker.
    figure.type = type;
    figure.description = name;
    figure.moves = moves;
    figure.location = "Utrecht";
    recorder.saveFigure(figure);
    // A blank 30x30 thumbnail gives each grid cell an image; the grid test clears it again for one
    // figure.
    recorder.saveThumbnail(figure, android.graphics.Bitmap.createBitmap(30, 30, android.graphics.Bitmap.Config.ARGB_8888));
    return figure._id;
  }

  /** A game on the figure with another player, Bob, and his points far north. */
  private void otherPlayer(long figureId) {
    // The game row for the figure comes first; the delete test later checks that it is gone
    // through gameUri.
    new MultiplayController(app, figureId).createMultiplay("game");
    Player bob = new Player();
    bob.name = "Bob";
    // Player id 77 is what the overlay search and Bob's points match on; multiplayId ties him to
    // this figure's game.
    bob.playerId = 77L;
    bob.multiplayId = figureId;
    cupboard().withContext(app).put(FigureProvider.playerUri, bob);
    for (int i = 0; i < 3; i++) {
      TrackPoint point = new TrackPoint();
      point.figureId = figureId;
      // Latitudes 52500000, 52501000 and 52502000 are microdegrees, about half a degree north of
      // the figures, so fitting both tracks needs a real zoom out.
      point.latitude = 52500000 + i * 1000;
      point.longitude = 5100000;
      point.color = 0xFF00FF00;
      point.timestamp = 2000000 + i;
      // self false with playerId 77 marks these as another player's points, not the figure's own
      // track.
      point.self = false;
      point.playerId = 77;
      point.playerName = "Bob";
      resolver.insert(FigureProvider.pointUri, cupboard().withEntity(TrackPoint.class).toContentValues(point));
    }
  }

  private ActivityController<GalleryActivity> gallery() throws Exception {
    FigureRunningActivity home = Robolectric.buildActivity(FigureRunningActivity.class).setup().get();
    home.findViewById(R.id.gallery).performClick();
    Intent intent = shadowOf(home).getNextStartedActivity();
    // Each started intent is taken off the queue in turn until the gallery's appears.
    while (!GalleryActivity.class.getName().equals(intent.getComponent().getClassName())) {
      intent = shadowOf(home).getNextStartedActivity(); // the tutorial opens first
    }
    ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
    // Waits only for a cursor, since the number of rows differs per test.
    waitForGrid(controller.get(), -1);
    return controller;
  }

  private static GridView grid(GalleryActivity activity) {
    return (GridView) activity.findViewById(R.id.gallery);
  }

  /** Lets the loader finish: until the grid has a cursor (count -1) or the given count. */
  private static void waitForGrid(GalleryActivity activity, int count) throws Exception {
    android.support.v4.widget.CursorAdapter adapter = (android.support.v4.widget.CursorAdapter) grid(activity).getAdapter();
    // Polls at most 100 times 30 ms, about three seconds, until there is a cursor and, when count
    // is 0 or more, that many rows; on timeout it returns quietly and the next assertion fails
    // instead.
    for (int i = 0; i < 100 && (adapter.getCursor() == null || (count >= 0 && adapter.getCount() != count)); i++) {
      AppHost.settle(30);
    }
  }

  private static GalleryTourFragmentActivity tour(GalleryActivity gallery, int position) throws Exception {
    GridView grid = grid(gallery);
    grid.performItemClick(null, position, grid.getItemIdAtPosition(position));
    Intent intent = shadowOf(gallery).getNextStartedActivity();
    // Robolectric does not launch started activities, so the tour is built from the intent the
    // gallery queued.
    GalleryTourFragmentActivity tour = Robolectric.buildActivity(GalleryTourFragmentActivity.class, intent).setup().get();
    // The same bounded wait as waitForGrid, here on the tour's cursor.
    for (int i = 0; i < 100 && tour.cursor == null; i++) {
      AppHost.settle(30);
    }
    return tour;
  }

  private static View tourView(GalleryTourFragmentActivity tour, int id) {
    // The tour's views live inside the fragment at R.id.fragment, not in the activity's own
    // layout.
    return tour.getSupportFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(id);
  }

  /** The figure whose own track the tour's map shows. */
  private static long shownFigure(GalleryTourFragmentActivity tour) {
    List<Overlay> overlays = ((MapView) tourView(tour, R.id.mapView)).getOverlays();
    // Relies on the figure's own track being the last overlay and on its first point carrying the
    // figure id.
    return ((TrackOverlay) overlays.get(overlays.size() - 1)).getPoints().get(0).figureId;
  }

  private static void swipe(GalleryTourFragmentActivity tour, float fromX, float toX, float toY) {
    View map = tourView(tour, R.id.mapView);
    long t = SystemClock.uptimeMillis();
    // Down at (fromX,100), a move halfway, up at (toX,toY) 40 ms later: swipe(tour,300,50,100)
    // goes 250 px left and none down, while swipe(tour,50,300,400) goes 250 px right and 300 down.
    map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (100 + toY) / 2, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, toY, 0));
  }

  /** How far the animation moves a 100 px wide view a quarter of the way in: + right, - left. */
  private static float shift(Animation animation) {
    // A 100 px view in a 100 px parent makes relative translations come out in pixels; the matrix
    // at a quarter of the duration gives the x shift, and the tests use only its sign.
    animation.initialize(100, 100, 100, 100);
    animation.setStartTime(0);
    Transformation transformation = new Transformation();
    animation.getTransformation(animation.getDuration() / 4, transformation);
    float[] values = new float[9];
    transformation.getMatrix().getValues(values);
    return values[Matrix.MTRANS_X];
  }

  private static List<String> infoValues() {
    ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    ListAdapter adapter = list.getAdapter();
    List<String> values = new ArrayList<String>();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Each row is inflated fresh with no recycled view, and its R.id.value text is collected.
      values.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.value)).getText().toString());
    }
    return values;
  }

  @Test
  public void gridListsPublishedFiguresOrEmptyMessage() throws Exception {
    ActivityController<GalleryActivity> controller = gallery();
    GalleryActivity gallery = controller.get();
    TextView message = (TextView) gallery.findViewById(R.id.message);
    // Before any figure exists the empty message shows and the grid is gone.
    assertEquals(View.VISIBLE, message.getVisibility());
    assertEquals(app.getString(R.string.no_gallery), message.getText().toString());
    assertEquals(View.GONE, grid(gallery).getVisibility());

    long heart = figure("Heart", Figure.TYPE_GALLERY, 0, 52.0);
    figure("Draft", Figure.TYPE_DRAFT, 0, 52.0);
    figure("Star", Figure.TYPE_GALLERY, 0, 52.0);
    ContentValues noThumbnail = new ContentValues();
    noThumbnail.putNull("thumbnail");
    // Clears only Heart's thumbnail, so the recycled-cell check below has one figure with and one
    // without an image.
    resolver.update(FigureProvider.figureUri, noThumbnail, "_id = ?", new String[] { String.valueOf(heart) });
    // Cycling the activity through stop and restart makes the gallery reload; the draft is left
    // out, so two rows are awaited.
    controller.pause().stop().restart().start().resume();
    waitForGrid(gallery, 2);
    GridView grid = grid(gallery);
    assertEquals(View.GONE, message.getVisibility());
    assertEquals(View.VISIBLE, grid.getVisibility());
    assertEquals(3, grid.getNumColumns()); // thumbnails are a third of the screen
    assertEquals(2, grid.getCount());
    // Position 0 is Heart and 1 is Star, the order in which they were created.
    View cell = grid.getAdapter().getView(1, null, grid);
    assertEquals("Star", ((TextView) cell.findViewById(R.id.text)).getText().toString());
    assertNotNull(((android.widget.ImageView) cell.findViewById(R.id.imageView)).getDrawable());
    // the cell recycled for a figure without thumbnail drops the earlier one
    cell = grid.getAdapter().getView(0, cell, grid);
    assertEquals("Heart", ((TextView) cell.findViewById(R.id.text)).getText().toString());
    assertNull(((android.widget.ImageView) cell.findViewById(R.id.imageView)).getDrawable());
  }

  @Test
  public void tourStepsBothWaysAndBouncesAtTheEnds() throws Exception {
    long heart = figure("Heart", Figure.TYPE_GALLERY, 0, 52.0);
    long star = figure("Star", Figure.TYPE_GALLERY, 0, 52.1);
    long fish = figure("Fish", Figure.TYPE_GALLERY, 0, 52.2);
    // Position 1 is Star, the middle figure, so both directions can step once before bouncing.
    GalleryTourFragmentActivity tour = tour(gallery().get(), 1);
    ViewFlipper flipper = (ViewFlipper) tourView(tour, R.id.flipper);
    assertEquals(star, shownFigure(tour));

    swipe(tour, 300, 50, 100); // right to left: next, sliding in from the right
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(fish, shownFigure(tour));
    assertEquals(0, flipper.getDisplayedChild()); // the map again, after the snapshot
    // An incoming view entering from the right is still shifted positive a quarter of the way in,
    // while the outgoing one has moved negative.
    assertTrue(shift(flipper.getInAnimation()) > 0);
    assertTrue(shift(flipper.getOutAnimation()) < 0);

    swipe(tour, 300, 50, 100); // at the last one it bounces to the left
    assertEquals(fish, shownFigure(tour));
    // No step happens at the end, so the flipper's own animation carries the bounce instead of its
    // in and out animations.
    assertTrue(shift(flipper.getAnimation()) < 0);

    swipe(tour, 50, 300, 100); // left to right: previous, sliding in from the left
    // Two backward steps from Fish pass Star and reach Heart; the looper is idled once after both.
    swipe(tour, 50, 300, 100);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(heart, shownFigure(tour));
    assertTrue(shift(flipper.getInAnimation()) < 0);
    assertTrue(shift(flipper.getOutAnimation()) > 0);

    swipe(tour, 50, 300, 100); // at the first one it bounces to the right
    assertEquals(heart, shownFigure(tour));
    assertTrue(shift(flipper.getAnimation()) > 0);
  }

  @Test
  public void infoListsArtistsPlaceDateDistanceDuration() throws Exception {
    long heart = figure("Heart", Figure.TYPE_GALLERY, 0, 52.0);
    otherPlayer(heart);
    GalleryTourFragmentActivity tour = tour(gallery().get(), 0);
    // The info dialog appears only after the looper runs.
    shadowOf(tour).clickMenuItem(R.id.menu_info);
    shadowOf(Looper.getMainLooper()).idle();
    List<String> values = infoValues();
    assertTrue(values.contains("Bob"));
    Figure figure = new TrackRecorder(app).loadFigure(heart);
    int place = values.indexOf("Utrecht");
    // The last four rows are place, date, distance and duration in that order; the artist rows,
    // Bob among them, come before.
    assertEquals(values.size() - 4, place);
    assertEquals(android.text.format.DateFormat.getDateFormat(app).format(new java.util.Date(figure.startTime)), values.get(place + 1));
    // Distance is compared with String.format in the default locale, one decimal and a unit.
    assertEquals(String.format("%.1f m", figure.distance), values.get(place + 2));
    assertEquals("0:03", values.get(place + 3)); // four fixes a minute apart
  }

  @Test
  public void shareSendsTheMapImage() throws Exception {
    figure("Heart", Figure.TYPE_GALLERY, 0, 52.0);
    GalleryTourFragmentActivity tour = tour(gallery().get(), 0);
    shadowOf(tour).clickMenuItem(R.id.menu_share);
    // The share action starts a chooser that wraps the SEND intent.
    Intent chooser = shadowOf(tour).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/png", send.getType());
    Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // Reading at least one byte shows the stream Uri resolves to a non-empty image.
    assertTrue(resolver.openInputStream(image).read() >= 0);
  }

  @Test
  public void deleteRemovesFigureGameAndPlayersClosesTourAndGridReloads() throws Exception {
    long heart = figure("Heart", Figure.TYPE_GALLERY, 0, 52.0);
    long star = figure("Star", Figure.TYPE_GALLERY, 0, 52.1);
    otherPlayer(heart);
    ActivityController<GalleryActivity> gallery = gallery();
    GalleryTourFragmentActivity tour = tour(gallery.get(), 0);
    // The gallery is stopped as it would be behind the tour, so that restarting it later reloads
    // the grid.
    gallery.pause().stop();
    shadowOf(tour).clickMenuItem(R.id.menu_delete);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    // Nothing is deleted or closed until the positive button is pressed.
    assertFalse(tour.isFinishing());
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(tour.isFinishing());

    // Every point of Heart is gone, its own four and Bob's three, along with the players, the game
    // and the figure row, while Star's four own points remain.
    assertEquals(0, resolver.query(FigureProvider.pointUri, null, "figureid = ?", new String[] { "" + heart }, null).getCount());
    assertEquals(0, resolver.query(FigureProvider.playerUri, null, null, null, null).getCount());
    assertEquals(0, resolver.query(ContentUris.withAppendedId(FigureProvider.gameUri, heart), null, null, null, null).getCount());
    assertEquals(0, resolver.query(ContentUris.withAppendedId(FigureProvider.figureUri, heart), null, null, null, null).getCount());
    assertEquals(4, resolver.query(FigureProvider.pointUri, null, "figureid = ?", new String[] { "" + star }, null).getCount());

    // Restarting the gallery reloads the grid, which now holds only Star.
    gallery.restart().start().resume();
    waitForGrid(gallery.get(), 1);
    assertEquals(1, grid(gallery.get()).getCount());
  }

  @Test
  public void tourDrawsOtherPlayersZoomsToAllPicksMarkerAndIgnoresUpright() throws Exception {
    // Heart has odd moves (1) and Star even moves (2), so the marker changes when stepping from
    // one to the other.
    long heart = figure("Heart", Figure.TYPE_GALLERY, 1, 52.0);
    long star = figure("Star", Figure.TYPE_GALLERY, 2, 52.1);
    otherPlayer(heart);
    GalleryTourFragmentActivity tour = tour(gallery().get(), 0);
    MapView map = (MapView) tourView(tour, R.id.mapView);
    TrackOverlay own = (TrackOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
    TrackPoint bob = null;
    for (Overlay overlay : map.getOverlays()) {
      // Bob's overlay is found by the player id 77 on its first point, skipping the figure's own
      // track.
      if (overlay instanceof TrackOverlay && overlay != own && ((TrackOverlay) overlay).getPoints().get(0).playerId == 77) {
        bob = ((TrackOverlay) overlay).getPoints().get(0);
      }
    }
    assertNotNull(bob);
    // zoomed so that both its own track and Bob's fit on the map
    for (TrackPoint point : new TrackPoint[] { bob, own.getPoints().get(0) }) {
      // Each point is projected to pixels and must land inside the map's bounds, edges included.
      android.graphics.Point pixel = map.getProjection().toPixels(new com.google.android.maps.GeoPoint(point.latitude, point.longitude), null);
      assertTrue(pixel.x >= 0 && pixel.x <= map.getWidth() && pixel.y >= 0 && pixel.y <= map.getHeight());
    }
    assertEquals(R.drawable.hattrick, marker(own)); // odd moves

    swipe(tour, 50, 300, 400); // mostly upright: neither a step nor a bounce
    assertEquals(heart, shownFigure(tour));
    // A mostly upright gesture leaves the flipper without any animation.
    assertEquals(null, ((View) tourView(tour, R.id.flipper)).getAnimation());

    swipe(tour, 300, 50, 100);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(star, shownFigure(tour));
    // The count drops because Star has no other player, so Bob's overlay is removed.
    assertEquals(2, map.getOverlays().size()); // Bob's track went with his figure
    // own is the overlay captured before the step, so the tour reuses that object for the new
    // figure; Star's even moves switch its marker to figi.
    assertEquals(R.drawable.figi, marker(own));
  }

  private static int marker(TrackOverlay overlay) throws Exception {
    // Reads the private markerDrawable field by reflection and asks Robolectric's drawable shadow
    // which resource it was created from; renaming the field breaks this helper.
    java.lang.reflect.Field field = TrackOverlay.class.getDeclaredField("markerDrawable");
    field.setAccessible(true);
    return shadowOf((android.graphics.drawable.Drawable) field.get(overlay)).getCreatedFromResId();
  }
}
