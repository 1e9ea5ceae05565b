/*
 * Drives a whole run through Robolectric. startRun binds the logger service and opens the run map
 * with the logger, record and continueFigure extras. The tests then feed GPS fixes through the
 * shadow LocationManager and compass readings through the shadow SensorManager. Helpers read back
 * each layer: status() reads the map's status line, rows() the points the recorder stored, drawn()
 * the points the track overlay holds after a draw, and figureRow() the figure's provider row.
 * Every fix advances the shared clock in time, and startRun resets the static signal history
 * before each run.
 */
package nl.dorretix.figurerunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.figurerunning.app.R;
import com.figurerunning.app.testing.AppHost;
import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.List;

import nl.dorretix.figurerunning.content.FigureProvider;
import nl.dorretix.figurerunning.model.TrackPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Runs a figure from the home screen's run button; fixes and turns come from the shadows. */
@RunWith(RobolectricTestRunner.class)
public class RunFigureTest {
  private Context app;
  private LocationManager gps;
  private SensorManager sensors;
  private FigureLoggerService service;
  private ActivityController<FigureRunningMapActivity> controller;
  private FigureRunningMapActivity run;
  /**
   * Fake fix clock: it starts at wall time and each fix() adds its step, so fix times keep rising.
   * RunRulesTest shows that a fix not newer than the last recorded one is skipped.
   */
  private long time = System.currentTimeMillis();

  /**
   * Also called again from finishKeepsFiguresOverAMinuteAnd100m to set up a fresh run after each
   * case is torn down.
   */
  @Before
  public void startRun() throws Exception {
    app = RuntimeEnvironment.getApplication();
    sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    // heading() looks up each of these three types with getDefaultSensor, so they are registered
    // before the activity is built.
    for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION}) {
      shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
    }
    gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // static signal state outlives a test, as it outlives a service
    FigureLoggerService.recentAccuracies.clear();
    // Starting from BAD_SIGNAL is what the first status check expects: "Waiting for a GPS signal…"
    // before any fix arrives.
    FigureLoggerService.signalStatus = GpsStatus.BAD_SIGNAL;
    service = AppHost.bindLoggerService();
    Intent intent = new Intent(app, FigureRunningMapActivity.class)
        .putExtra("logger", true).putExtra("record", true).putExtra("continueFigure", true);
    controller = Robolectric.buildActivity(FigureRunningMapActivity.class, intent).setup();
    run = controller.get();
    AppHost.settle(200);
  }

  /**
   * Idles the main looper one second before each fix, so successive fixes stay well inside the 5 s
   * gap after which the signal history starts over. Only latitude varies, and 0.0001° of latitude
   * is about 11 m.
   */
  private void fix(double lat, float accuracy, long step) throws Exception {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(4.89);
    location.setAccuracy(accuracy);
    location.setTime(time += step);
    // elapsedRealtimeNanos follows the shadow clock, which the idleFor above has just advanced.
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(gps).simulateLocation(location);
    AppHost.settle(100);
  }

  /** Five good fixes northwards, 11 m apart: the fifth makes the signal OK. */
  private void goodSignal() throws Exception {
    for (int i = 0; i < 5; i++) {
      fix(52.37 + i * 0.0001, 10, 1000);
    }
  }

  /**
   * Clicks the menu item and returns whatever dialog it showed most recently, taken to be an
   * AlertDialog.
   */
  private AlertDialog menu(int item) {
    shadowOf(run).clickMenuItem(item);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /**
   * Swatch 0 is the transparent pencil and swatch 1 is red, as the tests use them. The swatch
   * index is passed as both position and id.
   */
  private void pick(int swatch) {
    ((GridView) menu(R.id.menu_color).findViewById(R.id.colors)).performItemClick(null, swatch, swatch);
  }

  /**
   * Returns null while the status line is hidden, so assertNull(status()) means that no message is
   * shown.
   */
  private String status() {
    TextView text = (TextView) ((View) run.mapView.getParent()).findViewById(R.id.text);
    return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
  }

  /**
   * One character per point. Any colour other than none or red becomes '?', so an unexpected
   * colour makes the string differ instead of slipping through.
   */
  private static String colours(List<TrackPoint> points) {
    StringBuilder colours = new StringBuilder();
    for (TrackPoint point : points) {
      colours.append(point.color == 0 ? '-' : point.color == 0xFFE02020 ? 'R' : '?');
    }
    return colours.toString();
  }

  /** The figure's points in the provider: R red, - no line. */
  private String rows(long figure) {
    return colours(run.recorder.loadSelfPoints(figure));
  }

  /** The points on the overlay once the map has drawn. */
  private String drawn() {
    // Drawing the map is what makes the overlay take up its queued points. Reading getPoints()
    // without a draw could lag behind the recorder.
    run.mapView.draw(new Canvas(Bitmap.createBitmap(320, 420, Bitmap.Config.ARGB_8888)));
    return colours(run.trackOverlay.getPoints());
  }

  /**
   * Returns null when no row has this _id, which is how deleted or discarded figures show up.
   */
  private ContentValues figureRow(long figure) {
    Cursor c = app.getContentResolver().query(FigureProvider.figureUri, null, "_id = ?", new String[] {"" + figure}, null);
    ContentValues row = c.moveToFirst() ? new ContentValues() : null;
    if (row != null) {
      DatabaseUtils.cursorRowToContentValues(c, row);
    }
    c.close();
    return row;
  }

  /**
   * The accelerometer reading has gravity only along z, so the device lies flat. The magnetic
   * reading has a horizontal part turned by the azimuth. Example: 0 gives (0, 20, -40) and 90
   * gives (-20, ~0, -40). The orientation sensor gets zeros. All three are sent in this order on
   * each call.
   */
  private void heading(double azimuth) {
    double r = Math.toRadians(azimuth);
    float[][] values = {{0, 0, 9.81f}, {(float) (-20 * Math.sin(r)), (float) (20 * Math.cos(r)), -40}, new float[3]};
    int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION};
    for (int i = 0; i < 3; i++) {
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
          .setSensor(sensors.getDefaultSensor(types[i])).setValues(values[i]).build());
    }
  }

  @Test
  public void runDrawsColouredErasedFigureWithMoves() throws Exception {
    long figure = run.figure._id;
    // No fix yet, and the reset status is BAD_SIGNAL.
    assertEquals("Waiting for a GPS signal…", status());
    fix(52.37, 10, 1000);
    // One good fix is only WEAK. It takes five in a row for OK, so the next five clear the line.
    assertEquals("Weak GPS signal", status());
    goodSignal();
    assertNull(status());
    // The points stored so far were drawn with the transparent pencil and show up as nothing here.
    assertEquals("", rows(figure)); // the first pencil is transparent
    assertNotNull(shadowOf(service).getLastForegroundNotification());

    pick(1); // red, from the last fix on
    // Three more fixes northwards. With the last goodSignal fix and the 52.3708 fix below, that
    // makes 52.3704 through 52.3708, five red points.
    for (int i = 5; i < 8; i++) {
      fix(52.37 + i * 0.0001, 10, 1000);
    }
    fix(52.3709, 300, 1000); // worse than 220 m: not recorded
    fix(52.3708, 10, 1000);
    assertEquals("RRRRR", rows(figure));
    assertEquals("RRRRR", drawn());

    menu(R.id.menu_eraser).findViewById(R.id.eraser_2).performClick(); // 10 m
    // With the eraser on, a single fix also changes points already stored: the string grows from
    // five to seven characters, and the overlay must show the same pattern as the provider.
    fix(52.3706, 10, 1000);
    assertEquals("RR-R---", rows(figure));
    assertEquals("RR-R---", drawn());
    // Reopened while erasing, the eraser dialog's negative button turns erasing off.
    Button stop = menu(R.id.menu_eraser).getButton(DialogInterface.BUTTON_NEGATIVE);
    assertEquals("Stop erasing", stop.getText().toString());
    stop.performClick();
    AppHost.settle(0);
    assertFalse(service.isErasing());

    // Eight readings that swing back and forth between ±175° and 0°; the figure row then counts
    // this as exactly one move.
    for (double azimuth : new double[] {175, -175, 0, 175, -175, 0, 175, -175}) {
      heading(azimuth);
    }
    AppHost.settle(100);
    assertEquals("Awesome moves!", ShadowToast.getTextOfLatestToast());
    ContentValues row = figureRow(figure);
    assertEquals(1, (int) row.getAsInteger("moves"));
    // Both values match seven steps of fix(): 7 × 1000 ms, and 7 × about 11.1 m per 0.0001° of
    // latitude.
    assertEquals(7000, (long) row.getAsLong("time"));
    assertEquals(77.8, row.getAsFloat("distance"), 0.5);

    // RunRulesTest shows that three bad fixes are tolerated and the fourth gives BAD_SIGNAL, which
    // brings back the waiting text.
    for (int i = 0; i < 4; i++) {
      fix(52.38, 300, 1000);
    }
    assertEquals("Waiting for a GPS signal…", status());
  }

  @Test
  public void screenOnSettingKeepsTheRunMapAwake() {
    // The keep-screen-on flag is off by default.
    assertEquals(0, run.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("screen_on", true).commit();
    // The preference is read when the screen is built, so a second activity built from the same
    // intent is the one that sees it.
    FigureRunningMapActivity awake = Robolectric.buildActivity(FigureRunningMapActivity.class, run.getIntent()).setup().get();
    assertTrue((awake.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
  }

  @Test
  public void disabledGpsLineOpensLocationSettings() throws Exception {
    // Turning the GPS provider off while the map is open is enough for the status line to change.
    shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    AppHost.settle(0);
    assertEquals("GPS is off. Tap here to turn it on.", status());
    ((View) run.mapView.getParent()).findViewById(R.id.text).performClick();
    assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(run).getNextStartedActivity().getAction());
  }

  @Test
  public void transparentPencilLiftsPenAndGreysTheDot() throws Exception {
    goodSignal();
    pick(1);
    fix(52.3705, 10, 1000);
    // The pen-up point is placed at the last recorded fix, 52.37052, stored in microdegrees as
    // 52370520.
    fix(52.37052, 10, 1000); // 2 m: not recorded until the pencil changes
    pick(0);
    fix(52.3706, 10, 1000);
    fix(52.3707, 10, 1000);
    List<TrackPoint> points = run.recorder.loadSelfPoints(run.figure._id);
    assertEquals("RRR-", colours(points));
    // the stretch to the last fix stays red, the pen lifts there
    assertEquals(52370520, points.get(2).latitude);
    assertEquals(52370520, points.get(3).latitude);
    Canvas canvas = new Canvas(Bitmap.createBitmap(320, 420, Bitmap.Config.ARGB_8888));
    run.mapView.draw(canvas);
    ShadowLegacyCanvas drawnOn = Shadow.extract(canvas);
    // The last circle drawn is the position dot. With the transparent pencil it is drawn in a
    // semi-transparent grey.
    int dot = drawnOn.getDrawnCircle(drawnOn.getCirclePaintHistoryCount() - 1).paint.getColor();
    assertEquals(Color.argb(208, 212, 212, 212), dot);
  }

  @Test
  public void detailSetsMinimumDistance() throws Exception {
    AlertDialog detail = menu(R.id.menu_detail);
    // Index 3 in the list maps to 20 m, stored under "distance" in the activity's private
    // preferences.
    assertEquals(1, detail.getListView().getCheckedItemPosition()); // 5 m
    detail.getListView().setItemChecked(3, true);
    detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.settle(0);
    assertEquals(20, run.getPreferences(Context.MODE_PRIVATE).getInt("distance", 0));
    goodSignal();
    pick(1);
    // 52.3705 is about 11 m from the last point at 52.3704, under 20 m. 52.3707 is about 33 m away
    // and is kept, so two red points remain.
    fix(52.3705, 10, 1000); // 11 m: skipped
    fix(52.3707, 10, 1000);
    assertEquals("RR", rows(run.figure._id));
  }

  @Test
  public void deleteStartsANewFigure() throws Exception {
    goodSignal();
    pick(1);
    // The eraser is turned on first, to show that the new figure does not inherit it.
    menu(R.id.menu_eraser).findViewById(R.id.eraser_1).performClick();
    long old = run.figure._id;
    menu(R.id.menu_delete_current_figure).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.settle(100);
    assertNull(figureRow(old));
    assertEquals("", rows(old));
    // The replacement figure is stored with the same type string the run screen uses for its
    // figures.
    assertEquals("4", figureRow(run.figure._id).getAsString("type"));
    assertTrue(service.isRecording());
    assertFalse(service.isErasing()); // a new recording starts with the eraser off
    assertEquals("", drawn());
  }

  @Test
  public void touchStopsFollowingFor15sTapsZoom() throws Exception {
    MapView map = run.mapView;
    goodSignal();
    int zoom = map.getZoomLevel();
    long t = SystemClock.uptimeMillis();
    // Two taps 100 ms apart count as a double tap, which zooms in by one level.
    for (int tap = 0; tap < 2; tap++) {
      map.dispatchTouchEvent(MotionEvent.obtain(t, t + tap * 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
      map.dispatchTouchEvent(MotionEvent.obtain(t, t + tap * 100 + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }
    assertEquals(zoom + 1, map.getZoomLevel());
    // The 400 ms pause keeps the next press from joining the double tap.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    t = SystemClock.uptimeMillis();
    // A press held for a second leaves the map back at the starting zoom level. From then on the
    // map stops following fixes.
    map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    map.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 100, 0));
    assertEquals(zoom, map.getZoomLevel());
    int lat = map.getMapCenter().getLatitudeE6();
    fix(52.40, 10, 1000); // off screen, not followed
    assertEquals(lat, map.getMapCenter().getLatitudeE6());
    // After 15 s without touch, following resumes and the map centres on the next fix: 52.41 is
    // 52410000 in microdegrees.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    fix(52.41, 10, 1000);
    assertEquals(52410000, map.getMapCenter().getLatitudeE6());
  }

  @Test
  public void pauseSavesThumbnailAndFinishKeepsWorthyDraft() throws Exception {
    goodSignal();
    pick(1);
    // Four fixes, each 0.0003° (about 33 m) and 20 s after the last: about 133 m and 80 s in all.
    // That is over the one-minute and 100 m limits that finishing checks.
    for (int i = 1; i <= 4; i++) {
      fix(52.3704 + i * 0.0003, 10, 20000);
    }
    long figure = run.figure._id;
    // Pausing alone already stores a thumbnail in the figure row.
    controller.pause();
    AppHost.settle(200);
    assertNotNull(figureRow(figure).getAsByteArray("thumbnail"));
    controller.resume();
    run.finish();
    controller.pause();
    AppHost.settle(200);
    assertEquals("Saved as draft", ShadowToast.getTextOfLatestToast());
    assertNotNull(figureRow(figure));
  }

  /**
   * Counts the enabled swatches from the start and stops at the first disabled one. The dialog is
   * shown so that its GridView exists.
   */
  private int enabledSwatches() {
    AlertDialog colours = (AlertDialog) run.createColorDialog();
    colours.show();
    ListAdapter swatches = ((GridView) colours.findViewById(R.id.colors)).getAdapter();
    int enabled = 0;
    while (enabled < swatches.getCount() && swatches.isEnabled(enabled)) {
      enabled++;
    }
    return enabled;
  }

  @Test
  public void swatchesUnlockThreePerFivePublished() {
    // Four swatches to start with, plus three for every five published: 7 gives 4 + 3 = 7, and 25
    // gives 4 + 15 = 19.
    for (int[] published : new int[][] {{0, 4}, {7, 7}, {25, 19}}) {
      PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("published", published[0]).commit();
      assertEquals(published[1], enabledSwatches());
    }
    PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("published", 0).commit();
    ContentValues gallery = new ContentValues();
    gallery.put("type", 3);
    // Ten gallery rows with the preference at 0 give 4 + 3 × 2 = 10, so the row count is used in
    // place of the preference.
    for (int i = 0; i < 10; i++) {
      app.getContentResolver().insert(FigureProvider.figureUri, gallery);
    }
    assertEquals(10, enabledSwatches()); // the database count when it is larger
  }

  @Test
  public void finishKeepsFiguresOverAMinuteAnd100m() throws Exception {
    // Exactly 60000 ms is discarded even at 500 m. 60001 ms is kept at exactly 100 m. 90 s is
    // discarded at 99 m. So time must exceed one minute and distance must reach 100 m.
    Object[][] cases = {{60000L, 500f, false}, {60001L, 100f, true}, {90000L, 99f, false}};
    for (Object[] c : cases) {
      long figure = run.figure._id;
      run.figure.time = (Long) c[0];
      run.figure.distance = (Float) c[1];
      run.finish();
      // The full teardown is needed for the keep-or-discard toast to appear.
      controller.pause().stop().destroy();
      AppHost.settle(200);
      assertEquals((Boolean) c[2] ? "Saved as draft" : "Figure discarded", ShadowToast.getTextOfLatestToast());
      assertEquals(c[2], figureRow(figure) != null);
      startRun();
    }
  }
}
