/*
 * Runs the whole program once from files in an input folder and reports what it shows. The test
 * writes preferences, accounts and content-provider rows from that folder and starts a web server
 * over its web subfolder. It then lets Host create the service and activity, waits in rounds for
 * background fetches, prints each group's items and the stored weather, and saves a screenshot.
 * Every input file is optional: lines returns nothing for a missing file and drops blank lines and
 * lines starting with #. All inputs are in place before startHome, so the service and activity see
 * them on their first run.
 */
package com.larvalabs.slidescreen;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.WeatherInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.ui.GroupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import standin.PhoneProvider;
import standin.WebServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as the device would: SlideScreen created and resumed under Robolectric,
 * GroupUpdateService created and bound, its started intents and due alarms delivered, the phone's
 * providers and the web services played by the stand-ins in stubs/, fed from the folder named by
 * the system property start.input (README: "Start"). Leaves target/slidescreen.png and prints
 * what each group shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-mdpi")
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // Defaults to a folder named input under the working directory when start.input is not
        // set.
        File input = new File(System.getProperty("start.input", "input"));
        System.out.println("Input: " + input.getAbsolutePath());
        loadSettings(new File(input, "settings.properties"));
        loadAccounts(new File(input, "accounts.txt"));
        loadProviders(new File(input, "provider"));
        WebServer web = new WebServer(new File(input, "web"));
        // Setting slidescreen.web here makes Host keep this server instead of starting its own
        // empty one.
        System.setProperty("slidescreen.web", web.start());

        Host host = new Host();
        SlideScreen activity = host.startHome();
        // The services fetch on their threads; let what they post reach the screen.
        for (int round = 0; round < 3; round++) {
            Thread.sleep(500);
            host.deliverStartedIntents();
        }
        if (activity.isShowingSetupWizard()) {
            System.out.println("The setup wizard shows (a first start: setupWizardShown is not set).");
        }
        for (GroupView group : host.groups()) {
            // A group whose service is disabled is marked "(off)", but its items are still listed.
            System.out.println(group.getName() + (group.isServiceEnabled() ? "" : " (off)") + ":");
            for (Object item : group.getItems()) {
                // Each entry of getItems is cast to ItemView, and describe prints its data's
                // public fields.
                System.out.println("    " + describe(((ItemView) item).getData()));
            }
        }
        // The weather record is looked up by its fixed id; null means nothing was stored.
        WeatherInfo weather = Database.getDatabase(app).getData("com.larvalabs.weatherdata", WeatherInfo.class);
        System.out.println("Weather: " + (weather == null ? "none" : describe(weather)));
        File png = new File("target/slidescreen.png");
        screenshot(activity.getWindow().getDecorView(), png);
        System.out.println("Screen: " + png.getAbsolutePath());
        web.stop();
    }

    /** settings.properties: key=value; true/false are stored as booleans, anything else as a string. */
    private void loadSettings(File file) throws IOException {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String line : lines(file)) {
            // Every line must contain '='. Without one, indexOf gives -1 and substring throws.
            // Keys and values are trimmed, so "a = true" stores boolean true under "a".
            int eq = line.indexOf('=');
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            // Only the exact lowercase words become booleans; "True" or "1" are stored as strings.
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else {
                editor.putString(key, value);
            }
        }
        // commit writes before returning, so the preferences are in place when the activity
        // starts.
        editor.commit();
    }

    /** accounts.txt: one Google account a line, then service=token pairs, e.g. "me@gmail.com reader=T1". */
    private void loadAccounts(File file) throws IOException {
        AccountManager manager = AccountManager.get(app);
        for (String line : lines(file)) {
            // Fields are split on runs of whitespace. The first field is the account name, which
            // gets the type com.google.
            String[] parts = line.split("\\s+");
            Account account = new Account(parts[0], "com.google");
            shadowOf(manager).addAccount(account);
            for (int i = 1; i < parts.length; i++) {
                // The limit of 2 keeps any further '=' inside the token. A pair with no '=' has no
                // pair[1] and throws ArrayIndexOutOfBoundsException.
                String[] pair = parts[i].split("=", 2);
                manager.setAuthToken(account, pair[0], pair[1]);
            }
        }
    }

    /** provider/AUTHORITY/PATH.csv: a header line of column names, then rows inserted at content://AUTHORITY/PATH. */
    private void loadProviders(File dir) throws IOException {
        // listFiles gives null when the provider folder is missing, and then no provider is set
        // up.
        File[] authorities = dir.listFiles();
        if (authorities == null) {
            return;
        }
        for (File authority : authorities) {
            // Each top-level folder name becomes an authority served by its own PhoneProvider.
            Robolectric.setupContentProvider(PhoneProvider.class, authority.getName());
            loadRows(authority, authority.getName());
        }
    }

    private void loadRows(File dir, String path) throws IOException {
        for (File file : dir.listFiles()) {
            // Appends the file or folder name, without any .csv ending, to the path so far. For
            // example, folder a holding b.csv gives a/b, and a/c/d.csv gives a/c/d.
            String name = path + "/" + file.getName().replaceFirst("\\.csv$", "");
            if (file.isDirectory()) {
                loadRows(file, name);
                continue;
            }
            List<String> rows = lines(file);
            // The header is split on commas with no quoting, so no column name or cell can contain
            // a comma.
            String[] columns = rows.get(0).split(",");
            for (String row : rows.subList(1, rows.size())) {
                // A limit of -1 keeps trailing empty cells, so "x,," still yields three cells. A
                // row with fewer cells than columns throws.
                String[] cells = row.split(",", -1);
                ContentValues values = new ContentValues();
                for (int i = 0; i < columns.length; i++) {
                    // "now-60000" is a time a minute ago, so inputs stay fresh; numbers are stored as numbers.
                    String cell = cells[i];
                    // An empty cell adds no entry, leaving that column unset in the inserted row.
                    if (cell.isEmpty()) {
                        continue;
                    } else if (cell.startsWith("now")) {
                        // The rest after "now" must be a signed offset. For example, "now+5000" at
                        // a clock of 1,000,000 ms stores 1,005,000.
                        values.put(columns[i], System.currentTimeMillis() + Long.parseLong(cell.substring(3)));
                    } else if (cell.matches("-?\\d{1,18}")) {
                        values.put(columns[i], Long.parseLong(cell));
                    } else {
                        values.put(columns[i], cell);
                    }
                }
                app.getContentResolver().insert(Uri.parse("content://" + name), values);
            }
        }
    }

    private static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        if (file.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            for (String line; (line = reader.readLine()) != null; ) {
                // Only a # in the first character marks a comment, so an indented "#" line is
                // kept.
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
            reader.close();
        }
        return lines;
    }

    /** The item's type and its own public fields. */
    private static String describe(InfoData data) {
        StringBuilder text = new StringBuilder(data.getClass().getSimpleName());
        // getDeclaredFields covers only the concrete class's own fields. Fields declared on
        // InfoData, such as id, are not printed.
        for (Field field : data.getClass().getDeclaredFields()) {
            if (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
                try {
                    text.append(' ').append(field.getName()).append('=').append(field.get(data));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return text.toString();
    }

    private static void screenshot(View root, File png) throws IOException {
        // Falls back to 320 by 533 pixels, the screen configured above at mdpi, when the view was
        // never laid out.
        int width = root.getWidth() > 0 ? root.getWidth() : 320, height = root.getHeight() > 0 ? root.getHeight() : 533;
        // Measuring and laying out at exactly that size lets the whole tree draw, even if it had
        // no size before.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ when it is missing. The quality value of 100 is ignored for PNG, which
        // is lossless.
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
