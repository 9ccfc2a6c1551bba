/*
 * Fetches the user's Facebook news stream and turns each post into a FacebookInfo item for the
 * DataService base class. updateItems restores a saved session. Without a valid session it adds
 * one placeholder item asking the user to log in; otherwise it sends an asynchronous stream.get
 * request and blocks on a latch until the listener finishes, fails or 60 seconds pass. The
 * listener first maps profile ids to names and pictures, then builds a FacebookPost per post from
 * its likes, comments, media and link, and stores its HTML with the item. A recorded failure,
 * timeout or interruption leaves updateItems as a RuntimeException, and static helpers supply
 * intents for opening Facebook.
 */
package com.larvalabs.slidescreen.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.FacebookInfo;
import com.larvalabs.slidescreen.util.FacebookPost;
import com.larvalabs.slidescreen.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for pulling the latest updates from Facebook.
 */
public class FacebookService extends DataService<FacebookInfo> {

    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String kApiKey = "YOUR_FACEBOOK_API_KEY";
    public static final String kApiSecret = "YOUR_FACEBOOK_API_SECRET";
    public static final String[] PERMISSIONS = {"publish_stream", "read_stream", "offline_access"};

    public static SimpleDateFormat tweetDateFormat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.US);

    /**
     * Key and display name of this service's preferences group, returned by the two overrides
     * below; the name also forms the login placeholder's id.
     */
    public static final String GROUP_KEY = "facebook_group";
    public static final String GROUP_NAME = "Facebook";

    /**
     * Passes the database, context and update frequency to DataService together with this class's
     * fixed settings and FacebookInfo as the item type.
     */
    public FacebookService(Database db, Context context, UpdateFrequency updateFrequencyMillis) {
        super(db, true, FacebookInfo.class, context, updateFrequencyMillis, false, 500);
    }

    @Override
    public void updateItems() {
        Util.debug("SlideScreen.Service", "******* Facebook Update");
        // A fresh client is built on every update, so its session comes only from what
        // SessionStore restores into it.
        Facebook mFacebook = new Facebook();
        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        SessionStore.restore(mFacebook, getContext());
        if (!mFacebook.isSessionValid()) {
            Util.debug("SlideScreen.Service", "Facebook couldn't resume session");
            // No valid session yet. We can't pull anything from Facebook.
            Date now = new Date();
            // With GROUP_NAME this gives the id "*SETTINGSNEEDED*_Facebook" for the login prompt
            // item.
            String id = "*SETTINGSNEEDED*_" + getPreferencesGroupName();
            long time = now.getTime();
            String fromUsername = "** Please Log In **";
            String message = "Press here to log into Facebook";
            // The prompt has no picture, permalink or HTML body, so those fields are null.
            addItem(new FacebookInfo(id, time, null, fromUsername, now, message, null, null, null));
        } else {
            Util.debug("SlideScreen.Service", "Facebook service found session, can perform update.");
            PreferenceManager.getDefaultSharedPreferences(getContext());
            final CountDownLatch doneSignal = new CountDownLatch(1);
            // A failed request or an unreadable answer fails the update, so the stored items stay.
            final Exception[] failure = new Exception[1];
            // The "method" key names the API call; its answer is parsed below as an object holding
            // a "profiles" array and a "posts" array.
            Bundle bundle = new Bundle();
            bundle.putString("method", "stream.get");
            mAsyncRunner.request(bundle, new AsyncFacebookRunner.RequestListener() {
                public void onComplete(final String response) {
                    try {
                        // process the response here
                        Util.debug("Got Facebook response: " + response);
                        // If the response is not valid JSON, this throws before the inner try, so
                        // the outer catch routes it through onFacebookError to record the failure
                        // and release the latch.
                        JSONObject json = new JSONObject(response);
                        try {
                            // Profiles are read before posts because posts and comments only carry
                            // numeric ids, which are looked up in these two maps.
                            JSONArray profiles = json.getJSONArray("profiles");
                            HashMap<String, String> idToNames = new HashMap<String, String>();
                            HashMap<String, String> idToPictures = new HashMap<String, String>();
                            // Limits the debug dump of post and comment keys to the first post; it
                            // is set at the end of each loop pass.
                            boolean showedKeys = false;
                            for (int i = 0, profilesLength = profiles.length(); i < profilesLength; i++) {
                                JSONObject profile = profiles.getJSONObject(i);
                                idToNames.put(profile.getString("id"), profile.getString("name"));
                                if (profile.has("pic_square")) {
                                    idToPictures.put(profile.getString("id"), profile.getString("pic_square"));
                                }
                            }
                            JSONArray posts = json.getJSONArray("posts");
                            for (int i = 0, postsLength = posts.length(); i < postsLength; i++) {
                                JSONObject post = posts.getJSONObject(i);
                                // An actor missing from the profiles array yields a null name and
                                // picture here.
                                String fromUsername = idToNames.get(post.getString("actor_id"));
                                String fromPicture = idToPictures.get(post.getString("actor_id"));
                                // created_time is in seconds and Date wants milliseconds, so
                                // 1300000000 becomes 1300000000000.
                                long time = post.getLong("created_time") * 1000;
                                String message = post.getString("message");
                                String permalink = post.getString("permalink");
                                Log.d("SlideScreen.Service", "Post by " + fromUsername + ": " + message + ", " + permalink);
                                FacebookPost fbPost = new FacebookPost(fromUsername, message, permalink);
                                if (!showedKeys) {
                                    Iterator keys = post.keys();
                                    while (keys.hasNext()) {
                                        Log.d("SlideScreen.Service", "-Key: '" + keys.next() + "'");
                                    }
                                }
                                if (post.has("likes")) {
                                    JSONObject likes = post.optJSONObject("likes");
                                    // optInt falls back to 0 when the likes object has no count.
                                    int count = likes.optInt("count");
                                    fbPost.setLikes(count);
                                }
                                if (post.has("comments")) {
                                    JSONObject comments = post.optJSONObject("comments");
                                    if (!showedKeys) {
                                        Iterator keys = comments.keys();
                                        while (keys.hasNext()) {
                                            Log.d("SlideScreen.Service", "-CKey: '" + keys.next() + "'");
                                        }
                                    }
                                    // getInt throws when count is absent, which aborts the whole
                                    // response through the JSONException handler below.
                                    int count = comments.getInt("count");
                                    fbPost.setCommentsCount(count);
                                    JSONArray commentList = comments.optJSONArray("comment_list");
                                    if (commentList != null && commentList.length() > 0) {
                                        for (int j = 0; j < commentList.length(); j++) {
                                            JSONObject comment = commentList.getJSONObject(j);
                                            // fromid is read as a number and turned into a string
                                            // so it matches the string keys stored from profile
                                            // ids.
                                            String commentFromName = idToNames.get("" + comment.getLong("fromid"));
                                            String commentText = comment.getString("text");
                                            String commentProfilePic = idToPictures.get("" + comment.getLong("fromid"));
                                            Log.d("SlideScreen.Service", "Comment by " + commentFromName + ": " + commentText + " with pic: " + commentProfilePic);
                                            fbPost.addComment(commentFromName, commentText, commentProfilePic);
                                        }
                                    } else {
                                        Log.d("SlideScreen.Service", "-- Null or empty comments.");
                                    }
                                } else {
                                    Log.d("SlideScreen.Service", "-- No comments.");
                                }
                                // optJSONObject gives null when a post has no attachment, and the
                                // attachment block is then skipped.
                                JSONObject attachment = post.optJSONObject("attachment");
                                String attachmentName = null;
                                String attachmentHref = null;
                                String attachmentDesc = null;
                                ArrayList<String> attachmentURLs = new ArrayList<String>();
                                if (attachment != null) {
                                    try {
                                        if (attachment.has("href")) {
                                            attachmentHref = attachment.getString("href");
                                        }
                                        if (attachment.has("name")) {
                                            attachmentName = attachment.getString("name");
                                            // A description is preferred over a caption as the
                                            // attachment's text.
                                            if (attachment.has("description")) {
                                                attachmentDesc = attachment.getString("description");
                                            } else if (attachment.has("caption")) {
                                                attachmentDesc = attachment.getString("caption");
                                            }
                                            // An empty message becomes "Name: Description", so
                                            // "Article" with "Text" gives "Article: Text"; a
                                            // message "Look" becomes "Look (Article)".
                                            if (message == null || message.trim().length() == 0) {
                                                message = attachmentName + ": " + attachmentDesc;
                                            } else {
                                                message = message + " (" + attachmentName + ")";
                                            }
                                        }
                                        // Records whether any media item was an image or photo,
                                        // which decides below whether the attachment is added as a
                                        // link.
                                        boolean wasPhoto = false;
                                        if (attachment.has("media")) {
                                            JSONArray media = attachment.optJSONArray("media");
                                            if (media != null && media.length() > 0) {
                                                StringBuilder mediaBuilder = new StringBuilder();
                                                // Each item appends "[Type]", then an optional alt
                                                // text, then ", ", so every entry ends with a
                                                // separator.
                                                for (int j = 0, mediaLength = media.length(); j < mediaLength; j++) {
                                                    JSONObject mediaItem = media.getJSONObject(j);
                                                    String type = Util.toProperCase(mediaItem.getString("type"));
                                                    mediaBuilder.append("[").append(type).append("]");
                                                    String url = mediaItem.optString("href");
                                                    String src = mediaItem.optString("src");
                                                    // Only non-empty src values are kept; the first one
                                                    // can later stand in for a missing permalink.
                                                    if (!TextUtils.isEmpty(src)) {
                                                        Log.d("SlideScreen.Service", "Media URL: " + src + " type: " + type);
                                                        attachmentURLs.add(src);
                                                    }
                                                    String altText = null;
                                                    if (mediaItem.has("alt")) {
                                                        altText = mediaItem.getString("alt");
                                                    }
                                                    if (altText != null && altText.trim().length() > 0) {
                                                        mediaBuilder.append(" ").append(altText).append(", ");
                                                    } else {
                                                        mediaBuilder.append(", ");
                                                    }
                                                    // Type names are compared ignoring case, so "image"
                                                    // and "photo" match whatever casing toProperCase
                                                    // returns.
                                                    if (type.equalsIgnoreCase("image") || type.equalsIgnoreCase("photo")) {
                                                        Log.d("SlideScreen.Service", "Adding photo: " + src + " alt: " + altText);
                                                        fbPost.addPhoto(src, altText, url);
                                                        wasPhoto = true;
                                                    }
                                                }
                                                String mediaItemsDesc = mediaBuilder.toString();
                                                // For two items "[A] beach, [B], " becomes "[A]
                                                // beach, [B]"; the media.length() > 0 check
                                                // guarantees at least two characters to remove.
                                                mediaItemsDesc = mediaItemsDesc.substring(0, mediaItemsDesc.length() - 2); // drop the trailing ", "
                                                if (message == null || message.trim().length() == 0) {
                                                    message = mediaItemsDesc;
                                                } else {
                                                    message = message + " " + mediaItemsDesc;
                                                }
                                            }
                                        }
                                        // A link is only added when no photo was found and the
                                        // attachment has an href; name and description may still
                                        // be null.
                                        if (!wasPhoto && attachmentHref != null) {
                                            fbPost.addLink(attachmentHref, attachmentName, attachmentDesc);
                                        }
                                    } catch (Exception e) {
                                        Log.e("SlideScreen", e.getMessage(), e);
                                    }
                                }
                                // post_id becomes the item id; getString throws if it is missing,
                                // failing the whole response.
                                String id = post.getString("post_id");
                                String permalinkToUse = permalink;
                                // When the permalink is empty, the first media src is used
                                // instead, if there is one; otherwise the empty value is kept.
                                if (TextUtils.isEmpty(permalink)) {
                                    if (attachmentURLs.size() > 0) {
                                        Util.debug("SlideScreen.Service", "Facebook service had no permalink, using first attachment URL.");
                                        // If no permalink, try using the attached URL if there is one
                                        permalinkToUse = attachmentURLs.get(0);
                                        fbPost.setPermalink(permalinkToUse);
                                    }
                                }
                                // The same millisecond time is passed both as a long and as a
                                // Date, and the post's HTML rendering goes in last.
                                addItem(new FacebookInfo(id, time, null, fromUsername, new Date(time), message, fromPicture, permalinkToUse, fbPost.toHtml()));
                                showedKeys = true; // after the first time
                            }
                        } catch (JSONException j) {
                            Util.debug("JSON Exception: " + j);
                            Log.e("SlideScreen.Service", j.getMessage(), j);
                            // Storing the exception lets the waiting thread see the failure; the
                            // finally block then counts the latch down whether parsing succeeded
                            // or not.
                            failure[0] = j;
                        } finally {
                            doneSignal.countDown();
                        }
                    } catch (JSONException e) {
                        Log.e("SlideScreen", e.getMessage(), e);
                        onFacebookError(new FacebookError(e.getMessage()));
                    }
                }

                // Every listener path ends in exactly one countDown, so the latch of one always
                // opens once the runner reports back.
                public void onIOException(IOException e) {
                    failure[0] = e;
                    doneSignal.countDown();
                }

                public void onFileNotFoundException(FileNotFoundException e) {
                    // File-not-found and malformed-URL errors are treated the same as any other
                    // I/O failure.
                    onIOException(e);
                }

                public void onMalformedURLException(MalformedURLException e) {
                    onIOException(e);
                }

                public void onFacebookError(FacebookError e) {
                    failure[0] = e;
                    doneSignal.countDown();
                }
            });

            try {
                // Wait for up to a minute for new Facebook content to be loaded.
                Util.debug("SlideScreen.Service", "Facebook service waiting for results to be done processing.");
                // await returns false when the 60 seconds run out before any listener call counts
                // down.
                if (!doneSignal.await(60, TimeUnit.SECONDS)) {
                    throw new RuntimeException("Timeout loading data from Facebook, not updating group.");
                }
                // failure[0] is only read after the latch opens, so any value the listener wrote
                // is in place by then.
                if (failure[0] != null) {
                    throw new RuntimeException("Facebook update failed, not updating group.", failure[0]);
                }
            } catch (InterruptedException e) {
                Log.e("SlideScreen", e.getMessage(), e);
                // Resets the interrupt flag that InterruptedException cleared, so code further up
                // the stack can still see it.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted loading data from Facebook, not updating group.", e);
            }
        }
    }

    @Override
    public String getPreferencesGroupName() {
        return GROUP_NAME;
    }

    @Override
    public String getPreferencesGroupKey() {
        return GROUP_KEY;
    }

    /**
     * Index 0 targets the login activity of the Facebook app by explicit component; index 1 opens
     * the mobile site in a browser.
     */
    public static Intent[] getIntents() {
        Intent[] intents = new Intent[2];
        intents[0] = new Intent(Intent.ACTION_MAIN);
        intents[0].setComponent(new ComponentName("com.facebook.katana", "com.facebook.katana.LoginActivity"));
        intents[1] = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.facebook.com"));
        return intents;
    }

    /**
     * Explicitly targets the stream activity of the Facebook app.
     */
    public static Intent getLongPressIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.facebook.katana", "com.facebook.katana.StreamActivity"));
        return intent;
    }
}
