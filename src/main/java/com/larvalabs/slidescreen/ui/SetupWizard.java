/*
 * Steps through a fixed list of title and asset-file pairs, showing each title in a TextView and
 * loading its file into a WebView. init must run after the child views exist, because it looks
 * them up by id and wires the buttons to prev and next. showPage then refreshes all four views
 * from the current index. The mode setters only swap the page array and show no change until the
 * next page is shown; init also resets to the first page.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.larvalabs.slidescreen.R;

/**
 * Pages of a title and an HTML page from assets/wizard, with Back and Next. Next on the last page
 * tells the listener. Help mode shows the same pages without the welcome page.
 */
public class SetupWizard extends LinearLayout {

    public interface SetupWizardListener {
        void setupWizardDone();
    }

    /**
     * Each row is {title, file name}; row 0 is the welcome page, which help mode drops.
     */
    private static final String[][] WIZARD_PAGES = {
            {"Welcome", "welcome.html"},
            {"Two Segments", "segments.html"},
            {"The Status Bar", "statusbar.html"},
            {"Marking Items Read", "markread.html"},
            {"Applications", "launcher.html"},
            {"Settings", "settings.html"},
    };

    /**
     * Points at the shared static array by default; help mode builds its own shorter copy, so
     * WIZARD_PAGES itself is never written.
     */
    private String[][] pages = WIZARD_PAGES;
    private int index;
    private SetupWizardListener listener;
    private TextView title;
    private WebView webView;
    private Button backButton;
    private Button nextButton;

    public SetupWizard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWizardMode() {
        pages = WIZARD_PAGES;
    }

    public void setHelpMode() {
        pages = new String[WIZARD_PAGES.length - 1][];
        // Copies rows 1 through 5 of the six, so help mode has five pages, starting with the
        // segments page.
        System.arraycopy(WIZARD_PAGES, 1, pages, 0, pages.length);
    }

    public void init() {
        title = (TextView) findViewById(R.id.wizard_title);
        webView = (WebView) findViewById(R.id.wizard_webview);
        backButton = (Button) findViewById(R.id.wizard_back_button);
        nextButton = (Button) findViewById(R.id.wizard_next_button);
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                prev();
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                next();
            }
        });
        index = 0;
        showPage();
    }

    public void setListener(SetupWizardListener listener) {
        this.listener = listener;
    }

    public int getIndex() {
        return index;
    }

    public void prev() {
        if (index > 0) {
            index--;
            showPage();
        }
    }

    private void next() {
        // On the last page the Next button reads Done, and pressing it calls the listener; with no
        // listener set, it does nothing.
        if (index < pages.length - 1) {
            index++;
            showPage();
        } else if (listener != null) {
            listener.setupWizardDone();
        }
    }

    private void showPage() {
        title.setText(pages[index][0]);
        webView.loadUrl("file:///android_asset/wizard/" + pages[index][1]);
        // Back is disabled on the first page, and prev also guards against index 0.
        backButton.setEnabled(index > 0);
        nextButton.setText(index == pages.length - 1 ? "Done" : "Next");
    }
}
