/*
 * Click handler that opens the system location-source settings screen.
 */
package nl.dorretix.figurerunning;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class LocationSettingsListener implements View.OnClickListener {

    final FigureRunningMapActivity activity;

    LocationSettingsListener(FigureRunningMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent settingsIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // If no activity handles the settings intent, the exception is swallowed and the click
        // does nothing.
        try {
            activity.startActivity(settingsIntent);
        } catch (ActivityNotFoundException ae) {
        }
    }
}
