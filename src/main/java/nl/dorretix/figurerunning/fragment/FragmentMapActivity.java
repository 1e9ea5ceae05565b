/*
 * A map activity meant to run inside a parent activity. The layout id and two display flags come
 * from intent extras built by createIntent. Menu, panel and key events are passed on to the
 * parent.
 */
package nl.dorretix.figurerunning.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.maps.MapActivity;

public class FragmentMapActivity extends MapActivity {
    private boolean routeDisplayed;
    private boolean locationDisplayed;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks a missing layout extra, and the check below turns it into an exception.
        final int layout = getIntent().getIntExtra("layout", -1);
        routeDisplayed = getIntent().getBooleanExtra("route", false);
        locationDisplayed = getIntent().getBooleanExtra("location", false);

        if (layout == -1) {
            throw new IllegalArgumentException("Must supply layout");
        }

        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * MapActivity asks subclasses whether a route is shown; here the answer is fixed at creation
     * from the intent.
     */
    protected boolean isRouteDisplayed() {
        return routeDisplayed;
    }

    protected boolean isLocationDisplayed() {
        return locationDisplayed;
    }

    /**
     * Requires a parent activity, since each handler below delegates to getParent(), which is null
     * when this activity is not embedded.
     */
    @Override
    public boolean onCreatePanelMenu(final int featureId, final Menu menu) {
        return getParent().onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return getParent().onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        return getParent().onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return getParent().onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        return getParent().onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        return getParent().onKeyUp(keyCode, event);
    }

    @Override
    public void onPanelClosed(final int featureId, final Menu menu) {
        getParent().onPanelClosed(featureId, menu);
    }

    /**
     * Returning null tells the framework to build its default panel view instead of a custom one.
     */
    @Override
    public View onCreatePanelView(final int featureId) {
        return null;
    }

    /**
     * Creates the intent that onCreate expects. The layout must be a real layout id; route and
     * location set what isRouteDisplayed and isLocationDisplayed report.
     */
    public static Intent createIntent(final Context context, final int layout, final boolean route, final boolean location) {
        final Intent intent = new Intent(context, FragmentMapActivity.class);

        intent.putExtra("layout", layout);
        intent.putExtra("route", route);
        intent.putExtra("location", location);

        return intent;
    }
}
