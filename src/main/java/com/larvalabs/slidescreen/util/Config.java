package com.larvalabs.slidescreen.util;

import java.util.Date;

/**
 * Global configuration for SlideScreen, to turn off debugging, to show ads, etc.
 */
public class Config {

    public static final boolean DEBUG = true;
    public static final boolean VERBOSE = false;

    public static final boolean ADS_TESTING_MODE = false;
    public static final int AD_REFRESH_RATE = 5;

    public static final boolean TESTING_OVERRIDE_ICON_TOUCH = false;
    public static final boolean TESTING_STATIC = false;

    public static final boolean SHOW_ADS = false;

    /**
     * Left non-final so it can change at run time; getAnalyticsProfile reads it on every call.
     */
    public static boolean FREE_VERSION = true;
    
    public static final String FREE_PROFILE = "UA-0000000-1";
    public static final String PRO_PROFILE = "UA-0000000-2";
    
    /**
     * Milliseconds since the epoch, parsed once when the class loads.
     */
    public static final long EXPIRY_DATE = Date.parse("26 Feb 2050 23:59:00 EST");

    public static String getAnalyticsProfile() {
        return (FREE_VERSION ? FREE_PROFILE : PRO_PROFILE);
    }

    /**
     * The address of a web service: the real one, unless the system property "slidescreen.web"
     * names another base (such as a server on this machine) to ask instead.
     */
    public static String serviceUrl(String url) {
        String base = System.getProperty("slidescreen.web");
        return base == null ? url : url.replaceFirst("^https?://[^/]+", base);
    }

}
