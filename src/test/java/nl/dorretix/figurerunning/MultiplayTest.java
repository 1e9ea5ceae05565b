/*
 * Exercises running one figure together through the stub server: the players dialog, inviting,
 * joining from a run link, the MultiplayService upload and the periodic sync that draws other
 * players. Before each test the stub server starts on port 8089 and the logger service is bound.
 * Helpers create server-side artists, figures and points with raw HTTP calls carrying an X-Token
 * header. They log the app in by storing mp_email and mp_name and registering, and they open the
 * map either as a recording run or from a run link through LinkHandler. Started activities and
 * services are pulled from Robolectric's queues, so the order of those reads matters.
 */
package nl.dorretix.figurerunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.figurerunning.app.R;
import com.figurerunning.app.testing.AppHost;
import com.figurerunning.stubs.StubServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import nl.dorretix.figurerunning.api.ServiceFactory;
import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.multiplay.MultiplayController;
import nl.dorretix.figurerunning.multiplay.MultiplayService;
import nl.dorretix.figurerunning.widget.TrackOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiplayTest {
  private StubServer server;
  private Application app;

  @Before
  public void startServer() throws Exception {
    server = StubServer.start(8089);
    // Shared by the helpers for strings, preferences and the started-service queue.
    app = RuntimeEnvironment.getApplication();
    // Bound before any map is built; the tests later record through
    // map.loggerService.getTracker().
    AppHost.bindLoggerService();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void playersDialogSaysNoneWithoutGameThenListsYouFirst() throws Exception {
    players(runMap());
    // With no game and no login, the dialog carries only the no_multiplay text.
    assertTrue(dialogText().contains(app.getString(R.string.no_multiplay)));

    String key = hostFigure(artist("host@x", "Host"));
    login("me@x", "Me");
    // Joining the host's figure from its link gives two players: the local one, listed first as
    // You, then the host by name.
    FigureRunningMapActivity map = fromLink(key);
    ListView list = (ListView) players(map).findViewById(android.R.id.list);
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("You", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    assertEquals("Host", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
  }

  @Test
  public void inviteUploadsFigureOnceAndSharesRunLink() throws Exception {
    FigureRunningMapActivity map = runMap();
    invite(map);
    // With no email stored yet, inviting asks for one instead of creating a game.
    assertTrue(dialogText().contains(app.getString(R.string.set_email_message)));

    String token = login("me@x", "Me");
    record(map.loggerService.getTracker(), 3);
    // A token the server refuses makes the create fail, so the error dialog shows and no game is
    // kept; the real token is restored before the next invite.
    prefs().edit().putString("token", "stale").commit();
    invite(map);
    assertTrue(dialogText().contains(app.getString(R.string.error_create_multiplay)));
    assertFalse(map.multiplayController.hasMultiplay());

    prefs().edit().putString("token", token).commit();
    invite(map);
    String key = map.multiplayController.getMultiplay().key;
    // The text shared through the chooser ends with the run path and the new key.
    assertTrue(sharedText(map).endsWith("/run/" + key));
    // The three recorded points were sent with the created figure.
    assertEquals(3, server.points(key).size());
    runMultiplayServices();
    // the figure's track already holds the own points: the service sends none of them again
    assertEquals(3, server.points(key).size());

    // A second invite shares the same key and leaves one figure on the server.
    invite(map);
    assertTrue(sharedText(map).endsWith("/run/" + key));
    assertEquals(1, server.figureIds().size());
  }

  @Test
  public void joinFromLinkFetchesTrackStartsServiceAndShowsGame() throws Exception {
    String key = hostFigure(artist("host@x", "Host"));
    String token = login("me@x", "Me");
    // The host's track holds points at 5000 and 6000; this own point at 5500 sits between them and
    // is posted before joining.
    http("POST", "/api/v1/figure/" + key + "/track", token,
        "[{\"latitude\":52.15,\"longitude\":4.15,\"timestamp\":5500,\"color\":\"FF0000FF\"}]");

    FigureRunningMapActivity map = fromLink(key);
    map.mapView.draw(new Canvas());
    assertEquals(key, map.multiplayController.getMultiplay().key);
    // The join consumes the multiplay extra from the map's intent.
    assertFalse(map.getIntent().hasExtra("multiplay"));
    // The local start time comes from the own fetched point at 5500, not from the host's earlier
    // 5000.
    assertEquals(5500, map.recorder.loadFigure(map.figure._id).startTime);
    // The own overlay holds only the one own point, and the host's two points go to a separate
    // player overlay.
    assertEquals(1, map.trackOverlay.getPoints().size());
    assertEquals("Host", only(map.playerOverlays).getKey().name);
    assertEquals(2, only(map.playerOverlays).getValue().getPoints().size());
    // 52.15 degrees in E6 units is 52150000, the own point's latitude.
    assertEquals(52150000, map.mapView.getMapCenter().getLatitudeE6());
    Intent service;
    // Other services may have been started first, so the queue is read until the MultiplayService
    // intent comes up.
    do {
      service = shadowOf(app).getNextStartedService();
    } while (!MultiplayService.class.getName().equals(service.getComponent().getClassName()));
    // The service is told which local figure to upload; -1 is returned only if the extra is
    // absent.
    assertEquals((long) map.figure._id, service.getLongExtra("figure", -1));
  }

  @Test
  public void joinErrorsShowTheirMessage() throws Exception {
    login("me@x", "Me");
    // The server does not know this key, so the join is refused with one toast and the map
    // finishes.
    FigureRunningMapActivity refused = fromLink("nosuchkey");
    assertEquals(app.getString(R.string.invalid_multiplay_link), ShadowToast.getTextOfLatestToast());
    assertEquals(1, ShadowToast.shownToastCount());
    // the short figure it replaced was discarded: nothing to reopen
    assertTrue(refused.isFinishing());

    // a network error reopens the kept run, and coming back to the map does not join again
    TrackRecorder recorder = new TrackRecorder(app);
    Figure run = recorder.createFigure();
    // 120000 ms is two minutes, and with 300 m this is a run the map keeps.
    run.time = 120000;
    run.distance = 300;
    recorder.saveFigure(run);
    // With the server stopped the join fails on the network instead of being refused; it is
    // restarted on the same port for the later cases.
    server.stop();
    ActivityController<FigureRunningMapActivity> failed = linkController("somekey");
    assertEquals(app.getString(R.string.error_joining_multiplay), ShadowToast.getTextOfLatestToast());
    // Toasts add up over the test, so the count is now 2.
    assertEquals(2, ShadowToast.shownToastCount());
    // Pausing and resuming the failed map checks that resume leaves the saved run open and stored.
    failed.pause().resume();
    AppHost.settle(500);
    assertEquals(run._id, failed.get().figure._id);
    assertNotNull(recorder.loadFigure(run._id));
    server = StubServer.start(8089);

    // With no active network the join shows a dialog instead of attempting a request.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    fromLink("somekey");
    assertTrue(dialogText().contains(app.getString(R.string.no_connection_multiplay)));

    // With the email removed, the join asks for it first.
    prefs().edit().remove("mp_email").commit();
    fromLink("somekey");
    assertTrue(dialogText().contains(app.getString(R.string.set_email_message)));
  }

  @Test
  public void multiplayServiceUploadsUnsyncedPointsOnce() throws Exception {
    String key = hostFigure(artist("host@x", "Host"));
    login("me@x", "Me");
    long figure = new TrackRecorder(app).createFigure()._id;
    // Joins the host's figure without any activity, so only the controller and the service are
    // exercised.
    new MultiplayController(app, figure).createMultiplay(key);
    // Two own points are recorded after the join; with the host's two the server should end with
    // four.
    record(recorder(figure), 2);

    Intent intent = new Intent(app, MultiplayService.class).putExtra("figure", figure);
    // The same intent is handled twice; a total of 4 rather than 6 shows the second run sent
    // nothing new.
    Robolectric.buildIntentService(MultiplayService.class, intent).handleIntent();
    Robolectric.buildIntentService(MultiplayService.class, intent).handleIntent();
    assertEquals(4, server.points(key).size());
    // Index 3 is the last own point, stored under the artist name Me.
    assertEquals("Me", server.points(key).get(3).getAsJsonObject("artist").get("name").getAsString());
  }

  @Test
  public void syncDrawsTheOtherPlayerAndEachSeesTheOther() throws Exception {
    FigureRunningMapActivity map = runMap();
    login("me@x", "Me");
    record(map.loggerService.getTracker(), 3);
    // A fresh MenuBuilder filled by the activity exposes whether the eraser item asks for an
    // action-bar slot; after the invite it no longer does.
    MenuBuilder menu = new MenuBuilder(map);
    map.onCreateOptionsMenu(menu);
    assertTrue(((MenuItemImpl) menu.findItem(R.id.menu_eraser)).requestsActionButton());
    invite(map);
    String key = map.multiplayController.getMultiplay().key;
    map.onCreateOptionsMenu(menu);
    assertFalse(((MenuItemImpl) menu.findItem(R.id.menu_eraser)).requestsActionButton());

    String other = artist("other@x", "Other");
    // Another artist posts two points at 52.01 and 52.02 into the same game.
    postPoint(other, key, 52.01, 5000);
    postPoint(other, key, 52.02, 6000);
    record(map.loggerService.getTracker(), 1);
    map.mapView.draw(new Canvas());
    // Nothing from the other player is drawn before the sync has run.
    assertTrue(map.playerOverlays.isEmpty());
    // Advancing the main looper by 10 s lets the periodic sync fire and fetch the other player's
    // points.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    AppHost.settle(500);
    Map.Entry<Player, TrackOverlay> seen = only(map.playerOverlays);
    assertEquals("Other", seen.getKey().name);
    assertEquals(2, seen.getValue().getPoints().size());
    assertTrue(map.mapView.getOverlays().contains(seen.getValue()));
    // 52.01 degrees is 52010000 in E6 units, the other player's first point.
    assertEquals(52010000, map.mapView.getMapCenter().getLatitudeE6());

    postPoint(other, key, 52.03, 7000);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    AppHost.settle(500);
    map.mapView.draw(new Canvas());
    // A later sync adds the third point to the same overlay instead of creating a new one.
    assertEquals(3, only(map.playerOverlays).getValue().getPoints().size());
    runMultiplayServices();
    // Asked with the other artist's token and self=false, the server returns the app's points:
    // three sent with the invite plus one uploaded by the service, four in all.
    assertEquals(4, http("GET", "/api/v1/figure/" + key + "/track?since=0&self=false", other, null)
        .getAsJsonArray().size());
  }

  @Test
  public void fetchAndLoadKeepSelfSinceLastIdAndPlayerRules() throws Exception {
    String host = artist("host@x", "Host");
    String key = hostFigure(host);
    String token = login("me@x", "Me");
    // The own point at 7000 is posted straight to the server, so only a fetch can bring it into
    // the app.
    postPoint(token, key, 52.3, 7000);
    long figure = new TrackRecorder(app).createFigure()._id;
    MultiplayController controller = new MultiplayController(app, figure);
    controller.createMultiplay(key);

    // the join fetches every point; the own one is kept as self, not as another player
    controller.fetchRemoteTrack(false, false);
    Map.Entry<Player, List<TrackPoint>> others = only(controller.loadNewTrackPoints(false));
    assertEquals("Host", others.getKey().name);
    assertEquals(2, others.getValue().size());
    // The own fetched point is stored as a self point.
    assertEquals(1, new TrackRecorder(app).loadSelfPoints(figure).size());
    // Points already handed out are not returned again, so a second load is empty.
    assertTrue(controller.loadNewTrackPoints(false).isEmpty());

    // a sync asks for what came after the newest stored point, without the own ones
    postPoint(token, key, 52.4, 8000);
    // Posting the artist again under the same email renames the host.
    artist("host@x", "Host Renamed");
    postPoint(host, key, 52.5, 9000);
    controller.fetchRemoteTrack(true, false);
    // The sync asks without the own points, so the own 8000 point is not fetched and the self
    // count stays at 1.
    assertEquals(1, new TrackRecorder(app).loadSelfPoints(figure).size());
    Map.Entry<Player, List<TrackPoint>> next = only(controller.loadNewTrackPoints(false));
    assertEquals(9000, only(next.getValue()).timestamp);
    // The rename keeps the same stored player id and updates its name.
    assertEquals(others.getKey()._id, next.getKey()._id);
    assertEquals("Host Renamed", next.getKey().name);
    // a fresh controller finds all of them under the one stored player
    assertEquals(3, only(new MultiplayController(app, figure).loadNewTrackPoints(false)).getValue().size());
  }

  private FigureRunningMapActivity runMap() throws Exception {
    // These are the extras the home screen's Run button sets.
    Intent intent = new Intent(app, FigureRunningMapActivity.class)
        .putExtra("logger", true).putExtra("record", true).putExtra("continueFigure", true);
    FigureRunningMapActivity map = Robolectric.buildActivity(FigureRunningMapActivity.class, intent).setup().get();
    AppHost.settle(300);
    return map;
  }

  private FigureRunningMapActivity fromLink(String key) throws Exception {
    return linkController(key).get();
  }

  private ActivityController<FigureRunningMapActivity> linkController(String key) throws Exception {
    // The run link goes through LinkHandler, and the activity that handler starts is what builds
    // the map.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://figure-server.example/run/" + key));
    Intent next = shadowOf(Robolectric.buildActivity(LinkHandler.class, link).setup().get()).getNextStartedActivity();
    ActivityController<FigureRunningMapActivity> map = Robolectric.buildActivity(FigureRunningMapActivity.class, next).setup();
    // Settling for 1 s gives the join request time to finish before the map is inspected.
    AppHost.settle(1000);
    return map;
  }

  private static AlertDialog players(FigureRunningMapActivity map) {
    shadowOf(map).clickMenuItem(R.id.menu_players);
    // Idling the main looper lets the dialog opened by the menu item be created and shown.
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private void invite(FigureRunningMapActivity map) throws Exception {
    players(map);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHost.settle(800);
  }

  private static String sharedText(FigureRunningMapActivity map) {
    // The chooser wraps the send intent in EXTRA_INTENT, and the shared link is that intent's
    // EXTRA_TEXT.
    Intent chooser = shadowOf(map).getNextStartedActivity();
    return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
  }

  /** Writes points through the app's recorder, as the logger service does. */
  private TrackRecorder recorder(long figureId) {
    TrackRecorder recorder = new TrackRecorder(app);
    // Resuming the figure makes recordLocation write to it, as a running logger would.
    recorder.resume(figureId);
    return recorder;
  }

  private static void record(TrackRecorder recorder, int count) {
    for (int i = 0; i < count; i++) {
      Location fix = new Location("gps");
      // Each fix is 0.001 degree further north and 1 s later, so i=2 gives latitude 52.002 at 3000
      // ms.
      fix.setLatitude(52 + i * 0.001);
      fix.setLongitude(4);
      fix.setTime(1000 + i * 1000);
      recorder.recordLocation(fix, Color.RED, false);
    }
  }

  private void runMultiplayServices() {
    Intent next;
    // Drains the whole started-service queue and handles only MultiplayService intents; any other
    // service intent is dropped.
    while ((next = shadowOf(app).getNextStartedService()) != null) {
      if (MultiplayService.class.getName().equals(next.getComponent().getClassName())) {
        Robolectric.buildIntentService(MultiplayService.class, next).handleIntent();
      }
    }
  }

  private String login(String email, String name) {
    prefs().edit().putString("mp_email", email).putString("mp_name", name).commit();
    // The token returned by register is used as X-Token in the raw HTTP calls.
    return ServiceFactory.register(app, email, name);
  }

  private android.content.SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(app);
  }

  private String artist(String email, String name) throws Exception {
    // Creates the artist, or renames it when the email is already known, and returns its token.
    return http("POST", "/api/v1/artist/me", null,
        "{\"artist\":{\"email\":\"" + email + "\",\"name\":\"" + name + "\"}}")
        .getAsJsonObject().get("token").getAsString();
  }

  private String hostFigure(String host) throws Exception {
    // The host's figure carries two points, at 5000 and 6000 ms; the returned id is the game key
    // used in run links.
    return http("POST", "/api/v1/figure", host, "{\"description\":\"heart\",\"track\":["
        + "{\"latitude\":52.1,\"longitude\":4.1,\"timestamp\":5000,\"color\":\"FF0000FF\"},"
        + "{\"latitude\":52.2,\"longitude\":4.2,\"timestamp\":6000,\"color\":\"FF0000FF\"}]}")
        .getAsJsonObject().get("id").getAsString();
  }

  private void postPoint(String token, String key, double latitude, long time) throws Exception {
    http("POST", "/api/v1/figure/" + key + "/track", token, "[{\"latitude\":" + latitude
        + ",\"longitude\":4.0,\"timestamp\":" + time + ",\"color\":\"00FF00FF\"}]");
  }

  private JsonElement http(String method, String path, String token, String body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
    connection.setRequestMethod(method);
    // A null token sends no X-Token header, as when creating an artist.
    if (token != null) {
      connection.setRequestProperty("X-Token", token);
    }
    if (body != null) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.getBytes("UTF-8"));
    }
    // HttpURLConnection's getInputStream throws for an error status, so a refused request fails
    // the test here.
    return new JsonParser().parse(new InputStreamReader(connection.getInputStream(), "UTF-8"));
  }

  private static <K, V> Map.Entry<K, V> only(Map<K, V> map) {
    // Fails unless there is exactly one entry, then returns it.
    assertEquals(1, map.size());
    return map.entrySet().iterator().next();
  }

  private static <T> T only(List<T> list) {
    assertEquals(1, list.size());
    return list.get(0);
  }

  private static String dialogText() {
    StringBuilder text = new StringBuilder();
    // Collects the text of every TextView in the latest dialog, so contains checks work wherever
    // the message sits.
    collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    return text.toString();
  }

  private static void collect(View view, StringBuilder text) {
    if (view instanceof TextView) {
      // The '|' separator keeps texts of neighbouring views from running together.
      text.append(((TextView) view).getText()).append('|');
    }
    if (view instanceof ViewGroup) {
      // Walks children depth-first, so the text follows the layout order.
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), text);
      }
    }
  }
}
