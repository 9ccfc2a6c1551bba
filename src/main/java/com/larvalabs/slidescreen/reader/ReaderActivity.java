/*
 * Shows stored items of one InfoData subclass as a swipeable strip of header cards, with the
 * selected item's body underneath: plain text for Twitter items, HTML in a WebView for the others.
 * onCreate takes the starting item from the intent or saved state and builds a
 * ReaderActivityAdapter over the database, which HeaderAdapter wraps for the Gallery. Picking a
 * card records lastSelectedData, and reloadDataIfNecessary swaps it into data and calls loadInfo
 * once a touch ends, a fling settles or a volume key moves the selection. Across rotation,
 * ConfigState carries the selected index and image cache, while the saved-instance bundle carries
 * the row IDs and current item.
 */
package com.larvalabs.slidescreen.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.drawable.AnimatedDrawableView;
import com.larvalabs.slidescreen.drawable.IndeterminateProgress;
import com.larvalabs.slidescreen.info.FacebookInfo;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.GoogleReaderService;
import com.larvalabs.slidescreen.ui.ReaderActivityAdapter;
import com.larvalabs.slidescreen.ui.ResizingTextView;
import com.larvalabs.slidescreen.util.HashCache;
import com.larvalabs.slidescreen.util.Util;

import java.io.IOException;
import java.util.ArrayList;

/**
 * data is the single current item, and readerMode, header sizes, menus and sharing are all derived
 * from its runtime class, so every item the adapter returns is expected to share that class.
 */
public class ReaderActivity extends Activity {

    private static final int ID_IMAGEVIEW = 1000;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String SISKEY_CURRENTOBJ = "currentDataObj";

    /**
     * Starting callers must put an InfoData extra under this key; onCreate reads it with no null
     * check whenever there is no saved state.
     */
    public static final String CONTENT_DATA_OBJ = "dataObj";

    private static final String SISKEY_ROWIDS = "rowIdList";

    private HeaderAdapter headerAdapter;
    private ReaderActivityAdapter dataAdapter;

    /**
     * The item whose body is on screen. Only onCreate and reloadDataIfNecessary assign it, and its
     * id drives the retained gallery index.
     */
    private InfoData data;

    private ScrollView scrollview;

    private Button nextButton;

    private Button backButton;

    private TextView textview;
    public WebView webview;
    /**
     * Starts true and is set true again when a FAKE_URL page starts; loadOriginalContent prepends
     * the colour stylesheet only while it and recolorContent are both true.
     */
    private boolean showingLoadedContent = true;

    public enum ReaderMode { TWITTER, FACEBOOK, NEWS };
    /**
     * Chosen once in onCreate from the item's exact class and never changed afterwards.
     */
    private ReaderMode readerMode;
    public boolean recolorContent;
    /**
     * Pixel height of every gallery card, also used by HeaderLayout to split title and subtitle
     * space.
     */
    private int headerHeight;

    /**
     * Downloaded header images keyed by URL, shared by every card and carried over to the next
     * instance on a configuration change.
     */
    private HashCache<String, Bitmap> profileCache;

    public boolean useSingleColumn;
    /**
     * Latest card the gallery reported as selected; it only becomes the displayed item when
     * reloadDataIfNecessary runs.
     */
    private InfoData lastSelectedData;
    /**
     * Set just before a fling or volume-key move so the resulting selection callback loads content
     * at once and then clears the flag.
     */
    private boolean reloadHeaderImmediatelyOnSelection;
    private Gallery titleGallery;

    /**
     * Base URL for injected HTML, which lets the WebViewClient tell the reader's own load apart
     * from clicked links.
     */
    public static final String FAKE_URL = "fake://url";
    /**
     * Both limits are 40 scaled pixels, so a scaleFactor of 1.5 gives a 60 by 60 box for
     * downloaded profile images.
     */
    private int maxProfileImageHeight;
    private int maxProfileImageWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the style if it doesn't exist yet
        if (Style.getStyle() == null) {
            // Style must exist before the first scale() or scaleFactor call below.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Style.createStyle(this, dm);
        }

        // Non-null only when a previous instance returned a ConfigState from
        // onRetainNonConfigurationInstance, which lets the cache skip downloading images again.
        final ConfigState lastConfigState = (ConfigState) getLastNonConfigurationInstance();
        if (lastConfigState != null && lastConfigState.imageCache != null) {
            profileCache = lastConfigState.imageCache;
        } else {
            profileCache = new HashCache<String, Bitmap>();
        }

        // Preferences are read once per creation, so a changed setting takes effect the next time
        // the activity is built.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        recolorContent = preferences.getBoolean(GoogleReaderService.SETTING_READER_RECOLOR_CONTENT, true);
        useSingleColumn = preferences.getBoolean(GoogleReaderService.SETTING_READER_SINGLE_COLUMN, false);

        maxProfileImageHeight = (int) (40 * Style.getStyle().scaleFactor);
        maxProfileImageWidth = maxProfileImageHeight;

        // Restore path: the adapter is rebuilt from the saved row IDs rather than a fresh query,
        // and the current item comes from the bundle.
        if (savedInstanceState != null && savedInstanceState.containsKey(SISKEY_ROWIDS)) {
            Util.debug("SlideScreen", "*** Loading data from saved list of row IDs");
            data = (InfoData) savedInstanceState.get(SISKEY_CURRENTOBJ);
            ArrayList<Long> rowIds = (ArrayList<Long>) savedInstanceState.get(SISKEY_ROWIDS);
            dataAdapter = new ReaderActivityAdapter(this, Database.getDatabase(this), data.getClass(), rowIds);
        } else {
            Util.debug("SlideScreen", "*** Loading data from scratch.");
            // Fresh path: getExtras() must be non-null and hold an InfoData, or this line throws.
            data = (InfoData) getIntent().getExtras().get(CONTENT_DATA_OBJ);
            dataAdapter = new ReaderActivityAdapter(this, Database.getDatabase(this), data.getClass());
            Util.debug("SlideScreen", "Reader activity loading index " + dataAdapter.getIndexForItemId(data.id));
        }

        // equals() on the class means a subclass of TwitterInfo or FacebookInfo would fall through
        // to NEWS mode.
        if (data.getClass().equals(TwitterInfo.class)) {
            readerMode = ReaderMode.TWITTER;
            headerHeight = Style.getStyle().scale(60);
        } else if (data.getClass().equals(FacebookInfo.class)) {
            readerMode = ReaderMode.FACEBOOK;
            headerHeight = Style.getStyle().scale(60);
        } else {
            readerMode = ReaderMode.NEWS;
            headerHeight = Style.getStyle().scale(100);
        }

        // Window features must be requested before any content is set, which happens later in
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        PreferencesActivity.requestStatusBarChange(getWindow(), this, false);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // The fling is replayed with a fixed horizontal velocity of plus or minus 10 and no
        // vertical velocity, so a fast swipe moves the strip no further than a slow one.
        titleGallery = new Gallery(this) {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                reloadHeaderImmediatelyOnSelection = true;
                return super.onFling(e1, e2, Math.signum(velocityX) * 10, 0);
            }
        };
        headerAdapter = new HeaderAdapter(this, dataAdapter);
        titleGallery.setAdapter(headerAdapter);

        titleGallery.setSpacing(1);
        titleGallery.setBackgroundColor(Color.BLACK);
        titleGallery.setUnselectedAlpha(0.5f);
        // With callbacks off during flings, onItemSelected fires once for the card where the fling
        // settles instead of for every card passed.
        titleGallery.setCallbackDuringFling(false);

        // A plain drag only records the selection here; the content reload waits for ACTION_UP in
        // the touch listener, so cards crossed mid-drag are never loaded.
        titleGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                lastSelectedData = (InfoData) dataAdapter.getItem(position);
                if (reloadHeaderImmediatelyOnSelection) {
                    reloadDataIfNecessary();
                    reloadHeaderImmediatelyOnSelection = false;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Returning false leaves the event to the Gallery, so scrolling still works while the
        // finger lift triggers a reload check.
        titleGallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        reloadDataIfNecessary();
                        break;
                }
                return false;
            }
        });
        titleGallery.setHorizontalFadingEdgeEnabled(false);

        // After rotation the retained index wins; otherwise the adapter maps the starting item's
        // id to its position.
        if (lastConfigState != null) {
            Util.debug("SlideScreen", "Setting selected index from last config: " + lastConfigState.selectedIndex);
            titleGallery.setSelection(lastConfigState.selectedIndex);
        } else {
            titleGallery.setSelection(dataAdapter.getIndexForItemId(data.id));
        }

        layout.addView(titleGallery, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Divider line below the header gallery
        View line = new View(this);
        // Height is 1 times scaleFactor rounded up, so it never drops to zero for a positive
        // scale; 1.5 gives 2 pixels.
        line.setBackgroundColor(Color.parseColor("#4f4f4d"));
        layout.addView(line, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, (int) Math.ceil(1 * Style.getStyle().scaleFactor)));

        // Twitter items are plain text; weight 1 makes the view take all height left below the
        // header.
        if (readerMode == ReaderMode.TWITTER) {
            textview = new TextView(this);
            int textViewPadding = (int) (10 * Style.getStyle().scaleFactor);
            textview.setPadding(textViewPadding,textViewPadding,textViewPadding,textViewPadding);
            textview.setBackgroundColor(Color.BLACK);
            // Turns URLs, e-mail and map addresses in the tweet into tappable links.
            textview.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
            textview.setTextColor(Color.WHITE);
            textview.setTypeface(Style.getStyle().font.getTypeface());
            if (Style.getStyle().isHighDPI()) {
                textview.setTextSize(30);
            } else {
                textview.setTextSize(30);
            }
            textview.setGravity(Gravity.RIGHT);
            // The body text ends up light grey while links stay white.
            textview.setTextColor(Color.argb(255, 170, 170, 170));
            textview.setLinkTextColor(Color.WHITE);

            layout.addView(textview, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            // Facebook and news items render HTML, so they need a WebView with JavaScript and
            // plugins on.
            webview = new WebView(this);
            webview.setVerticalFadingEdgeEnabled(true);

            webview.getSettings().setBuiltInZoomControls(true);

            webview.getSettings().setPluginsEnabled(true);
            // A black background only makes sense with the dark stylesheet that
            // loadOriginalContent prepends under the same setting.
            if (recolorContent) {
                webview.setBackgroundColor(Color.BLACK);
            }
            webview.getSettings().setJavaScriptEnabled(true);

            // Must follow the zoom setup above, because single-column mode turns the built-in zoom
            // controls back off.
            if (useSingleColumn) {
                webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                webview.getSettings().setBuiltInZoomControls(false);
            }

            webview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Util.debug("Loading URL: " + url);
                    showProgress();
                    if (url.equals(FAKE_URL)) {
                        Util.debug("Page started for initial content, setting column renderer");
                        showingLoadedContent = true;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Clears the spinner that onPageStarted set on the same card.
                    stopProgress();
                }

                @Override
                public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                    // Returning true keeps the WebView from acting on Back, so the key reaches the
                    // activity and leaves the reader instead of stepping through web history.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return super.shouldOverrideKeyEvent(view, event);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Util.debug("SlideScreen", "Trying to load " + url);
                    boolean preventLoad = false;
                    // first, check if this is a first request or a link
                    if (!url.equals(ReaderActivity.FAKE_URL) && !url.toLowerCase().startsWith("file")) {
                        // a link is clicked.
                        // Prevent the web view from loading this link
                        preventLoad = true;
                        // Open the requested URL in an external activity instead
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        startActivity(browserIntent);
                    }

                    return preventLoad;
                }
            });

            Util.debug("Current layout algo: " + webview.getSettings().getLayoutAlgorithm());
            Util.debug("Current serif font: " + webview.getSettings().getSerifFontFamily());
            Util.debug("Current scale: " + webview.getScale());

            layout.addView(webview, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }


        // Views exist by now, so the first item can be loaded before the layout is attached.
        loadInfo(data, null);

        setContentView(layout);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Util.debug("SlideScreen", "*** Saving reader activity instance state");
        // Row IDs are stored as a Serializable list and the item as a Parcelable; onCreate reads
        // both back with plain casts.
        outState.putSerializable(SISKEY_ROWIDS, dataAdapter.getAllRowIDs());
        outState.putParcelable(SISKEY_CURRENTOBJ, data);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On a configuration change the cache lives on in the next instance.
        if (!isChangingConfigurations()) {
            profileCache.destroy();
        }
    }

    /**
     * Compares references, not ids, so any object other than the current one triggers a full
     * loadInfo.
     */
    private void reloadDataIfNecessary() {
        if (data != lastSelectedData) {
            data = lastSelectedData;
            loadInfo(data, null);
        }
    }

    /**
     * Builds a new card every call and, for Twitter and Facebook, starts its image fetch; news
     * cards have no image view, so setProfileImage does nothing for them.
     */
    private LinearLayout makeHeaderLayout(InfoData data) {
        HeaderLayout headerLayout = new HeaderLayout(this);
        headerLayout.getTitle().setText(data.getMiniReaderTitle());
        headerLayout.getSubtitle().setText(data.getMiniReaderSubtitle());

        setProfileImage(null, data.getHeaderImageURL(), headerLayout.getProfilePicImageView());

        return headerLayout;
    }

    /**
     * Twitter text comes from the argument, but loadOriginalContent reads the field, so the field
     * must be set before calling; both callers pass the field itself.
     */
    private void loadInfo(InfoData data, ConfigState lastConfigState) {
        if (readerMode == ReaderMode.TWITTER) {
            textview.setText(data.getMiniReaderText());
        } else {
            // Opening a news item marks it read only when the automatic-mark preference is on.
            if (readerMode == ReaderMode.NEWS && GoogleReaderService.isMarkReadAutomaticallySet(this)) {
                markAsRead(data);
            }
            loadOriginalContent(useSingleColumn);
        }
    }

    /**
     * Null before the gallery has laid out a selected card, which showProgress and stopProgress
     * each handle.
     */
    private HeaderLayout getCurrentlySelectedHeader() {
        return (HeaderLayout) titleGallery.getSelectedView();
    }

    /**
     * A cache hit shows at once. On a miss the view is cleared (bitmap is null) and an AsyncTask
     * fetches the image scaled to the max size, then sets it on this captured view and caches it.
     * Two cards missing on one URL each download, and the later put replaces the earlier.
     */
    private void setProfileImage(ConfigState lastConfigState, final String headerImageUrl, final ImageView profilePicImageView) {
        if (profilePicImageView != null) {
            if (headerImageUrl != null) {
                Util.debug("Adding image " + headerImageUrl);
                Bitmap bitmap = profileCache.get(headerImageUrl);
                profilePicImageView.setImageBitmap(bitmap);
                if (bitmap == null) {
                    AsyncTask<Object,Object,Bitmap> imgLoader = new AsyncTask<Object, Object, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Object... params) {
                            Bitmap imageBitmap;
                            try {
                                // Runs on a worker thread; any failure becomes null so
                                // onPostExecute only logs it.
                                imageBitmap = Util.getImageBitmap(headerImageUrl, maxProfileImageWidth, maxProfileImageHeight);
                            } catch (Exception e) {
                                Log.w("ReaderActivity.doInBackground", "Error getting twitter image.", e);
                                // eat it
                                imageBitmap = null;
                            }
                            return imageBitmap;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            if (bitmap == null) {
                                Util.debug("No twitter image returned from task.");
                            } else {
                                Util.debug("Image loaded in AsyncTask");
                                profilePicImageView.setImageBitmap(bitmap);
                                profileCache.put(headerImageUrl, bitmap);
                            }
                        }
                    };
                    imgLoader.execute();
                }
            } else {
                profilePicImageView.setImageBitmap(null);
            }
        }
    }

    /**
     * One gallery card: a weighted text group on the left, and on the right either a profile image
     * (Twitter, Facebook) or a spinner slot (news).
     */
    public class HeaderLayout extends LinearLayout {

        private TextView title;
        private TextView subtitle;
        private ImageView profilePicImageView;
        private AnimatedDrawableView progressView;

        public HeaderLayout(Context context) {
            super(context);
            // ViewGroups skip drawing by default; this clears that flag so the card draws itself.
            setWillNotDraw(false);
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setGravity(Gravity.CENTER_VERTICAL);

            RelativeLayout textGroup = new RelativeLayout(context);
            textGroup.setGravity(Gravity.LEFT);

            title = new ResizingTextView(context, 30);
            title.setTypeface(Style.getStyle().boldfont.getTypeface());

            int paddingSize = (int) (10 * Style.getStyle().scaleFactor);
            title.setPadding(paddingSize, paddingSize, paddingSize, paddingSize / 2);
            title.setTextColor(Color.WHITE);
            title.setGravity(Gravity.CENTER_VERTICAL);
            // Twitter and Facebook titles get the full header height; news titles get three
            // quarters and the subtitle the rest, e.g. headerHeight 150 gives 112 and 37 by
            // integer division.
            int size;
            if (readerMode == ReaderMode.TWITTER || readerMode == ReaderMode.FACEBOOK) {
                size = headerHeight;
            } else {
                size = headerHeight * 3 / 4;
            }
            RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size);
            textGroup.addView(title, titleLayoutParams);

            subtitle = new TextView(context);
            subtitle.setTypeface(Style.getStyle().font.getTypeface());
            subtitle.setTextSize(10);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            subtitle.setPadding(paddingSize, paddingSize / 2, paddingSize, paddingSize / 2);
            subtitle.setTextColor(Color.WHITE);
            // The subtitle is only attached in news mode; elsewhere it is built and given text but
            // never shown.
            if (readerMode == ReaderMode.NEWS) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, headerHeight / 4);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                textGroup.addView(subtitle, layoutParams);
            }
            addView(textGroup, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));


            if (readerMode == ReaderMode.TWITTER || readerMode == ReaderMode.FACEBOOK) {
                profilePicImageView = new ImageView(context);
                // Minimum size is the image limit plus padding on both sides, e.g. 60 + 2 * 15 =
                // 90 at scaleFactor 1.5.
                profilePicImageView.setMinimumHeight(maxProfileImageHeight + paddingSize * 2);
                profilePicImageView.setMinimumWidth(maxProfileImageWidth + paddingSize * 2);
                profilePicImageView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
                addView(profilePicImageView, new LinearLayout.LayoutParams(
                             ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f));
            } else {
                // Add the progress view after the text stuff
                progressView = new AnimatedDrawableView(context);
                progressView.setBackgroundColor(0);
                IndeterminateProgress progress = getDefaultProgressAnimation(progressView);
                progressView.setMinimumHeight(progress.getIntrinsicHeight());
                progressView.setMinimumWidth(progress.getIntrinsicWidth());
                progressView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM;
                addView(progressView, lp);
            }

            // The cast requires R.drawable.background to be a bitmap; it is tiled in both
            // directions behind the card.
            BitmapDrawable bgDrawable = ((BitmapDrawable) getResources().getDrawable(R.drawable.background));
            bgDrawable.setGravity(Gravity.CENTER);
            bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            bgDrawable.setBounds(0, 0, getWidth(), getHeight());
            setBackgroundDrawable(bgDrawable);
        }

        public TextView getTitle () {
            return title;
        }

        public ImageView getProfilePicImageView() {
            return profilePicImageView;
        }

        public AnimatedDrawableView getProgressView() {
            return progressView;
        }

        public TextView getSubtitle () {
            return subtitle;
        }
    }

    /**
     * Passed from onRetainNonConfigurationInstance to the next instance's onCreate through
     * getLastNonConfigurationInstance.
     */
    private class ConfigState {

        public int selectedIndex;
        public HashCache<String, Bitmap> imageCache;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        ConfigState state = new ConfigState();
        // The index comes from the displayed item, not the gallery's selection, so a card picked
        // but not yet loaded is not what gets restored.
        state.selectedIndex = dataAdapter.getIndexForItemId(data.id);
        state.imageCache = profileCache;
        return state;
    }

    /**
     * Runs on every pause, including when the browser or a share chooser opens over the reader.
     */
    @Override
    protected void onPause() {
        // Ask the service to reload the top items.
        Intent reloadIntent = new Intent("com.larvalabs.slidescreen.RELOAD_TOP_ITEMS");
        sendBroadcast(reloadIntent);
        Util.debug("SlideScreen", "Broadcasted data reload intent");
        super.onPause();
    }

    /**
     * Maps gallery positions straight onto the data adapter; getItem returns the position itself,
     * so the selection listener reads items from dataAdapter instead.
     */
    public class HeaderAdapter extends BaseAdapter {
        int mGalleryItemBackground;
        private Context mContext;
        private ReaderActivityAdapter dataAdapter;

        public HeaderAdapter(Context c, ReaderActivityAdapter dataAdapter) {
            mContext = c;
            this.dataAdapter = dataAdapter;
        }

        public int getCount() {
            return dataAdapter.getCount();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is ignored, so every call builds a new card and may start a new image fetch
         * when the cache misses.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            InfoData data = (InfoData) dataAdapter.getItem(position);
            LinearLayout header = makeHeaderLayout(data);
            // Each card gets a fixed height of headerHeight inside the Gallery.
            header.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, headerHeight));
            return header;
        }
    }

    private void showProgress() {
        // The try covers the case where no card is selected yet and getCurrentlySelectedHeader
        // returns null; the failure is only logged.
        try {
            HeaderLayout selectedHeader = getCurrentlySelectedHeader();
            AnimatedDrawableView progView = selectedHeader.getProgressView();

            if (progView != null) {
                progView.setBackgroundDrawable(getDefaultProgressAnimation(progView));
            }
        } catch (Exception e) {
            Log.e("SlideScreen", "For some reason there was no progress view yet: " + e.getMessage(), e);
        }
    }

    private void stopProgress() {
        HeaderLayout selectedHeader = getCurrentlySelectedHeader();
        // Twitter and Facebook cards have no progress view, hence the second null check.
        if (selectedHeader != null && selectedHeader.getProgressView() != null) {
            selectedHeader.getProgressView().setBackgroundDrawable(null);
        }
    }

    private IndeterminateProgress getDefaultProgressAnimation(AnimatedDrawableView progressView) {
        // A new animation is built for each call, tied to the view that will display it.
        return new IndeterminateProgress(0, 0, (int) (10 * Style.getStyle().scaleFactor), progressView);
    }

    /**
     * Prepends the raw readercolors resource to the item's HTML when recolouring is on; if reading
     * it fails the error is logged and the HTML loads without it. The layout algorithm is applied
     * again on every load.
     */
    private void loadOriginalContent(boolean useSingleColumn) {
        if (useSingleColumn) {
            webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
        StringBuilder htmlToLoad = new StringBuilder(data.getMiniReaderText());
        if (showingLoadedContent && recolorContent) {
            try {
                htmlToLoad.insert(0, Util.readFully(getResources().openRawResource(R.raw.readercolors)));
            } catch (IOException e) {
                Log.e("SlideScreen", e.getMessage(), e);
            }
        }
        // The FAKE_URL base makes onPageStarted and shouldOverrideUrlLoading recognise this load
        // as the reader's own.
        webview.loadDataWithBaseURL(FAKE_URL,  htmlToLoad.toString(), "text/html", "UTF-8", "");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the volume-button preference on, volume up selects the previous card and volume
        // down the next. The key is consumed even at either end; with 5 items at position 4,
        // volume down moves nothing but the volume stays unchanged. The flag makes the resulting
        // selection load its content at once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            if (GoogleReaderService.isUseVolumeButtons(this)) {
                if (titleGallery.getSelectedItemPosition() > 0) {
                    Util.debug("SlideScreen", "Going to prev item");
                    reloadHeaderImmediatelyOnSelection = true;
                    titleGallery.setSelection(titleGallery.getSelectedItemPosition() - 1);
                }
                return true;
            }
        } else if (GoogleReaderService.isUseVolumeButtons(this) && event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (GoogleReaderService.isUseVolumeButtons(this)) {
                if (titleGallery.getSelectedItemPosition() < dataAdapter.getCount() - 1) {
                    Util.debug("SlideScreen", "Going to next item");
                    reloadHeaderImmediatelyOnSelection = true;
                    titleGallery.setSelection(titleGallery.getSelectedItemPosition() + 1);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the matching key-up events too whenever the preference is on, so neither half
        // of a press reaches the system volume handling.
        if (GoogleReaderService.isUseVolumeButtons(this) && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode()
                == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Menu item ids handled in onOptionsItemSelected.
     */
    private static final int MENU_SHARE = 1;
    private static final int MENU_MARK_READ = 2;
    private static final int MENU_RETWEET = 3;
    private static final int MENU_ATREPLY = 4;
    private static final int MENU_OPENINBROWSER = 5;
    private static final int MENU_MARK_UNREAD = 6;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt each time it opens, so the read or unread entry follows
        // the database state of the current item.
        menu.clear();
        menu.add(0, MENU_SHARE, 0, "Share").setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('s');
        if (readerMode == ReaderMode.TWITTER) {
            menu.add(0, MENU_RETWEET, 0, "Retweet").setIcon(android.R.drawable.ic_menu_revert).setAlphabeticShortcut('r');
            menu.add(0, MENU_ATREPLY, 0, "@Reply").setIcon(android.R.drawable.ic_menu_rotate).setAlphabeticShortcut('a');
        } else {
            menu.add(0, MENU_OPENINBROWSER, 0, "Open in Browser").setIcon(android.R.drawable.ic_menu_compass).setAlphabeticShortcut('b');
            if (isMarkedAsRead(data)) {
                menu.add(0, MENU_MARK_UNREAD, 0, "Mark as Unread").setIcon(android.R.drawable.ic_menu_agenda).setAlphabeticShortcut('r');
            } else {
                menu.add(0, MENU_MARK_READ, 0, "Mark as Read").setIcon(android.R.drawable.ic_menu_agenda).setAlphabeticShortcut('r');
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Each cast relies on readerMode matching the class of data; news items share their id
            // field as the text and their title as the subject.
            case MENU_SHARE:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                if (readerMode == ReaderMode.TWITTER) {
                    TwitterInfo tweetObj = (TwitterInfo) data;
                    sendIntent.putExtra(Intent.EXTRA_TEXT, tweetObj.text + " (" + tweetObj.id + ")");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Tweet from " + tweetObj.title);
                } else if (readerMode == ReaderMode.FACEBOOK) {
                    FacebookInfo fbObj = (FacebookInfo) data;
                    sendIntent.putExtra(Intent.EXTRA_TEXT, fbObj.text + " (" + fbObj.id + ")");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Facebook update from " + fbObj.actorName);
                } else {
                    GoogleReaderInfo grObj = (GoogleReaderInfo) data;
                    sendIntent.putExtra(Intent.EXTRA_TEXT, grObj.id);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, grObj.title);
                }
                startActivity(Intent.createChooser(sendIntent, "Share Via"));
                break;

            case MENU_MARK_READ:
                Util.debug("SlideScreen", "Marking item read.");
                markAsRead(data);
                Toast.makeText(this, "Item marked as read", 1000).show();
                break;
            case MENU_MARK_UNREAD:
                Util.debug("SlideScreen", "Marking item unread.");
                markAsUnRead(data);
                Toast.makeText(this, "Item marked as unread", 1000).show();
                break;
            case MENU_OPENINBROWSER:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(data.getMiniReaderFullURL()));
                startActivity(browserIntent);
                handled = false;
                break;

            case MENU_RETWEET:
                Intent retweetIntent = new Intent(Intent.ACTION_SEND);
                retweetIntent.setType("text/plain");
                TwitterInfo tweetObj = (TwitterInfo) data;
                // Text is "RT @" plus the item's title field, a space, and the tweet text, handed
                // to any app that accepts plain text.
                retweetIntent.putExtra(Intent.EXTRA_TEXT, "RT @" + tweetObj.title + " " + tweetObj.text);
                startActivity(Intent.createChooser(retweetIntent, "Retweet Via"));
                break;

            case MENU_ATREPLY:
                Intent replyIntent = new Intent(Intent.ACTION_SEND);
                replyIntent.setType("text/plain");
                TwitterInfo repliedTweet = (TwitterInfo) data;
                // Starts a reply draft as "@" plus the title field and a trailing space for the
                // user to continue.
                replyIntent.putExtra(Intent.EXTRA_TEXT, "@" + repliedTweet.title + " ");
                startActivity(Intent.createChooser(replyIntent, "Reply Via"));
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * The local database is always updated; the remote service is told only when the
     * mark-on-service preference is set.
     */
    private void markAsRead(InfoData data) {
        Database database = Database.getDatabase(this);
        database.markRead(data);
        if (GoogleReaderService.isMarkOnServicePreferenceSet(this)) {
            database.markReadOnService(data);
        }
    }

    /**
     * Unlike markAsRead, this updates both the database and the service with no preference check.
     */
    private void markAsUnRead(InfoData data) {
        Database database = Database.getDatabase(this);
        database.markUnread(data);
        database.markUnreadOnService(data);
    }

    /**
     * Read state comes from the database each call, which is what onPrepareOptionsMenu uses to
     * choose its label.
     */
    private boolean isMarkedAsRead(InfoData data) {
        Database database = Database.getDatabase(this);
        return database.isMarkedRead(data);
    }
}
