/*
 * Saves and restores the publish activity's figure and shared flag in a Bundle under the keys
 * figure and figurePublished, which both methods must keep in step. Without saved state,
 * restoreState leaves the fields as they are.
 */
package nl.dorretix.figurerunning;

import android.os.Bundle;

import nl.dorretix.figurerunning.model.Figure;

final class PublishStateHelper {
    static void saveState(PublishActivity activity, Bundle outState) {
        outState.putParcelable("figure", activity.figure);
        outState.putBoolean("figurePublished", activity.shared);

    }

    static void restoreState(PublishActivity activity, Bundle savedInstanceState) {
        if (savedInstanceState != null) {

            activity.figure = savedInstanceState.getParcelable("figure");
            activity.shared = savedInstanceState.getBoolean("figurePublished");
        }
    }
}
