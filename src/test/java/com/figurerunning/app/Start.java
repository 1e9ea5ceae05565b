/*
 * Boots the app under Robolectric as a preview. It starts the stub server and binds the logger
 * service, builds the intent, follows up to five activities that finish during setup, then renders
 * and prints the last one. The stub server is stopped in the finally block whatever step fails.
 */
package com.figurerunning.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.figurerunning.app.testing.AppHost;
import com.figurerunning.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (not a test; `mvn test` leaves it out): runs the app under Robolectric with the stub
 * server on 127.0.0.1:8089, from the launcher activity or from -Dstart.activity (a class name) and
 * -Dstart.uri (a VIEW link) and -Dstart.extras (name=value,...: true/false, 12 an int, 12L a long,
 * else a string), runs the activity started by one that finishes at once, then writes the screen to
 * target/start.png and prints its visible texts (and those of a dialog on top). -Dstart.news="a|b|c" sets the feed items.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test
  public void start() throws Exception {
    StubServer server = StubServer.start(8089);
    server.setNews(System.getProperty("start.news", "Run a heart|Draw a star on your street|Invite a friend").split("\\|"));
    // Bound before any activity is built, so an activity that binds the logger service gets its
    // binder back.
    AppHost.bindLoggerService();
    try {
      Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
          .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
      String uri = System.getProperty("start.uri");
      if (uri != null) {
        // A VIEW intent carries no component, so with a link the class name has to come from
        // start.activity.
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      }
      for (String extra : System.getProperty("start.extras", "").split(",")) {
        // Split at the first '=' only, so note=a=b gives the string extra a=b; an empty item, as
        // from an empty property, has no '=' and is skipped.
        String[] pair = extra.split("=", 2);
        if (pair.length < 2) {
          continue;
        } else if (pair[1].matches("true|false")) {
          intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
        } else if (pair[1].matches("-?\\d+L")) {
          intent.putExtra(pair[0], Long.parseLong(pair[1].substring(0, pair[1].length() - 1)));
        } else if (pair[1].matches("-?\\d+")) {
          intent.putExtra(pair[0], Integer.parseInt(pair[1]));
        } else {
          intent.putExtra(pair[0], pair[1]);
        }
      }
      String name = System.getProperty("start.activity",
          intent.getComponent() != null ? intent.getComponent().getClassName() : null);
      Activity activity = run(Class.forName(name).asSubclass(Activity.class), intent);
      // Follows trampoline activities that start another and finish during setup, at most five
      // hops, stopping when nothing was started or the intent names no class.
      for (int i = 0; i < 5 && activity.isFinishing(); i++) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
          break;
        }
        activity = run(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
      }
      View root = activity.getWindow().getDecorView().getRootView();
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      File out = new File("target/start.png");
      FileOutputStream stream = new FileOutputStream(out);
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      stream.close();
      System.out.println("== " + activity.getClass().getName() + " -> " + out.getAbsolutePath());
      printTexts(root);
      // Only the most recent dialog is printed, and only while it is still showing.
      Dialog dialog = ShadowDialog.getLatestDialog();
      if (dialog != null && dialog.isShowing()) {
        System.out.println("== dialog");
        printTexts(dialog.getWindow().getDecorView());
      }
    } finally {
      server.stop();
    }
  }

  private static Activity run(Class<? extends Activity> type, Intent intent) throws InterruptedException {
    // Naming the class explicitly keeps the intent consistent with the activity actually built,
    // also for a VIEW link.
    intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), type));
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    // About two seconds of looper running lets tasks started during setup post their results
    // before the screen is read.
    AppHost.settle(2000);
    return activity;
  }

  private static void printTexts(View view) {
    // Invisible and gone views are skipped together with all their children; empty TextViews print
    // nothing.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
