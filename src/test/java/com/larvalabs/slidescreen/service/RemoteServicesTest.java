/*
 * Tests the remote sources against files served by the WebFolder rule: each test serves canned
 * answers by request path, then starts the home screen or runs a service's runUpdate directly. A
 * served file stands until it is replaced with serve or deleted, so one service instance can be
 * driven through several answers in turn. POST bodies sent to the server are recorded in
 * web.server.posts, which is how marking items read is checked. A null from runUpdate means the
 * update failed, and the assertions rely on that to show stored items stay.
 */
package com.larvalabs.slidescreen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.Host;
import com.larvalabs.slidescreen.WebFolder;
import com.larvalabs.slidescreen.data.weather.WeatherForecastCondition;
import com.larvalabs.slidescreen.data.weather.WeatherSet;
import com.larvalabs.slidescreen.info.FacebookInfo;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.StockInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.DataService.UpdateFrequency;
import com.larvalabs.slidescreen.ui.MainView;
import com.larvalabs.slidescreen.ui.StatusBar;
import com.larvalabs.slidescreen.util.FacebookPost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The remote sources against the local stand-in web server: through the running program, then
 * each parser's rules. (Twitter and Facebook through the program: see SettingsTest's logins.)
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteServicesTest {

    /**
     * A US-units answer: 50°F or 10°C now, and a Monday of 32 to 50°F, which the weather test
     * expects stored as 0 and 10°C.
     */
    private static final String WEATHER = "<xml_api_reply><weather><forecast_information><unit_system data='US'/></forecast_information>"
            + "<current_conditions><condition data='Partly Cloudy'/><temp_f data='50'/><temp_c data='10'/></current_conditions>"
            + "<forecast_conditions><day_of_week data='Mon'/><low data='32'/><high data='50'/><condition data='Chance of Rain'/></forecast_conditions>"
            + "</weather></xml_api_reply>";
    /**
     * The request path of the Reader reading list, served in two tests.
     */
    private static final String READING_LIST = "reader/api/0/stream/contents/user/-/state/com.google/reading-list";

    @Rule
    public WebFolder web = new WebFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Database database = Database.getDatabase(context);
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void homeShowsTheNewsAndStocksAndTheStatusBarTheWeather() throws Exception {
        // The Celsius setting makes the status bar draw temp_c, 10, rather than temp_f, 50.
        preferences.edit().putBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, true)
                .putBoolean(PreferencesActivity.SETTING_WEATHER_TEMP_CELCIUS, true).commit();
        database.setGoogleToken(GoogleReaderService.SERVICE_NAME, "auth");
        web.serve("ig/api_weather_New_York_2C_NY", WEATHER);
        // The title holds an HTML entity; the assertion below expects it unescaped.
        web.serve(READING_LIST, "{'items':[{'id':'r1','title':'Tom &amp; Jerry','alternate':[{'href':'http://blog.example/1'}]}]}");
        // The token and edit-tag answers are needed for the mark-read POST at the end of this
        // test.
        web.serve("reader/api/0/token", "T123");
        web.serve("reader/api/0/edit-tag", "OK");
        web.serve("finance/historical_q_GOOG_output_csv", "Date,Open,High,Low,Close,Volume\n10-Mar-10,560.00,564.00,556.50,562.50,100\n");
        Host host = new Host();
        host.startHome();

        assertEquals("Tom & Jerry", ((GoogleReaderInfo) first(host, "News Group")).title);
        assertEquals("GOOG", ((StockInfo) first(host, "Stock Group")).ticker);
        // The status bar is reached through the MainView that holds the News Group's segment.
        StatusBar bar = ((MainView) host.group("News Group").getSegment().getParent()).getStatusBar();
        assertEquals("Partly Cloudy", bar.getWeatherSet().getWeatherCurrentCondition().getCondition());
        final StringBuilder drawn = new StringBuilder();
        // This Canvas records every drawText call into drawn, each string followed by a bar, so
        // the assertion can match one whole drawn string.
        bar.doDraw(new Canvas(Bitmap.createBitmap(480, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(text).append('|');
            }
        });
        // The temperature must be drawn as the single string 10°C; the failure message shows
        // everything drawn.
        assertTrue(drawn.toString(), drawn.toString().contains("|10\u00b0C|"));

        // A swiped Reader item is marked read on Reader at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((ItemView) host.group("News Group").getItems().get(0)).markAsRead(false);
        // The mark-read task runs inline, so after settle its POST has been sent.
        host.settle();
        // The tag to add, the item id r1 and the T token served above, form-encoded.
        assertEquals("a=user%2F-%2Fstate%2Fcom.google%2Fread&i=r1&T=T123", web.server.posts.get(0).body);
    }

    /**
     * Returns the data behind the group's first item.
     */
    private static InfoData first(Host host, String group) {
        return ((ItemView) host.group(group).getItems().get(0)).getData();
    }

    @Test
    public void weatherUnitsMissingFieldsAndGps() throws Exception {
        // US units: forecasts are stored in Celsius.
        web.serve("ig/api", WEATHER);
        // One instance serves every step below; each serve replaces the answer it receives.
        WeatherService service = new WeatherService(database, context, UpdateFrequency.HOUR);
        WeatherForecastCondition monday = service.runUpdate().get(0).weatherSet.getWeatherForecastConditions().get(0);
        // With US units the forecast is converted: 32°F gives 0°C and 50°F gives 10°C.
        assertEquals(Integer.valueOf(0), monday.getTempMinCelsius());
        assertEquals(Integer.valueOf(10), monday.getTempMaxCelsius());

        // SI units are kept. A missing temp_c comes from temp_f, a missing condition is empty, a
        // day without a high is left out.
        web.serve("ig/api", "<xml_api_reply><weather><forecast_information><unit_system data='SI'/></forecast_information>"
                + "<current_conditions><temp_f data='68'/></current_conditions><forecast_conditions><low data='12'/><high data='20'/>"
                + "</forecast_conditions><forecast_conditions><low data='10'/></forecast_conditions></weather></xml_api_reply>");
        WeatherSet weather = service.runUpdate().get(0).weatherSet;
        assertEquals("", weather.getWeatherCurrentCondition().getCondition());
        // temp_f 68 becomes (68 − 32) × 5 / 9 = 20°C.
        assertEquals(20, weather.getWeatherCurrentCondition().getTempCelcius());
        assertEquals(1, weather.getWeatherForecastConditions().size());
        // SI values are kept as given: the low stays 12.
        assertEquals(Integer.valueOf(12), weather.getWeatherForecastConditions().get(0).getTempMinCelsius());

        // An unknown place has no current conditions: the update fails and stores nothing.
        web.serve("ig/api", "<xml_api_reply><weather><problem_cause data=''/></weather></xml_api_reply>");
        // The reply has no current conditions, so runUpdate returns null.
        assertNull(service.runUpdate());

        // With GPS on, the weather is asked for the device's last known location.
        preferences.edit().putBoolean(PreferencesActivity.SETTING_WEATHER_GPS, true).commit();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(42.36);
        here.setLongitude(-71.06);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // The path carries the location in millionths of a degree: 42.36 becomes 42360000 and
        // −71.06 becomes −71060000.
        web.serve("ig/api_weather__2C_2C_2C42360000_2C-71060000", WEATHER);
        assertEquals("Partly Cloudy", service.runUpdate().get(0).weatherSet.getWeatherCurrentCondition().getCondition());
    }

    @Test
    public void readerSkipsItemsWithoutLinkAndMarksReadOnlyWithItsSetting() throws Exception {
        database.setGoogleToken(GoogleReaderService.SERVICE_NAME, "auth");
        // r1 has a link and HTML content; r2 has no alternate link and is skipped.
        web.serve(READING_LIST, "{'items':[{'id':'r1','published':1262304000,'alternate':[{'href':'http://blog.example/1'}],"
                + "'content':{'content':'<p>Hello <b>world</b></p>'}},{'id':'r2','title':'No link'}]}");
        web.serve("reader/api/0/token", "T123");
        web.serve("reader/api/0/edit-tag", "OK");
        GoogleReaderService service = new GoogleReaderService(database, context, UpdateFrequency.HOUR);
        List<GoogleReaderInfo> items = service.runUpdate();
        assertEquals(1, items.size());
        // The tags are stripped from the content, leaving its text.
        assertEquals("Hello world", items.get(0).text);
        // published is in seconds: 1262304000 × 1000 = 1262304000000 ms.
        assertEquals(1262304000000L, items.get(0).date.getTime());
        // With the setting at its default, marking read posts to the server and returns true.
        assertTrue(service.markReadOnService(items));
        preferences.edit().putBoolean(GoogleReaderService.SETTING_READER_MARK_ON_SERVICE, false).commit();
        assertFalse(service.markReadOnService(items));
        // The second call, with the setting off, posted nothing, so only the first POST is
        // recorded.
        assertEquals(1, web.server.posts.size());
    }

    @Test
    public void stockRowsAndAFailedFetch() throws Exception {
        // The header starts with a byte-order mark, rows are newest first, and the second row's
        // open is a dash.
        web.serve("finance/historical_q_GOOG_output_csv", "\ufeffDate,Open,High,Low,Close,Volume\n"
                + "10-Mar-10,560.00,564.00,556.50,562.50,100\n"
                + "9-Mar-10,-,564.66,556.50,560.19,200\n");
        // No file for .DJI: that ticker is skipped.
        StockService service = new StockService(database, context, new ArrayList<String>(Arrays.asList("GOOG", ".DJI")), UpdateFrequency.HOUR);
        // GOOG's item; its prices come from the first, latest row.
        StockInfo stock = service.runUpdate().get(0);
        assertEquals(560.00f, stock.openingPrice, 0.001f);
        assertEquals(562.50f, stock.closingPrice, 0.001f);
        // A missing open takes the day's close.
        assertEquals(560.19f, stock.priceData.get(1).openingPrice, 0.001f);

        // No ticker answers: the update fails, so the stored items stay.
        new File(web.getRoot(), "finance/historical_q_GOOG_output_csv").delete();
        assertNull(service.runUpdate());
    }

    @Test
    public void facebookAttachmentsAndErrorAnswer() throws Exception {
        FacebookService service = new FacebookService(database, context, UpdateFrequency.HOUR);
        Facebook facebook = new Facebook();
        facebook.setAccessToken("session");
        // A saved session token lets the service make its request.
        SessionStore.save(facebook, context);
        // The first post has an empty message and permalink and one photo attachment; the second
        // has a message and permalink but no attachment.
        web.serve("restserver.php", "{'profiles':[{'id':'1','name':'Bob'}],'posts':[{'actor_id':'1','created_time':1262304000,"
                + "'message':'','permalink':'','post_id':'p1','attachment':{'name':'Trip','caption':'Beach',"
                + "'media':[{'type':'photo','src':'http://img.example/1.jpg','alt':'Sea'}]}},"
                + "{'actor_id':'1','created_time':1262304001,'message':'Hi','permalink':'http://fb.example/2','post_id':'p2'}]}");
        List<FacebookInfo> posts = service.runUpdate();
        // A post without an attachment is kept too.
        assertEquals(2, posts.size());
        FacebookInfo post = posts.get(0);
        // An empty message takes the attachment's name and caption, then the media list; without
        // a permalink the first media address stands in.
        assertEquals("Trip: Beach [Photo] Sea", post.text);
        assertEquals("http://img.example/1.jpg", post.permalink);
        // The photo is also rendered in the post's HTML with its source address.
        assertTrue(post.html.contains("<img alt=\"Description of the image\" src=\"http://img.example/1.jpg\""));
        // A post with no message at all shows no entry text.
        assertFalse(new FacebookPost("Bob", null, "").toHtml().contains("MAIN ENTRY TEXT"));

        // An error answer fails the update, so the stored posts stay.
        web.serve("restserver.php", "{'error_code':190,'error_msg':'Invalid token'}");
        // The error object in place of posts makes runUpdate return null.
        assertNull(service.runUpdate());
    }
}
