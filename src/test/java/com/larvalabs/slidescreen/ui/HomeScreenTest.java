/*
 * Robolectric tests of the home screen on a fixed 320×533 dp mdpi screen. Each test stores items
 * in the app's Database, dated relative to NOW, and starts the home activity through Host. It then
 * checks which rows each group shows, what the status bar draws and reports, where the ad link
 * leads, and which views survive reloads and recreation. setUp stores the wizard-shown flag so the
 * home screen opens without the first-run wizard. TouchTest also uses the static helpers store,
 * call, sms, news, ids and statusBar, so changing their output or their dating changes its
 * expectations too.
 */
package com.larvalabs.slidescreen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.Host;
import com.larvalabs.slidescreen.MedialetsAds;
import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.data.weather.WeatherCurrentCondition;
import com.larvalabs.slidescreen.data.weather.WeatherSet;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.SenderTimeandTextInfo;
import com.larvalabs.slidescreen.info.StockInfo;
import com.larvalabs.slidescreen.info.WeatherInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.StockItemView;
import com.larvalabs.slidescreen.preference.PreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/**
 * The home screen as SlideScreen builds it: stored items in their groups, the status bar, the pro
 * ad, a configuration change, and the rules that hand a segment's top items to its groups.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-mdpi")
public class HomeScreenTest {

    /**
     * Taken once when the class loads, so every item built by call, sms and news is dated against
     * the same instant, and their order by age stays the same however long a test runs.
     */
    static final long NOW = System.currentTimeMillis();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Host and
     * controller.
     */
    private final Host host = new Host();

    @Before
    public void setUp() {
        // commit() writes synchronously, so the flag is in place before startHome reads the
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, true).commit();
    }

    @Test
    public void startShowsStoredItemsAndStatusBar() {
        // c1 is one minute old and c2 two, so c1 is the newer one, and the Call Group lists it
        // first below.
        store(CallInfo.class, call("c1", 1), call("c2", 2));
        store(GoogleReaderInfo.class, news("n1", 3));
        WeatherSet weather = new WeatherSet();
        weather.setWeatherCurrentCondition(new WeatherCurrentCondition());
        weather.getWeatherCurrentCondition().setCondition("Sunny");
        weather.getWeatherCurrentCondition().setTempFahrenheit(68);
        store(WeatherInfo.class, new WeatherInfo(weather));
        // Everything is stored before the activity starts, so it has to show up without any
        // explicit reload.
        SlideScreen activity = host.startHome();

        String names = "";
        for (GroupView group : host.groups()) {
            names += group.getName() + ",";
        }
        // Every group appears in this order whether or not it has items; most of them have none
        // here.
        assertEquals("Call Group,SMS Group,Gmail Group,Calendar Group,News Group,Facebook Group,Stock Group,Twitter Group,", names);
        assertEquals("c1,c2,", ids(host.group("Call Group")));
        assertEquals("n1,", ids(host.group("News Group")));
        // A group with nothing stored still has a first child: a row whose id is
        // ItemView.ID_EMPTY.
        assertEquals(ItemView.ID_EMPTY, ((ItemView) host.group("SMS Group").getChildAt(0)).getItemId());

        StatusBar bar = statusBar(host);
        assertEquals(68, bar.getWeatherSet().getWeatherCurrentCondition().getTempFahrenheit());
        // The battery broadcast repaints the cached bar, with a charging fill of 57 %.
        RecordingCanvas canvas = new RecordingCanvas();
        // The first draw records the bar's cached bitmap, which is kept in before for the identity
        // check once the broadcast has been handled.
        bar.draw(canvas);
        Bitmap before = canvas.bitmap;
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57).putExtra("scale", 100)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        // sendBroadcast only queues delivery on the main looper; idling runs the bar's receiver
        // before the second draw.
        shadowOf(Looper.getMainLooper()).idle();
        bar.draw(canvas);
        assertNotSame(before, canvas.bitmap);
        bar.batteryLevel.draw(canvas);
        // The expected width is computed in int arithmetic before the float comparison. With an
        // intrinsic height of 20 it is (40 - 4) * 57 / 100 = 2052 / 100 = 20, and a delta of 0
        // requires exactly that value.
        assertEquals((2 * bar.batteryLevel.getIntrinsicHeight() - 4) * 57 / 100, canvas.chargingFill, 0f);
        // The bar runs what the battery schedules at its time.
        final boolean[] ran = new boolean[1];
        // scheduleSelf hands the runnable and its uptime to the drawable's callback. Idling the
        // paused looper for exactly 100 ms moves the clock to that time, so the flag proves the
        // bar posted the runnable.
        bar.batteryLevel.scheduleSelf(() -> ran[0] = true, SystemClock.uptimeMillis() + 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ran[0]);

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // No idle follows this call, because the assertion right after it expects the bar's
        // reported strength to change at once.
        shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.<CellSignalStrength>asList(
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).setRssi(-60).build())).build());
        assertEquals(3, bar.getCellSignalStrength());
        // getListener returns the phone-state listener registered with the shadowed
        // TelephonyManager; calling it directly acts as the system reporting an EDGE data
        // connection.
        shadowOf(phone).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(Constants.NETWORK_NAME_EDGE, bar.getCellNetworkName());

        activity.findViewById(R.id.ad_text_image).performClick();
        // getNextStartedActivity pops the intent the click started; its data must be the market
        // search for the pro package.
        assertEquals("market://search?q=pname:com.larvalabs.slidescreenpro", shadowOf(activity).getNextStartedActivity().getDataString());
        // The service hands the ad network over; it starts half a second later.
        activity.initializeAds(new MedialetsAds());
        // No assertion follows, so this only requires that handing over the ad network and running
        // its delayed start do not throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // A configuration change: the new instance reads nothing for the top segment, its rows come
        // from NonConfigState.
        host.controller.recreate();
        // recreate runs the configuration-change path on the same controller, and the new instance
        // must still show c1 and c2 in the Call Group.
        assertNotSame(activity, host.controller.get());
        assertEquals("c1,c2,", ids(host.group("Call Group")));
    }

    @Test
    public void topItemsAreSplitByTypeDisabledGroupsHiddenAndStocksOverwritten() {
        SlideScreen activity = host.startHome();
        GroupView calls = host.group("Call Group");
        GroupView sms = host.group("SMS Group");
        for (int i = 1; i <= 9; i++) {
            // Nine calls aged 1 to 9 minutes are stored after the activity has started, so the
            // explicit load below is what reads them.
            store(CallInfo.class, call("c" + i, i));
        }
        store(SenderTimeandTextInfo.class, sms("s1", 0), sms("s2", 5), sms("s3", 30));
        // The segment's 10 newest items, each to its own group: c9 and s3 are left out.
        activity.loadTopItemsForSegment(calls.getSegment(), false);
        assertEquals("c1,c2,c3,c4,c5,c6,c7,c8,", ids(calls));
        assertEquals("s1,s2,", ids(sms));

        // A disabled group gets no row, and its share of the top items goes to no other group.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PreferencesActivity.getServiceKey(SenderTimeandTextInfo.class), false).commit();
        // The reload applies the disabled setting. The requested layout and the 20 ms idle let a
        // frame lay out the screen, so the SMS group's height can be read.
        activity.reloadAllGroupsFromDatabase();
        activity.getWindow().getDecorView().requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(0, sms.getHeight());
        // The calls stay at eight even though two of the ten slots are now free.
        assertEquals("c1,c2,c3,c4,c5,c6,c7,c8,", ids(calls));

        // On a reload unchanged calls keep their views; stocks (overwrite mode) get new ones.
        GroupView stocks = host.group("Stock Group");
        store(StockInfo.class, new StockInfo("GOOG", NOW, null, new Date(NOW), "GOOG", new ArrayList<StockItemView.StockPriceData>(), 10f, 11f));
        // The first reload reads the new quote into the Stock Group; the two later reloads are the
        // ones compared by view identity.
        activity.reloadAllGroupsFromDatabase();
        Object call = calls.getItems().get(0);
        Object quote = stocks.getItems().get(0);
        activity.reloadAllGroupsFromDatabase();
        assertSame(call, calls.getItems().get(0));
        assertNotSame(quote, stocks.getItems().get(0));
        assertEquals("GOOG,", ids(stocks));
    }

    /** Keeps the last bitmap drawn (what a cache hands on) and the battery's charging fill. */
    static class RecordingCanvas extends Canvas {
        /**
         * Replaced on every drawBitmap, so after StatusBar.draw it holds the last bitmap the bar
         * drew.
         */
        Bitmap bitmap;
        /**
         * The value -1 means no rect in the charging colour has been drawn yet.
         */
        float chargingFill = -1;

        /**
         * Neither override calls super, so nothing is painted; the canvas only records.
         */
        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            this.bitmap = bitmap;
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Only rects painted in exactly this ARGB colour count. right - left is the fill's
            // width, and each match overwrites the one before.
            if (paint.getColor() == 0xFF99CC00) {
                chargingFill = right - left;
            }
        }
    }

    static StatusBar statusBar(Host host) {
        // The first group's segment must sit directly inside a MainView; any other parent throws
        // ClassCastException here.
        return ((MainView) host.groups().get(0).getSegment().getParent()).getStatusBar();
    }

    static String ids(GroupView group) {
        String ids = "";
        // Each id is followed by a comma, for example "c1,c2,"; a group with no items gives "".
        for (Object item : group.getItems()) {
            ids += ((ItemView) item).getItemId() + ",";
        }
        return ids;
    }

    @SafeVarargs
    static <T extends InfoData> void store(Class<T> type, T... items) {
        // Stores all items of one type in a single updateData call, with both sets empty and false
        // as the last argument.
        Database.getDatabase(RuntimeEnvironment.getApplication()).updateData(Arrays.asList(items), new HashSet<String>(), new HashSet<T>(), type, false);
    }

    static CallInfo call(String id, int minutesAgo) {
        // The long literal keeps minutesAgo * 60000 in long arithmetic. The same date gives both
        // the item's time and its Date; for example, minutesAgo 3 puts the item 180000 ms before
        // NOW.
        Date date = new Date(NOW - minutesAgo * 60000L);
        return new CallInfo(id, date.getTime(), null, "Caller " + id, date, "555" + id);
    }

    static SenderTimeandTextInfo sms(String id, int minutesAgo) {
        Date date = new Date(NOW - minutesAgo * 60000L);
        return new SenderTimeandTextInfo(id, date.getTime(), "7", "Sender", date, "Text " + id);
    }

    static GoogleReaderInfo news(String id, int minutesAgo) {
        Date date = new Date(NOW - minutesAgo * 60000L);
        return new GoogleReaderInfo(id, date.getTime(), null, "reader/" + id, "Title " + id, date, "Source", "<p>Text</p>");
    }
}
