/*
 * Looks up the locality name for a track point off the UI thread. The result goes into the publish
 * screen's location field only if that field is still empty. A failed lookup, an empty result or
 * an address without a locality gives null.
 */
package nl.dorretix.figurerunning;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import nl.dorretix.figurerunning.model.TrackPoint;

class ReverseGeocodeTask extends AsyncTask<TrackPoint, Void, String> {

    final PublishActivity activity;
    final Geocoder geocoder;
    final TrackPoint point;

    ReverseGeocodeTask(PublishActivity activity
            , Geocoder geocoder, TrackPoint point) {
        this.activity = activity;
        this.geocoder = geocoder;
        this.point = point;
    }

    protected String doInBackground(TrackPoint... params) {
        return lookupLocality(params);
    }

    /**
     * Uses the point given at construction; the varargs are ignored.
     */
    protected String lookupLocality(TrackPoint... params) {
        String locality = null;
        try {
            List<Address> location = geocoder.getFromLocation(
                    point.latitude / 1E6, point.longitude / 1E6, 1);
            if (location != null && !location.isEmpty()) {
                Address addr = location.get(0);
                locality = addr.getLocality();
            }
        } catch (IOException e) {
            Log.w("PublishActivity", "Could not lookup location", e);
        }
        return locality;
    }

    protected void onPostExecute(String result) {
        showLocality(result);
    }

    protected void showLocality(String result) {
        // Text the user typed before the lookup finished is never replaced. A null result on an
        // empty field leaves it empty.
        if ("".equals(activity.locationText.getText().toString())) {
            activity.locationText.setText(result);
        }
    }
}
