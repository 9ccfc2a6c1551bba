/*
 * Collects named status texts and run times in two static sorted maps. It renders them, along with
 * device and version details, into one plain-text report. Writers call setStatus and setRuntime at
 * any time. getSystemDescription reads both maps under the same class lock, so a report never sees
 * a half-made update. Keys are kept sorted, so each section lists them alphabetically.
 */
package com.larvalabs.slidescreen.util;

import android.content.Context;
import android.os.Build;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Process-wide record of status lines and update run times, written by the services and sent
 * with the e-mailed system report.
 */
public class SystemStatus {

    /**
     * TreeMap orders keys by their natural order, so putting a null key throws
     * NullPointerException.
     */
    private static final TreeMap<String, String> statuses = new TreeMap<String, String>();
    private static final TreeMap<String, Long> runtimes = new TreeMap<String, Long>();

    /**
     * Records the latest status under the key, replacing the previous one.
     */
    public static synchronized void setStatus(String key, String status) {
        statuses.put(key, status);
    }

    /**
     * Records how long the latest run under the key took, in milliseconds.
     */
    public static synchronized void setRuntime(String key, long millis) {
        runtimes.put(key, millis);
    }

    /**
     * The platform's API level. Build.VERSION.SDK is read because SDK_INT is missing on 1.5.
     */
    public static int getSDKLevel() {
        return Integer.parseInt(Build.VERSION.SDK);
    }

    /**
     * A plain-text report of the device, the app's version and every recorded status and run
     * time.
     */
    public static synchronized String getSystemDescription(Context context) {
        StringBuilder sb = new StringBuilder();
        // Every line ends in a newline. The status and run-time sections each follow a blank line,
        // and an empty map leaves just its heading.
        sb.append("Report time: ").append(new Date()).append('\n');
        sb.append("App version: ").append(Util.getVersionNumber(context.getPackageManager(), context.getPackageName())).append('\n');
        sb.append("Device: ").append(Build.BRAND).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(", ").append(Build.PRODUCT).append(")\n");
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(", SDK ").append(getSDKLevel())
                .append(", build ").append(Build.DISPLAY).append('\n');
        sb.append("\nStatus:\n");
        for (Map.Entry<String, String> entry : statuses.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        sb.append("\nLast run times:\n");
        for (Map.Entry<String, Long> entry : runtimes.entrySet()) {
            // Run times are printed raw in milliseconds; for example, a stored 1520 appears as
            // "1520 ms".
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append(" ms\n");
        }
        return sb.toString();
    }
}
