/*
 * Plain mutable holder that LauncherModel fills from a package query; the intent's component
 * identifies the entry when packages are added or removed.
 */
package com.larvalabs.slidescreen;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One launchable activity, as shown in the application grid and on the shortcut bar.
 */
public class ApplicationInfo {
    public CharSequence title;
    public Intent intent;
    public Drawable icon;
}
