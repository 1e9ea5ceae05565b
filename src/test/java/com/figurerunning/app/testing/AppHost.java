package com.figurerunning.app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import nl.dorretix.figurerunning.FigureLoggerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does around the app and Robolectric leaves out: a bound service hands its binder to
 * the connection, and background work finishes while the main looper runs.
 */
public final class AppHost {
  private AppHost() {}

  /** Creates the logger service and lets bindService hand its binder to the caller. */
  public static FigureLoggerService bindLoggerService() {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(app, FigureLoggerService.class);
    Service service = Robolectric.buildService(FigureLoggerService.class, intent).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, FigureLoggerService.class), service.onBind(intent));
    return (FigureLoggerService) service;
  }

  /** Runs the main looper while background tasks finish, for about the given time. */
  public static void settle(long millis) throws InterruptedException {
    for (long waited = 0; waited < millis; waited += 50) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
