/*
 * Refreshes the publish screen's image on every observed content change, on the given handler's
 * thread, whether or not the change was its own.
 */
package nl.dorretix.figurerunning;

import android.database.ContentObserver;
import android.os.Handler;

class PublishContentObserver extends ContentObserver {

    final PublishActivity activity;

    PublishContentObserver(PublishActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        activity.refreshImage();
    }
}
