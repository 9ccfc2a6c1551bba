/*
 * Tests that open ReaderActivity from a tapped home item or with a stored item in its intent. They
 * check the item order in its Gallery, mark-read handling, the volume keys, the menu, the web view
 * client and tweet mode. Items go into the shared Database with store(). The gallery lists them by
 * priority, highest first, whatever order they were stored in. Helpers find the gallery, the
 * selected header and the profile image through the activity's view tree. The WebFolder rule
 * serves the tweet's profile image.
 */
package com.larvalabs.slidescreen.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Gallery;
import android.widget.TextView;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.Host;
import com.larvalabs.slidescreen.WebFolder;
import com.larvalabs.slidescreen.drawable.IndeterminateProgress;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.GoogleReaderService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import javax.imageio.ImageIO;

/**
 * The reader as the home screen opens it, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Rule
    public WebFolder web = new WebFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The database the app uses, obtained through getDatabase, so items stored here are the ones
     * the activity and the home screen read.
     */
    private final Database database = Database.getDatabase(app);

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, true).commit();
    }

    /**
     * The priority also serves as the date in milliseconds. For news("2", 100) the id is
     * "reader/item/2" and the content is "<p>Story 2</p>".
     */
    private GoogleReaderInfo news(String n, long priority) {
        return new GoogleReaderInfo("http://blog.example/" + n, priority, null, "reader/item/" + n, "Title " + n,
                new Date(priority), "Blog", "<p>Story " + n + "</p>");
    }

    /**
     * A down and an up event 10 ms apart at the same point, dispatched straight to the view, make
     * a single tap.
     */
    private static void tap(ItemView view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void tapOnNewsItemOpensItInReaderAndMarksItRead() {
        GoogleReaderInfo first = news("1", 200), second = news("2", 100);
        // first (priority 200) is listed before second (100).
        store(first, second);
        Host host = new Host();
        host.startHome();
        ItemView tapped = null;
        for (Object view : host.group("News Group").getItems()) {
            if (((ItemView) view).getData().id.equals(second.id)) {
                tapped = (ItemView) view;
            }
        }
        assertNotNull(tapped);
        tap(tapped);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        // Index 1 because the tapped item has the lower priority.
        assertEquals(1, gallery(reader.get()).getSelectedItemPosition());
        // The header's title and source have room beside the progress view.
        ReaderActivity.HeaderLayout header = (ReaderActivity.HeaderLayout) gallery(reader.get()).getSelectedView();
        assertEquals("Title 2", header.getTitle().getText().toString());
        // Non-zero widths show that the title and subtitle were laid out with room beside the
        // progress view.
        assertTrue(header.getTitle().getWidth() > 0 && header.getSubtitle().getWidth() > 0);
        String html = shadowOf(reader.get().webview).getLastLoadDataWithBaseURL().data;
        // With default settings the content is wrapped after a leading style block.
        assertTrue(html, html.startsWith("<style") && html.endsWith("<p>Story 2</p>"));
        // Opening an item marks it read and queues it for marking read on the service. The
        // neighbouring item stays unread.
        assertTrue(database.isMarkedRead(second));
        assertFalse(database.isMarkedRead(first));
        assertEquals(second.id, database.getDataForTypeToMarkReadOnService(GoogleReaderInfo.class, 10).get(0).id);

        // Leaving the reader reloads the home screen, which no longer shows the read item.
        reader.pause();
        host.settle();
        for (Object view : host.group("News Group").getItems()) {
            assertFalse(((ItemView) view).getData().id.equals(second.id));
        }
    }

    @Test
    public void volumeKeysMoveThroughItemsInOrderAndMenuMarksUnread() {
        GoogleReaderInfo first = news("1", 300), second = news("2", 200), third = news("3", 100);
        // Stored out of order. The gallery still shows priorities 300, 200, 100.
        store(third, first, second);
        ReaderActivity reader = open(second).get();
        Gallery gallery = gallery(reader);
        assertEquals(3, gallery.getCount());
        assertEquals(1, gallery.getSelectedItemPosition());

        // Volume-down moves to the next lower-priority item, loads its content and marks it read.
        assertTrue(volumeDown(reader));
        assertEquals(2, gallery.getSelectedItemPosition());
        assertTrue(shadowOf(reader.webview).getLastLoadDataWithBaseURL().data.endsWith("<p>Story 3</p>"));
        assertTrue(database.isMarkedRead(third));
        // The last item is the end: the key is taken but nothing moves.
        assertTrue(volumeDown(reader));
        assertEquals(2, gallery.getSelectedItemPosition());

        RoboMenu menu = new RoboMenu(reader);
        reader.onPrepareOptionsMenu(menu);
        // The current item is read, so only "Mark as Unread" is offered. "Retweet" is only offered
        // for tweets.
        assertNull(menu.findMenuItem("Mark as Read"));
        assertNull(menu.findMenuItem("Retweet"));
        reader.onOptionsItemSelected(menu.findMenuItem("Mark as Unread"));
        assertFalse(database.isMarkedRead(third));
        // The queue held items 2 and 3. Marking 3 unread leaves only item 2.
        assertEquals(1, database.getDataForTypeToMarkReadOnService(GoogleReaderInfo.class, 10).size());
        reader.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findMenuItem("Mark as Read"));

        // Progress bars show on the selected header while a page loads; links open outside.
        WebViewClient client = shadowOf(reader.webview).getWebViewClient();
        ReaderActivity.HeaderLayout header = (ReaderActivity.HeaderLayout) gallery.getSelectedView();
        // A page start at FAKE_URL puts an IndeterminateProgress on the selected header, and the
        // finish removes it.
        client.onPageStarted(reader.webview, ReaderActivity.FAKE_URL, null);
        assertTrue(header.getProgressView().getBackground() instanceof IndeterminateProgress);
        client.onPageFinished(reader.webview, ReaderActivity.FAKE_URL);
        assertNull(header.getProgressView().getBackground());
        // Any other URL is taken over: the client returns true and starts a view intent for it.
        assertTrue(client.shouldOverrideUrlLoading(reader.webview, "http://link.example/"));
        assertEquals(Uri.parse("http://link.example/"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void settingsOffLeaveContentPlainItemUnreadAndVolumeKeysAlone() {
        // All four reader settings switched from their defaults before the activity opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(GoogleReaderService.SETTING_READER_RECOLOR_CONTENT, false)
                .putBoolean(GoogleReaderService.SETTING_READER_SINGLE_COLUMN, true)
                .putBoolean(GoogleReaderService.SETTING_READER_MARK_READ_AUTOMATICALLY, false)
                .putBoolean(GoogleReaderService.SETTING_READER_USE_VOLUME_BUTTONS, false).commit();
        GoogleReaderInfo first = news("1", 200), second = news("2", 100);
        store(first, second);
        ReaderActivity reader = open(first).get();
        // With recolouring off the content is loaded without the style wrapper.
        assertEquals("<p>Story 1</p>", shadowOf(reader.webview).getLastLoadDataWithBaseURL().data);
        assertEquals(WebSettings.LayoutAlgorithm.SINGLE_COLUMN, reader.webview.getSettings().getLayoutAlgorithm());
        assertFalse(database.isMarkedRead(first));
        // With the volume setting off the key is not taken and the selection stays at 0.
        assertFalse(volumeDown(reader));
        assertEquals(0, gallery(reader).getSelectedItemPosition());
    }

    @Test
    public void twitterModeShowsTweetAndKeepsProfileImageAcrossRotation() throws Exception {
        // A 48×48 PNG written into the served folder, so it is reachable at base + "/p.png".
        File image = web.newFile("p.png");
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", image);
        TwitterInfo tweet = new TwitterInfo("9", 100, null, "alice", new Date(100), "hello world", web.base + "/p.png");
        store(tweet);
        // AsyncTasks run at once on the calling thread, so the image download finishes during the
        // idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<ReaderActivity> controller = open(tweet);
        shadowOf(Looper.getMainLooper()).idle();
        ReaderActivity reader = controller.get();
        // Tweet mode builds no web view.
        assertNull(reader.webview);
        assertNotNull(profileImage(reader));

        RoboMenu menu = new RoboMenu(reader);
        reader.onPrepareOptionsMenu(menu);
        assertNull(menu.findMenuItem("Mark as Read"));
        reader.onOptionsItemSelected(menu.findMenuItem("Retweet"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The retweet text is "RT @", the user name, a space and the tweet text.
        assertEquals("RT @alice hello world",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // After rotation the image comes from the cache: the server no longer has it.
        image.delete();
        reader = controller.recreate().get();
        assertNotNull(profileImage(reader));
        // Opening a tweet does not mark it read.
        assertFalse(database.isMarkedRead(tweet));
        // The tweet text is the third child of the gallery's parent.
        TextView text = (TextView) ((ViewGroup) gallery(reader).getParent()).getChildAt(2);
        assertEquals("hello world", text.getText().toString());
    }

    private void store(InfoData... items) {
        for (InfoData item : items) {
            // One updateData call per item with that item's own class, so items of different types
            // can be stored together. The raw Class cast lets the generic call accept it.
            database.updateData(Arrays.asList(item), new HashSet<String>(), new HashSet<InfoData>(), (Class) item.getClass(), false);
        }
    }

    private ActivityController<ReaderActivity> open(InfoData item) {
        // The item itself travels in the intent under CONTENT_DATA_OBJ.
        Intent intent = new Intent(app, ReaderActivity.class).putExtra(ReaderActivity.CONTENT_DATA_OBJ, item);
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    }

    private static boolean volumeDown(ReaderActivity reader) {
        // Returns whether the activity took the key. Idling runs the selection change the key
        // posted.
        boolean taken = reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    private static Gallery gallery(ReaderActivity reader) {
        // The gallery is the first child of the activity's root layout.
        ViewGroup layout = (ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        return (Gallery) layout.getChildAt(0);
    }

    private static Bitmap profileImage(ReaderActivity reader) {
        ReaderActivity.HeaderLayout header = (ReaderActivity.HeaderLayout) gallery(reader).getSelectedView();
        // Reads the bitmap from the selected header's profile image view. It fails if no
        // BitmapDrawable is set.
        return ((BitmapDrawable) header.getProfilePicImageView().getDrawable()).getBitmap();
    }
}
