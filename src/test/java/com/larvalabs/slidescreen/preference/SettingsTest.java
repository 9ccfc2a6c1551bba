/*
 * Tests that open PreferencesActivity from the home screen or directly, and check the changes
 * through the bound update service, the preferences and the group items. click() taps a preference
 * by its title through its screen's adapter, and confirm() presses the positive button of the
 * latest dialog. Both idle the main looper afterwards. Work done on plain background threads is
 * polled with await(). The WebFolder rule serves every web response from files the tests write.
 */
package com.larvalabs.slidescreen.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.larvalabs.slidescreen.Host;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.WebFolder;
import com.larvalabs.slidescreen.info.FacebookInfo;
import com.larvalabs.slidescreen.info.GmailInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.info.WeatherInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.service.TwitterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Home Settings as the user reaches them, with the update service bound and the web services
 * played by the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The rule starts the server before setUp, so setUp can already serve files.
     */
    @Rule
    public WebFolder web = new WebFolder();

    private Host host;
    private SlideScreen home;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
        preferences.edit().putBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, true).commit();
        // Served before home starts, so any Twitter update finds a timeline. The login test later
        // reads "alice" from this response.
        web.serve("1/statuses/home_timeline.json", "[{'created_at':'Fri Jan 01 00:00:00 +0000 2010','id_str':'42','text':'Hi','user':{'screen_name':'alice'}}]");
        home = host.startHome();
    }

    @After
    public void tearDown() {
        // No update thread may still ask the server once it stops.
        host.settle();
    }

    @Test
    public void homeMenuOpensSettingsWhereServicesAreSwitchedOffButNotTheLastOfAHalf() {
        shadowOf(home).clickMenuItem(1);    // Home Settings
        // Opens the activity with the intent the menu item started.
        PreferencesActivity settings = open(shadowOf(home).getNextStartedActivity());
        PreferenceScreen services = (PreferenceScreen) settings.findPreference("service_preference_screen");
        // Each click toggles the service preference. settle() lets the service apply it to the
        // group.
        click(services, "Twitter (Bottom)");
        host.settle();
        assertFalse(host.group("Twitter Group").isServiceEnabled());

        // The home screen leaves full screen when the status bar is to stay visible.
        assertNotEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        click(settings.getPreferenceScreen(), "Status Bar Visible");
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // After three more services in the same half are switched off, Facebook is the last one
        // left. That switch is refused with a dialog and its preference stays true.
        click(services, "Google Reader (Bottom)");
        click(services, "Stocks (Bottom)");
        click(services, "Facebook (Bottom)");
        assertEquals("Too Few Services", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(preferences.getBoolean(PreferencesActivity.getServiceKey(FacebookInfo.class), false));
    }

    @Test
    public void weatherLocationIsStoredShownAndLoadedAndGpsFindsIt() throws Exception {
        // Fixture for the weather request built from the typed location.
        web.serve("ig/api_weather_Boston_2C_MA", "<xml_api_reply><weather><current_conditions><condition data='Snow'/><temp_f data='30'/>"
                + "</current_conditions></weather></xml_api_reply>");
        // A null intent opens the full settings tree.
        PreferenceScreen weather = (PreferenceScreen) open(null).findPreference(PreferencesActivity.WEATHER_PREFERENCE_SCREEN);
        click(weather, "Location");
        EditTextPreference location = (EditTextPreference) weather.findPreference(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME);
        // The typed text is saved only when the dialog's positive button is pressed.
        location.getEditText().setText("Boston, MA");
        confirm();
        host.settle();
        assertEquals("Boston, MA", preferences.getString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME, null));
        assertEquals("Boston, MA", location.getSummary());
        assertEquals("Snow", host.service.getDatabase().getData("com.larvalabs.weatherdata", WeatherInfo.class)
                .weatherSet.getWeatherCurrentCondition().getCondition());

        // With GPS on, the weather update stores and shows the place of the device location.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(42.37);
        here.setLongitude(-71.11);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // Fixture for the weather request made for the device location.
        web.serve("ig/api_weather__2C_2C_2C42370000_2C-71110000", "<xml_api_reply><weather><forecast_information><city data='Cambridge, MA'/>"
                + "</forecast_information><current_conditions><temp_f data='28'/></current_conditions></weather></xml_api_reply>");
        // Turning GPS on disables the location field and shows a placeholder summary until the
        // weather update stores the city from the response.
        click(weather, "Use GPS");
        assertFalse(location.isEnabled());
        assertEquals("(Finding via GPS...)", location.getSummary());
        host.settle();
        assertEquals("Cambridge, MA", preferences.getString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME, null));
        assertEquals("Cambridge, MA", location.getSummary());
    }

    @Test
    public void resetReportAndReloadReachTheService() throws Exception {
        // An unread GmailInfo item for the reset to remove.
        host.service.getDatabase().makeTestItem(GmailInfo.class.getName());
        PreferencesActivity settings = open(null);
        PreferenceScreen system = (PreferenceScreen) settings.findPreference("system_preference_screen");
        click(system, "Database Reset");
        confirm();
        // The reset reaches the service as a started intent, which runs here.
        host.deliverStartedIntents();
        assertEquals(0, host.service.getDatabase().getUnreadCount(GmailInfo.class));

        click(system, "Email System Report");
        confirm();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The report text sits in the intent wrapped by the chooser.
        String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Passes body as the failure message, so a failing check shows the report.
        assertTrue(body, body.contains("TwitterService: Started at"));

        // Stores a token pair. settle() lets the service react before the timeline is replaced.
        preferences.edit().putString(TwitterService.SETTING_TOKEN, "t").putString(TwitterService.SETTING_SECRET, "s").commit();
        host.settle();
        // Replaces the earlier fixture, so a reload that really fetches shows "bob" instead of
        // "alice".
        web.serve("1/statuses/home_timeline.json", "[{'created_at':'Fri Jan 01 00:00:00 +0000 2010','id_str':'43','text':'New','user':{'screen_name':'bob'}}]");
        click((PreferenceScreen) settings.findPreference("twitter_group"), "Reload Group");
        confirm();
        host.settle();
        assertEquals("bob", ((TwitterInfo) first("Twitter Group")).title);
    }

    @Test
    public void twitterLoginFromTheSettingsItemStoresTheTokenPair() throws Exception {
        web.serve("oauth/request_token", "oauth_token=rt&oauth_token_secret=rs&oauth_callback_confirmed=true");
        web.serve("oauth/access_token", "oauth_token=at&oauth_token_secret=as");
        ((ItemView) host.group("Twitter Group").getItems().get(0)).onSingleTapUp(null);
        PreferencesActivity settings = open(shadowOf(home).getNextStartedActivity());
        // Only that group's screen opens.
        assertEquals("twitter_group", settings.getPreferenceScreen().getKey());
        click(settings.getPreferenceScreen(), "Login");
        // The request token is fetched on a background thread before the dialog shows, so the test
        // polls for it.
        await(() -> ShadowDialog.getLatestDialog() instanceof TwitterAuthDialog);
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/oauth/authorize?oauth_token=rt"));
        // Passes the page's web client the callback URL, carrying the request token and a
        // verifier, to finish the sign-in.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "slidescreen://twitter-callback?oauth_token=rt&oauth_verifier=v");
        // The secret is written with the token, so its presence shows that the pair is stored.
        await(() -> preferences.contains(TwitterService.SETTING_SECRET));
        assertEquals("at", preferences.getString(TwitterService.SETTING_TOKEN, null));
        assertEquals("as", preferences.getString(TwitterService.SETTING_SECRET, null));
        host.settle();
        assertEquals("alice", ((TwitterInfo) first("Twitter Group")).title);

        // A failed sign-in leaves the stored pair.
        new File(web.getRoot(), "oauth/request_token").delete();
        click(settings.getPreferenceScreen(), "Login");
        // The dialog closes without completing.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("at", preferences.getString(TwitterService.SETTING_TOKEN, null));
        assertEquals("as", preferences.getString(TwitterService.SETTING_SECRET, null));
    }

    @Test
    public void facebookLoginLoadsTheStreamAndLogoutClearsIt() throws Exception {
        // One response file answers every request to this path: one profile and one post by that
        // profile.
        web.serve("restserver.php", "{'profiles':[{'id':'1','name':'Bob'}],'posts':[{'actor_id':'1','created_time':1262304000,"
                + "'message':'Hi','permalink':'http://fb.example/p1','post_id':'p1','attachment':{}}]}");
        PreferenceScreen facebook = (PreferenceScreen) open(null).findPreference("facebook_group");
        click(facebook, "Login");
        host.settle();
        assertEquals("Bob", ((FacebookInfo) first("Facebook Group")).actorName);

        click(facebook, "Logout");
        // Logout runs on a background thread. It is done once the last preference's title is
        // "Login" again.
        await(() -> "Login".equals(facebook.getPreference(facebook.getPreferenceCount() - 1).getTitle()));
        host.settle();
        // After logout the group's first item carries this settings-needed id.
        assertEquals("*SETTINGSNEEDED*_Facebook", first("Facebook Group").id);
    }

    private PreferencesActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume. Idling runs what the
        // activity posted to the main thread.
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Taps the preference with this title, as its screen's list does. */
    private static void click(PreferenceScreen screen, String title) {
        // Walks the screen's root adapter, the list the user sees, and taps the first preference
        // whose title matches.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (title.equals(((Preference) screen.getRootAdapter().getItem(i)).getTitle())) {
                screen.onItemClick(null, null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails at once when no title matches.
        throw new AssertionError("No preference " + title);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private InfoData first(String group) {
        return ((ItemView) host.group(group).getItems().get(0)).getData();
    }

    /** Waits for what a plain background thread (the sign-in, the logout) hands to the UI thread. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, settling the host each time so work handed back
        // from the background thread runs. The final assertion fails when the deadline passes
        // first.
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            Thread.sleep(10);
            host.settle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
