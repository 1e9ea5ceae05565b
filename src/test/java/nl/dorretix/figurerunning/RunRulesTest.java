/*
 * Checks two rules without the map. FigureLoggerService.evaluateSignal judges each fix's accuracy
 * against a static history of recent accuracies. TrackRecorder.shouldSkip and recordLocation
 * decide which fixes become points. Every fix is built at the same spot, so only accuracy, time
 * and the distance passed in vary.
 */
package nl.dorretix.figurerunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunRulesTest {

  private static Location fix(float accuracy, long time) {
    Location location = new Location("gps");
    location.setLatitude(52.37);
    location.setLongitude(4.89);
    location.setAccuracy(accuracy);
    location.setTime(time);
    return location;
  }

  /**
   * Each fix gets time 0. The statuses are joined with spaces, in order.
   */
  private static String judge(FigureLoggerService service, float... accuracies) {
    StringBuilder statuses = new StringBuilder();
    for (float accuracy : accuracies) {
      statuses.append(service.evaluateSignal(fix(accuracy, 0))).append(' ');
    }
    return statuses.toString().trim();
  }

  @Test
  public void evaluateSignalNeedsFiveFixesAndToleratesThreeBadOnes() {
    FigureLoggerService service = Robolectric.buildService(FigureLoggerService.class).create().get();
    FigureLoggerService.recentAccuracies.clear(); // static, it outlives a test

    // A missing fix gets no status at all.
    assertNull(service.evaluateSignal(null));
    assertEquals("WEAK WEAK WEAK WEAK OK", judge(service, 10, 12, 15, 20, 25));
    // After an OK signal, three 300 m fixes keep it OK and the fourth turns it bad.
    assertEquals("OK OK OK BAD_SIGNAL", judge(service, 300, 300, 300, 300));
    // a better fix replaces the last one, so the history stays at one
    assertEquals("WEAK WEAK WEAK", judge(service, 30, 20, 10));
    // A single fix worse than 220 m is judged bad at once.
    assertEquals("BAD_SIGNAL", judge(service, 221));
    // Exactly 220 m still counts as good: five of them reach OK.
    assertEquals("WEAK WEAK WEAK WEAK OK", judge(service, 220, 220, 220, 220, 220));
    // a gap of more than 5 s starts over
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertEquals("WEAK", judge(service, 220));
  }

  @Test
  public void shouldSkipMissingInaccurateAndShortFixes() {
    TrackRecorder recorder = new TrackRecorder(RuntimeEnvironment.getApplication());
    // A missing fix is always skipped.
    assertTrue(recorder.shouldSkip(null, 0, false));
    // The accuracy limit is inclusive: 221 m is skipped and 220 m is kept.
    assertTrue(recorder.shouldSkip(fix(221, 1000), 50, false));
    assertFalse(recorder.shouldSkip(fix(220, 1000), 50, false));
    // The minimum distance applies only when the third argument is true. With false, a 4.9 m step
    // is kept.
    assertTrue(recorder.shouldSkip(fix(10, 1000), 4.9f, true)); // minimum distance 5 m
    assertFalse(recorder.shouldSkip(fix(10, 1000), 5f, true));
    assertFalse(recorder.shouldSkip(fix(10, 1000), 4.9f, false));
    recorder.setMinDistance(20);
    assertTrue(recorder.shouldSkip(fix(10, 1000), 19f, true));
    // a fix not newer than the last recorded one is skipped whatever its distance
    recorder.createFigure();
    recorder.recordLocation(fix(10, 5000), 0xFFE02020);
    assertTrue(recorder.shouldSkip(fix(10, 5000), 50f, false));
    assertFalse(recorder.shouldSkip(fix(10, 6000), 50f, false));
    // An older fix 1.1 km away is not recorded: the figure's time stays 0 and it still has one
    // point.
    Location older = fix(10, 1000);
    older.setLatitude(52.38); // 1.1 km away
    recorder.recordLocation(older, 0xFFE02020);
    assertEquals(0, recorder.getFigure().time);
    assertEquals(1, recorder.loadSelfPoints(recorder.getFigure()._id).size());
  }
}
