/*
 * Drives the home screen, its About page and the tutorial in Robolectric, against a stub server on
 * port 8089 that is started before each test and stopped after it. The launcher test seeds two
 * news items and builds the activity. It then checks the dashboard buttons, the news flipper, the
 * tutorial the launcher opens by itself, and the intent each button and menu item starts. Started
 * activities come off the shadow's queue one per read, so reads must match the order the clicks
 * happen in. The About test swaps fragments in and back out, and the tutorial test pages through
 * the pager and closes it.
 */
package nl.dorretix.figurerunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.figurerunning.app.R;
import com.figurerunning.app.testing.AppHost;
import com.figurerunning.stubs.StubServer;

import nl.dorretix.figurerunning.fragment.AboutFragment;
import nl.dorretix.figurerunning.fragment.HomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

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
    // Settling for 1.5 s gives the news request to the stub server time to answer before the
    // flipper is inspected.
    AppHost.settle(1500);

    assertEquals("Run", ((Button) activity.findViewById(R.id.run_figure)).getText().toString());
    assertEquals("Gallery", ((Button) activity.findViewById(R.id.gallery)).getText().toString());
    assertEquals("Sketch", ((Button) activity.findViewById(R.id.sketch)).getText().toString());
    assertEquals("About", ((Button) activity.findViewById(R.id.about)).getText().toString());
    // Index 1 of getCompoundDrawables is the top drawable; its bounds width must equal the
    // dashboard_button_size dimension truncated to int.
    assertEquals((int) activity.getResources().getDimension(R.dimen.dashboard_button_size),
        ((Button) activity.findViewById(R.id.about)).getCompoundDrawables()[1].getBounds().width());

    ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.flipper);
    // Two children, one for each news item seeded at the top of the test.
    assertEquals(2, flipper.getChildCount());
    assertEquals("First news", ((TextView) flipper.getChildAt(0)).getText().toString());
    assertTrue(flipper.isFlipping());

    // The tutorial intent is the first one queued at launch, so it has to be read before any click
    // adds more.
    Intent tutorial = shadowOf(activity).getNextStartedActivity();
    assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

    activity.findViewById(R.id.run_figure).performClick();
    Intent run = shadowOf(activity).getNextStartedActivity();
    assertEquals(FigureRunningMapActivity.class.getName(), run.getComponent().getClassName());
    // All three extras default to false, so a missing extra fails the check.
    assertTrue(run.getBooleanExtra("logger", false) && run.getBooleanExtra("record", false)
        && run.getBooleanExtra("continueFigure", false));
    activity.findViewById(R.id.gallery).performClick();
    Intent gallery = shadowOf(activity).getNextStartedActivity();
    assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
    // The default of 0 makes a missing type extra fail rather than pass.
    assertEquals(3, gallery.getIntExtra("type", 0));
    activity.findViewById(R.id.sketch).performClick();
    assertEquals(SketchActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    shadowOf(activity).clickMenuItem(R.id.menu_settings);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    // The settings intent is matched by resolving it through the package manager, so an intent
    // without an explicit component also passes.
    assertEquals(FigureRunningApi11PreferencesActivity.class.getName(),
        activity.getPackageManager().resolveActivity(settings, 0).activityInfo.name);
    shadowOf(activity).clickMenuItem(R.id.menu_tutorial);
    assertEquals(TutorialActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("page /home"));

    // the tutorial opens by itself on the first start only
    FigureRunningActivity again = Robolectric.buildActivity(FigureRunningActivity.class).setup().get();
    AppHost.settle(200);
    // Null means the second launch started nothing, unlike the first launch in the same test.
    assertNull(shadowOf(again).getNextStartedActivity());
  }

  @Test
  public void aboutSwapsInPageAndBackBringsHome() throws Exception {
    FigureRunningActivity activity = Robolectric.buildActivity(FigureRunningActivity.class).setup().get();
    AppHost.settle(200);
    activity.findViewById(R.id.about).performClick();
    AppHost.settle(200);

    // After the About click the fragment container holds an AboutFragment instead of the home
    // fragment.
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof AboutFragment);
    assertEquals("1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
    WebView page = (WebView) activity.findViewById(R.id.webview);
    assertEquals("file:///android_asset/" + activity.getString(R.string.about_page), shadowOf(page).getLastLoadedUrl());
    // Opening the asset named by about_page makes the test fail if that file is absent, which the
    // URL check alone would not catch.
    activity.getAssets().open(activity.getString(R.string.about_page)).close();

    // Back pops the About fragment, and the home dashboard is shown again.
    activity.onBackPressed();
    AppHost.settle(200);
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof HomeFragment);
    assertTrue(activity.findViewById(R.id.run_figure).isShown());
  }

  @Test
  public void tutorialPagesThroughSixPagesAndDoneCloses() throws Exception {
    TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
    ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
    assertEquals(6, pager.getAdapter().getCount());
    // Holds one title per page, in page order, for the loop below.
    int[] titles = {R.string.tutorial1_title, R.string.tutorial1_title, R.string.tutorial3_title,
        R.string.tutorial4_title, R.string.tutorial5_title, R.string.tutorial6_title};
    for (int page = 0; page < 6; page++) {
      // Passing false jumps to the page without a smooth scroll, and settling lets the pager
      // create that page's fragment.
      pager.setCurrentItem(page, false);
      AppHost.settle(0);
      // For a page the pager already holds, instantiateItem hands back that fragment, so its view
      // can be read.
      Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, page);
      assertEquals(activity.getString(titles[page]),
          ((TextView) shown.getView().findViewById(R.id.title)).getText().toString());
    }
    // Checked before the click, so a finishing activity afterwards can only come from Done.
    assertFalse(activity.isFinishing());
    activity.findViewById(R.id.done).performClick();
    assertTrue(activity.isFinishing());
  }
}
