package nl.dorretix.figurerunning.sensor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TurnDetectorTest {

  @Test
  public void threeNorthCrossingsOneWayWithinTenSecondsMakeATurn() {
    TurnDetector detector = new TurnDetector(RuntimeEnvironment.getApplication());
    assertFalse(cross(detector, 355, 5, 180, 355, 5, 180, 355));
    assertTrue(cross(detector, 5)); // third clockwise crossing
    // counter-clockwise crossings count the same way
    assertTrue(cross(detector, 180, 5, 355, 180, 5, 355, 180, 5, 355));
    // a crossing the other way starts the count again
    assertFalse(cross(detector, 180, 355, 5, 180, 355, 5, 355, 180, 355, 5, 180, 355, 5));
    assertTrue(cross(detector, 180, 355, 5));
    // crossings older than 10 s no longer count
    assertFalse(cross(detector, 180, 355, 5, 180, 355, 5));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    assertFalse(cross(detector, 180, 355, 5));
    assertTrue(cross(detector, 180, 355, 5, 180, 355, 5));
  }

  /** Feeds headings; true when any of them completed a turn. */
  private static boolean cross(TurnDetector detector, double... headings) {
    boolean turned = false;
    for (double heading : headings) {
      turned |= detector.detectTurn(heading);
    }
    return turned;
  }
}
