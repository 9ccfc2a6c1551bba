package com.larvalabs.slidescreen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.data.weather.WeatherForecastCondition;
import com.larvalabs.slidescreen.data.weather.WeatherSet;
import com.larvalabs.slidescreen.info.FacebookInfo;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.info.StockInfo;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.info.WeatherInfo;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.DataService.UpdateFrequency;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.WebServer;

/**
 * Each remote source through runUpdate against the local stand-in web server.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteServicesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WebServer server;
    private Context context;
    private Database database;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        server = new WebServer(folder.getRoot());
        System.setProperty("slidescreen.web", server.start());
        context = RuntimeEnvironment.getApplication();
        database = Database.getDatabase(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("slidescreen.web");
    }

    /** Serves text at path; single quotes become double quotes to keep JSON fixtures short. */
    private void serve(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void weatherForTheLocationSetting() throws Exception {
        preferences.edit().putString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME, "Boston, MA").commit();
        // weather=Boston%2C+MA
        serve("ig/api_weather_Boston_2C_MA", "<?xml version='1.0'?><xml_api_reply version='1'><weather>"
                + "<forecast_information><city data='Boston, MA'/><unit_system data='US'/></forecast_information>"
                + "<current_conditions><condition data='Partly Cloudy'/><temp_f data='50'/><temp_c data='10'/></current_conditions>"
                + "<forecast_conditions><day_of_week data='Mon'/><low data='32'/><high data='50'/><condition data='Chance of Rain'/></forecast_conditions>"
                + "</weather></xml_api_reply>");
        List<WeatherInfo> items = new WeatherService(database, context, UpdateFrequency.HOUR).runUpdate();
        assertEquals(1, items.size());
        assertEquals("com.larvalabs.weatherdata", items.get(0).id);
        WeatherSet weather = items.get(0).weatherSet;
        assertEquals("Partly Cloudy", weather.getWeatherCurrentCondition().getCondition());
        assertEquals(10, weather.getWeatherCurrentCondition().getTempCelcius());
        assertEquals(50, weather.getWeatherCurrentCondition().getTempFahrenheit());
        WeatherForecastCondition monday = weather.getWeatherForecastConditions().get(0);
        assertEquals("Mon", monday.getDayofWeek());
        // Fahrenheit forecasts are stored in Celsius.
        assertEquals(Integer.valueOf(0), monday.getTempMinCelsius());
        assertEquals(Integer.valueOf(10), monday.getTempMaxCelsius());
        assertTrue(monday.isChanceOfRain());
    }

    @Test
    public void readerItemsAndMarkReadOnReader() throws Exception {
        database.setGoogleToken(GoogleReaderService.SERVICE_NAME, "auth");
        serve("reader/api/0/stream/contents/user/-/state/com.google/reading-list", "{'items':["
                + "{'id':'tag:google.com,2005:reader/item/01','title':'Tom &amp; Jerry','published':1262304000,"
                + "'alternate':[{'href':'http://blog.example/post1'}],'summary':{'content':'<p>Hello <b>world</b></p>'},"
                + "'origin':{'title':'Example Blog'}},"
                + "{'id':'tag:google.com,2005:reader/item/02','title':'No link','published':1262304001}]}");
        serve("reader/api/0/token", "T123\n");
        serve("reader/api/0/edit-tag", "OK");
        GoogleReaderService service = new GoogleReaderService(database, context, UpdateFrequency.HOUR);
        List<GoogleReaderInfo> items = service.runUpdate();
        // The item without a link is left out.
        assertEquals(1, items.size());
        GoogleReaderInfo item = items.get(0);
        assertEquals("http://blog.example/post1", item.id);
        assertEquals("tag:google.com,2005:reader/item/01", item.googleReaderId);
        assertEquals("Tom & Jerry", item.title);
        assertEquals("Example Blog", item.source);
        assertEquals("Hello world", item.text);
        assertEquals(1262304000000L, item.date.getTime());

        assertTrue(service.markReadOnService(items));
        assertEquals(1, server.posts.size());
        WebServer.Post post = server.posts.get(0);
        assertEquals("/reader/api/0/edit-tag", post.path);
        assertTrue(post.body.contains("a=user%2F-%2Fstate%2Fcom.google%2Fread"));
        assertTrue(post.body.contains("i=tag%3Agoogle.com%2C2005%3Areader%2Fitem%2F01"));
        assertTrue(post.body.contains("T=T123"));

        // With the setting off nothing is sent.
        preferences.edit().putBoolean(GoogleReaderService.SETTING_READER_MARK_ON_SERVICE, false).commit();
        assertFalse(service.markReadOnService(items));
        assertEquals(1, server.posts.size());
    }

    @Test
    public void stockPricesPerTicker() throws Exception {
        serve("finance/historical_q_GOOG_output_csv", "\ufeffDate,Open,High,Low,Close,Volume\n"
                + "10-Mar-10,560.00,564.00,556.50,562.50,100\n"
                + "9-Mar-10,-,564.66,556.50,560.19,200\n");
        // No file for .DJI: that ticker is skipped.
        StockService service = new StockService(database, context, new ArrayList<String>(Arrays.asList("GOOG", ".DJI")), UpdateFrequency.HOUR);
        List<StockInfo> items = service.runUpdate();
        assertEquals(1, items.size());
        StockInfo stock = items.get(0);
        assertEquals("GOOG", stock.id);
        assertEquals("GOOG", stock.ticker);
        assertEquals(560.00f, stock.openingPrice, 0.001f);
        assertEquals(562.50f, stock.closingPrice, 0.001f);
        assertEquals(2, stock.priceData.size());
        // A missing open takes the day's close.
        assertEquals(560.19f, stock.priceData.get(1).openingPrice, 0.001f);
        assertEquals(560.19f, stock.priceData.get(1).price, 0.001f);
    }

    @Test
    public void twitterTimelineWithAndWithoutLogin() throws Exception {
        preferences.edit().remove(TwitterService.SETTING_TOKEN).remove(TwitterService.SETTING_SECRET).commit();
        TwitterService service = new TwitterService(database, context, UpdateFrequency.HOUR);
        List<TwitterInfo> items = service.runUpdate();
        assertEquals(1, items.size());
        assertEquals("*SETTINGSNEEDED*_Twitter", items.get(0).id);

        preferences.edit().putString(TwitterService.SETTING_TOKEN, "token").putString(TwitterService.SETTING_SECRET, "secret").commit();
        serve("1/statuses/home_timeline.json", "[{'created_at':'Fri Jan 01 00:00:00 +0000 2010','id_str':'42','text':'Hello',"
                + "'user':{'screen_name':'alice','profile_image_url':'http://img.example/a.png'}},"
                + "{'created_at':'Fri Jan 01 00:00:00 +0000 2010','id_str':'43','text':'No user'}]");
        items = service.runUpdate();
        assertEquals(1, items.size());
        TwitterInfo tweet = items.get(0);
        assertEquals("http://twitter.com/alice/status/42", tweet.id);
        assertEquals("alice", tweet.title);
        assertEquals("Hello", tweet.text);
        assertEquals("http://img.example/a.png", tweet.profileImageUrl);
        assertEquals(1262304000000L, tweet.date.getTime());
    }

    @Test
    public void facebookLoggedOutAndIn() throws Exception {
        SessionStore.clear(context);
        FacebookService service = new FacebookService(database, context, UpdateFrequency.HOUR);
        List<FacebookInfo> items = service.runUpdate();
        assertEquals(1, items.size());
        assertEquals("*SETTINGSNEEDED*_Facebook", items.get(0).id);

        Facebook facebook = new Facebook();
        facebook.authorize(context, FacebookService.APP_ID, FacebookService.PERMISSIONS, new NoDialogListener());
        SessionStore.save(facebook, context);
        serve("restserver.php", "{'profiles':[{'id':'1','name':'Bob'}],'posts':[{'actor_id':'1','created_time':1262304000,"
                + "'message':'Hi','permalink':'http://fb.example/p1','post_id':'p1','attachment':{}}]}");
        items = service.runUpdate();
        assertEquals(1, items.size());
        assertEquals("p1", items.get(0).id);
        assertEquals("Bob", items.get(0).actorName);
        assertEquals("/restserver.php", server.posts.get(0).path);
        assertTrue(server.posts.get(0).body.contains("method=stream.get"));
        assertTrue(server.posts.get(0).body.contains("access_token="));
    }

    @Test
    public void weatherParserRules() throws Exception {
        // SI units: forecasts are already Celsius. A missing temp_c comes from temp_f, a missing
        // condition is empty, and a day without a high is left out.
        serve("ig/api", "<xml_api_reply><weather><forecast_information><unit_system data='SI'/></forecast_information>"
                + "<current_conditions><temp_f data='68'/></current_conditions>"
                + "<forecast_conditions><day_of_week data='Tue'/><low data='12'/><high data='20'/><condition data='Sunny'/></forecast_conditions>"
                + "<forecast_conditions><day_of_week data='Wed'/><low data='10'/></forecast_conditions>"
                + "</weather></xml_api_reply>");
        WeatherService service = new WeatherService(database, context, UpdateFrequency.HOUR);
        WeatherSet weather = service.runUpdate().get(0).weatherSet;
        assertEquals("", weather.getWeatherCurrentCondition().getCondition());
        assertEquals(20, weather.getWeatherCurrentCondition().getTempCelcius());
        assertEquals(1, weather.getWeatherForecastConditions().size());
        assertEquals(Integer.valueOf(12), weather.getWeatherForecastConditions().get(0).getTempMinCelsius());
        assertEquals(Integer.valueOf(20), weather.getWeatherForecastConditions().get(0).getTempMaxCelsius());
        assertFalse(weather.getWeatherForecastConditions().get(0).isChanceOfRain());

        // An unknown place has no current conditions: the update fails and stores nothing.
        serve("ig/api", "<xml_api_reply><weather><problem_cause data=''/></weather></xml_api_reply>");
        assertNull(service.runUpdate());
    }

    private static class NoDialogListener implements Facebook.DialogListener {
        public void onComplete(android.os.Bundle values) {
        }

        public void onFacebookError(com.facebook.android.FacebookError e) {
        }

        public void onError(com.facebook.android.DialogError e) {
        }

        public void onCancel() {
        }
    }
}
