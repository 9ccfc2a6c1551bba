/*
 * Callback contract from GroupUpdateService to the home screen activity. Reload calls name a group
 * by its data type's class name, the same key Database stores rows under, and the loading
 * indicator is switched per group.
 */
package com.larvalabs.slidescreen;

/**
 * What GroupUpdateService tells the attached home screen activity. Calls may come from the
 * service's update threads, so implementations move UI work to the UI thread themselves.
 */
public interface GroupUpdateServiceListener {

    /**
     * The stored items of one group (named by its data type's class name) have changed.
     */
    public void reloadGroupFromDatabase(String groupClass);

    public void reloadAllGroupsFromDatabase();

    public void setGroupLoadingIndicator(String groupClass, boolean loading);

    public void initializeAds(MedialetsAds medialetsAds);

    public void dispatchAnalytics();
}
