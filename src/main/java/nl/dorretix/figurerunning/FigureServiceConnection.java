/*
 * Tracks the map activity's binding to the logger service. On connect it stores the service from
 * the binder, registers the activity as its listener and only then calls onLoggerConnected. On
 * disconnect it only clears serviceBound.
 */
package nl.dorretix.figurerunning;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class FigureServiceConnection implements ServiceConnection {

    final FigureRunningMapActivity activity;

    FigureServiceConnection(FigureRunningMapActivity activity) {
        this.activity = activity;
    }

    public void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        activity.serviceBound = true;
        // The binder must be a LoggerBinder, or this cast throws.
        activity.loggerService = ((LoggerBinder) service).getService();
        activity.loggerService.setListener(activity);

        activity.onLoggerConnected();
    }
}
