/*
 * Tests the settings screen and sign-in helpers against a stub server that is started before each
 * test and stopped after it. openSettings reaches the preference screen the way the home menu
 * does, and enter() edits an EditTextPreference through its dialog. Registration results are
 * checked in the default shared preferences ("token", "player_id") and in the stub server's artist
 * count.
 */
package nl.dorretix.figurerunning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.figurerunning.app.R;
import com.figurerunning.app.testing.AppHost;
import com.figurerunning.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private StubServer server;
  private SharedPreferences prefs;

  @Before
  public void startServer() throws Exception {
    // A fresh stub server per test starts with no registered artists, so counts begin at zero.
    server = StubServer.start(8089);
    prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Opens the settings the way the home menu does. */
  private PreferenceActivity openSettings() throws Exception {
    // Opening the home screen may start other activities first. The loop below skips their intents
    // until it reaches the preferences action.
    FigureRunningActivity home = Robolectric.buildActivity(FigureRunningActivity.class).setup().get();
    AppHost.settle(100);
    shadowOf(home).clickMenuItem(R.id.menu_settings);
    Intent intent = shadowOf(home).getNextStartedActivity();
    while (!"com.figurerunning.app.PREFERENCES".equals(intent.getAction())) {
      intent = shadowOf(home).getNextStartedActivity();
    }
    // The action is resolved through the package manager, so the test runs whichever preference
    // class the app maps to it.
    String name = home.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    return Robolectric.buildActivity(Class.forName(name).asSubclass(PreferenceActivity.class), intent).setup().get();
  }

  /** Taps the preference, types the text and presses OK. */
  private static void enter(PreferenceActivity activity, String key, String text) throws Exception {
    EditTextPreference preference = (EditTextPreference) activity.findPreference(key);
    // Clicking the list position equal to the preference's order opens its edit dialog. This only
    // works while order and position match.
    activity.getPreferenceScreen().onItemClick(null, null, preference.getOrder(), 0);
    preference.getEditText().setText(text);
    ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHost.settle(100);
  }

  @Test
  public void newEmailRegistersDeviceStoresTokenAndAsksToVerify() throws Exception {
    PreferenceActivity activity = openSettings();
    assertTrue(activity instanceof FigureRunningApi11PreferencesActivity);
    enter(activity, "mp_name", "Anna Runner");
    enter(activity, "mp_email", "anna@example.org");
    // Gives the registration call time to reach the stub server and store its results.
    AppHost.settle(1000);

    // Name and email together register one artist, store a token and player id 1, and ask the user
    // to verify the email.
    assertEquals(1, server.artistCount());
    assertTrue(prefs.getString("token", null) != null);
    assertEquals(1, prefs.getLong("player_id", -1));
    assertEquals(activity.getString(R.string.verify_email),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertEquals("Anna Runner", activity.findPreference("mp_name").getSummary().toString());
    assertEquals("anna@example.org", activity.findPreference("mp_email").getSummary().toString());
    assertTrue(FigureRunningPreferencesActivity.isLoggedIn(activity, true));
  }

  @Test
  public void emptyEmailDropsTokenAndRestoresSummaries() throws Exception {
    // Values stored beforehand must show up as summaries when the screen opens.
    prefs.edit().putString("mp_name", "Bob").putString("mp_email", "bob@example.org").putString("token", "t").commit();
    PreferenceActivity activity = openSettings();
    assertEquals("Bob", activity.findPreference("mp_name").getSummary().toString());
    assertEquals("bob@example.org", activity.findPreference("mp_email").getSummary().toString());

    // Clearing the email drops the stored token without registering anyone. The summaries fall
    // back to their default texts.
    enter(activity, "mp_email", "");
    enter(activity, "mp_name", "");
    assertFalse(prefs.contains("token"));
    assertEquals(0, server.artistCount());
    assertEquals(activity.getString(R.string.pref_emailaddress_sum), activity.findPreference("mp_email").getSummary().toString());
    assertEquals(activity.getString(R.string.pref_name_sum), activity.findPreference("mp_name").getSummary().toString());
    assertFalse(FigureRunningPreferencesActivity.isLoggedIn(activity, false));
  }

  @Test
  public void authTokenIsCachedOrRegisteredAndUpNavigatesHome() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // With no email stored there is nothing to register, so there is no token.
    assertNull(FigureRunningPreferencesActivity.getAuthToken(context));
    prefs.edit().putString("mp_email", "cy@example.org").commit();
    // The first call with an email registers with the stub server and stores the token it gets
    // back. The next call returns that same stored value.
    String token = FigureRunningPreferencesActivity.getAuthToken(context);
    assertEquals(1, server.artistCount());
    assertEquals(token, prefs.getString("token", null));
    assertEquals(token, FigureRunningPreferencesActivity.getAuthToken(context));
    // With no name stored, the given default comes back.
    assertEquals("Unknown", FigureRunningPreferencesActivity.getPlayerName(context, "Unknown"));

    FigureRunningApi11PreferencesActivity activity =
        Robolectric.buildActivity(FigureRunningApi11PreferencesActivity.class).setup().get();
    // The action bar shows the up arrow. Pressing it starts the home screen and finishes the
    // settings screen.
    assertTrue((activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
    activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
    assertEquals(FigureRunningActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());

    // With the server gone and no stored token, registration fails: null is returned and no token
    // is stored.
    server.stop();
    prefs.edit().remove("token").commit();
    assertNull(FigureRunningPreferencesActivity.getAuthToken(context));
    assertFalse(prefs.contains("token"));
  }
}
