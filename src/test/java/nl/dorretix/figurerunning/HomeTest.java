package nl.dorretix.figurerunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.figurerunning.app.R;
import com.figurerunning.app.testing.AppHost;
import com.figurerunning.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
  private StubServer server;

  @Before
  public void startServer() throws Exception {
    server = StubServer.start(8089);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void launcherShowsDashboardNewsAndFirstStartTutorial() throws Exception {
    server.setNews("First news", "Second news");
    FigureRunningActivity activity = Robolectric.buildActivity(FigureRunningActivity.class).setup().get();
    AppHost.settle(1500);

    assertEquals("Run", ((Button) activity.findViewById(R.id.run_figure)).getText().toString());
    assertEquals("Gallery", ((Button) activity.findViewById(R.id.gallery)).getText().toString());
    assertEquals("Sketch", ((Button) activity.findViewById(R.id.sketch)).getText().toString());
    assertEquals("About", ((Button) activity.findViewById(R.id.about)).getText().toString());

    ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.flipper);
    assertEquals(2, flipper.getChildCount());
    assertEquals("First news", ((TextView) flipper.getChildAt(0)).getText().toString());

    Intent tutorial = shadowOf(activity).getNextStartedActivity();
    assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
    // only on the first start
    Robolectric.buildActivity(FigureRunningActivity.class).setup();
    AppHost.settle(200);
    assertTrue(shadowOf(activity).getNextStartedActivity() == null);
  }
}
