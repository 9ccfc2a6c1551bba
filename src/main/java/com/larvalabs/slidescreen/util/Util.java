/*
 * Collects static helpers used across the app: log wrappers, a platform level check, image
 * download with size checking, scaling and rounded corners, and an email chooser. It also holds
 * grid fade and wiggle animations, stream readers, title casing and length-prefixed string storage
 * in a Parcel. The methods share no state except antiAliasPaint, which the bitmap scaler draws
 * with. Each image helper opens its own connection to the URL on every call.
 */
package com.larvalabs.slidescreen.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.os.Parcel;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.GridView;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Style;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    /**
     * Shared across calls and only read, by the bitmap scaler, for smooth drawing.
     */
    public static Paint antiAliasPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static boolean hasAPILevel(int api) {
        // Releases numbered 1.x count as below any level without reading SDK_INT; 10 and later
        // read it.
        if (Build.VERSION.RELEASE.startsWith("1.")) {
            return false;
        } else {
            try {
                // SDK_INT is read by reflection so a failed lookup can be caught. A missing field
                // or refused access returns false, which counts as below the requested level.
                Field field = Build.VERSION.class.getField("SDK_INT");
                int level = field.getInt(null);
                return level >= api;
            } catch (NoSuchFieldException e) {
                return false;
            } catch (IllegalAccessException e) {
                return false;
            }
        }
    }

    public static void debug(String debugStr) {
        Log.d("SlideScreen", debugStr);
    }

    public static void debug(String tag, String debugStr) {
        Log.d(tag, debugStr);
    }

    /**
     * Logs each column's index and name under the default tag, for inspecting an unfamiliar cursor
     * layout.
     */
    public static void debugColumns(Cursor cursor) {
        int n = cursor.getColumnCount();
        for (int i = 0; i < n; i++) {
            Util.debug("Column #" + i + ": " + cursor.getColumnName(i));
        }
    }

    /**
     * Returns the package's versionName, or "?" when the package is not found. versionName itself
     * can be null if the package sets none.
     */
    public static String getVersionNumber(PackageManager packageManager, String packageName) {
        String version = "?";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            debug("Package name not found");
            debug(e.toString());
        }
        return version;
    }

    /**
     * Downloads the image twice. The first pass reads bounds only, so anything over 600 pixels on
     * either side is refused before any pixels are decoded; the second pass decodes it fully.
     * Scale comes from whichever limit is tighter for the image and is applied to both axes. For
     * example, maxWidth 48, maxHeight 64 and a 100 by 80 image give scale 0.48 and about 48 by 38.
     */
    public static Bitmap getImageBitmap(String url, int maxWidth, int maxHeight) throws Exception {
        int dimensions[] = getBitmapSizeNoDecode(url);
        int width = dimensions[0];
        int height = dimensions[1];

        if (width > Constants.MAX_IMAGE_LOAD_DIMENSION || height > Constants.MAX_IMAGE_LOAD_DIMENSION) {
            throw new Exception("Image dimesion too large to load: " + width + ", " + height);
        }

        float scale;
        // The smaller of the two ratios is chosen so the result fits inside both limits. The image
        // is enlarged when both ratios exceed 1.
        if ((float)maxWidth / width < (float)maxHeight / height) {
            scale = (float)maxWidth / width;
        } else {
            scale = (float)maxHeight / height;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale,scale);
        // The full-size bitmap from the one-argument overload is scaled by the matrix with
        // filtering. The width and height here come from the bounds pass, so the second download
        // is expected to decode to the same size.
        Bitmap scaledBitmap = Bitmap.createBitmap(getImageBitmap(url), 0, 0, width, height, matrix, true);
        int finalWidth = scaledBitmap.getWidth();
        int finalHeight = scaledBitmap.getHeight();
        // A fresh ARGB_8888 bitmap, cleared to transparent, keeps the corners cut off by the
        // rounded clip see-through.
        Bitmap resizedBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resizedBitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        Path path = new Path();
        float roundRect = Style.getStyle().roundRect;
        path.addRoundRect(new RectF(0, 0, finalWidth, finalHeight), roundRect, roundRect, Path.Direction.CCW);
        // The clip has to be set before drawing for the corners to be cut. The radius comes from
        // the current Style.
        canvas.clipPath(path);
        canvas.drawBitmap(scaledBitmap, 0f, 0f, antiAliasPaint);
        return resizedBitmap;
    }


    /**
     * Downloads and decodes the whole image at full size. BitmapFactory returns null when the data
     * cannot be decoded, and that null is passed back to the caller.
     */
    public static Bitmap getImageBitmap(String url) throws IOException {
        Bitmap bm = null;
        URL aURL = new URL(url);
        URLConnection conn = aURL.openConnection();
        conn.connect();
        InputStream is = conn.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);
        bm = BitmapFactory.decodeStream(bis);
        bis.close();
        is.close();
        return bm;
    }

    public static Bitmap getImageBitmapFromURLAndScaleNative(String url, float scale) throws IOException {
        Bitmap bm = null;
        // The sample size is the reduction factor itself, truncated: scale 4 decodes a quarter
        // of each side. The decoder rounds it down to a power of 2; 1 or less decodes full size.
        int sampleSize = (int)scale;
        Util.debug("SlideScreen", "Loading prescaled bitmap at scale " + scale + " causing sample size " + sampleSize);
        URL aURL = new URL(url);
        URLConnection conn = aURL.openConnection();
        conn.connect();
        InputStream is = conn.getInputStream();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        BufferedInputStream bis = new BufferedInputStream(is);
        bm = BitmapFactory.decodeStream(bis, null, options);
        bis.close();
        is.close();
        return bm;
    }

    /**
     * inJustDecodeBounds makes the decoder read only the header and fill outWidth and outHeight
     * without allocating pixels. The result is returned as {width, height}.
     */
    public static int[] getBitmapSizeNoDecode(String url) throws IOException {
        URL aURL = new URL(url);
        URLConnection conn = aURL.openConnection();
        conn.connect();
        InputStream is = conn.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bis, null, opts);
        bis.close();
        is.close();
        return new int[] { opts.outWidth, opts.outHeight };
    }

    /**
     * Starts an Android chooser for the user to choose an email app to send an email.
     * @param emailTo Recipient email
     * @param subject Message subject
     * @param body Message body
     */
    public static void sendEmail(Context context, String emailTo, String subject, String body, String intentMenuMessage) {
        // The message/rfc822 type limits the chooser to apps that handle email. intentMenuMessage
        // becomes the chooser title.
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        sendIntent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(sendIntent, intentMenuMessage));
    }

    /**
     * True when the device name contains "hero" in any letter case.
     */
    public static boolean isHero() {
        return Build.DEVICE.toLowerCase().contains("hero");
    }

    /**
     * Every child's tag must be an Integer id, or the cast fails. The child whose id equals
     * dontFadeID is left alone. Fading out holds the other children at 30% opacity through
     * fillAfter. Fading in has no fill, so the children return to full opacity when it ends.
     */
    public static void fadeListItems(GridView list, int dontFadeID, boolean fadeOut) {
        int n = list.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = list.getChildAt(i);
            int id = (Integer)child.getTag();
            if (id != dontFadeID) {
                AlphaAnimation animation;
                if (fadeOut) {
                    animation = new AlphaAnimation(1f, 0.3f);
                    animation.setFillAfter(true);
                } else {
                    animation = new AlphaAnimation(0.3f, 1f);
                }
                animation.setDuration(250);
                list.getChildAt(i).startAnimation(animation);
            }
        }
    }

    /**
     * Starts the looping wiggle on every current child. It runs until cancelAllChildrenAnimation
     * clears it.
     */
    public static void startWiggleAnimation(ViewGroup list, float amount) {
        // use the same animation for all children
        ScaleAnimation anim = getWiggleAnimation(amount);
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).startAnimation(anim);
        }
    }

    /**
     * Scales the view about its center between 1 - amount and 1 + amount, 250 ms each way,
     * reversing without end. For example, amount 0.05 pulses between 95% and 105% size.
     */
    public static ScaleAnimation getWiggleAnimation(float amount) {
        ScaleAnimation anim = new ScaleAnimation(1 - amount, 1 + amount, 1 - amount, 1 + amount, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(250);
        anim.setRepeatCount(ScaleAnimation.INFINITE);
        anim.setRepeatMode(ScaleAnimation.REVERSE);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        return anim;
    }

    public static void cancelAllChildrenAnimation(ViewGroup list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).clearAnimation();
        }
    }

    /**
     * Reads line by line and appends \n after each line, so \r\n endings become \n and non-empty
     * input always ends with a newline. An empty stream gives an empty string. The stream is
     * closed whether or not the read succeeds.
     */
    public static String readFully(InputStream inputStream) throws IOException {
        DataInputStream data = new DataInputStream(inputStream);
        StringBuilder sb = new StringBuilder();

        try {
            String line = data.readLine();
            while (line != null) {
                sb.append(line).append("\n");
                line = data.readLine();
            }
        } finally {
            data.close();
        }
        return sb.toString();
    }


    /**
     * Copies the stream in chunks of 32768 chars, decoding with the platform default charset and
     * keeping the original line endings. A failure on close is ignored so the text already read is
     * still returned. A failure while reading propagates after the close.
     */
    public static String readAll(InputStream inputStream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream), 16384);
        StringWriter writer = new StringWriter();
        char[] buffer = new char[32768];
        try{
            int len;
            while ((len = in.read(buffer)) != -1) {
                writer.write(buffer, 0, len);
            }
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return writer.toString();
    }

    /**
     * Vibrates for 40 ms. The app needs the vibrate permission for this call.
     */
    public static void buzz(Context ctx) {
        Vibrator v = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(40);
    }


    /**
     * Lowercases the whole string, then uppercases each letter that is at the start or follows a
     * non-word character. For example, "hello WORLD-wide" becomes "Hello World-Wide".
     */
    public static String toProperCase(String s) {
        Pattern p = Pattern.compile("(^|\\W)([a-z])");
        Matcher m = p.matcher(s.toLowerCase());

        StringBuffer sb = new StringBuffer(s.length());
        while (m.find()) {
            // quoteReplacement is needed because group 1 can be a $ or a backslash, which
            // appendReplacement would otherwise treat as special.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2).toUpperCase()));
        }
        m.appendTail(sb);

        return sb.toString();
    }


    /**
     * Writes the byte count, then the bytes in the platform default charset. readStringAsBytes
     * must read at the same position in the same order. A null string throws.
     */
    public static void writeStringToParcelAsBytes(Parcel out, String string) {
        byte[] bytes = string.getBytes();
        out.writeInt(bytes.length);
        out.writeByteArray(bytes);
    }

    public static String readStringAsBytes(Parcel in) {
        // The int read first sizes the array that readByteArray fills. It has to match the length
        // that writeByteArray recorded.
        int titleLength = in.readInt();
        byte[] titlebytes = new byte[titleLength];
        in.readByteArray(titlebytes);
        return new String(titlebytes);
    }


}
