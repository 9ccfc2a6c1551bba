package com.larvalabs.slidescreen.preference;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.larvalabs.slidescreen.service.TwitterService;
import com.larvalabs.slidescreen.util.Config;
import com.larvalabs.slidescreen.util.Util;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

/**
 * Twitter's OAuth 1.0a sign-in in a dialog: gets a request token, lets the user authorize it on
 * Twitter's page in a WebView, catches the callback with its oauth_verifier and trades it for the
 * access token and secret, handed to the listener as "token" and "secret".
 */
public class TwitterAuthDialog extends Dialog {

    private static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
    private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
    private static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
    /**
     * Never loaded: the WebView stops at it and reads the verifier.
     */
    private static final String CALLBACK_URL = "slidescreen://twitter-callback";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onError(DialogError e);

        void onCancel();
    }

    public static class DialogError extends Exception {
        public DialogError(String message) {
            super(message);
        }
    }

    private final DialogListener listener;
    private final OAuthConsumer consumer = new DefaultOAuthConsumer(TwitterService.CONSUMER_KEY, TwitterService.CONSUMER_SECRET);
    private final OAuthProvider provider = new DefaultOAuthProvider(Config.serviceUrl(REQUEST_TOKEN_URL),
            Config.serviceUrl(ACCESS_TOKEN_URL), Config.serviceUrl(AUTHORIZE_URL));
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProgressDialog spinner;
    private final WebView webView;
    // Set once the listener has been told the outcome; later results are dropped.
    private boolean finished;

    public TwitterAuthDialog(Context context, DialogListener listener) {
        super(context);
        this.listener = listener;
        setTitle("Twitter Login");
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(CALLBACK_URL)) {
                    onCallback(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        spinner = new ProgressDialog(context);
        spinner.setMessage("Contacting Twitter...");
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                cancelled();
            }
        };
        setOnCancelListener(cancelListener);
        spinner.setOnCancelListener(cancelListener);
    }

    /**
     * Shows a spinner while the request token is fetched, then Twitter's sign-in page.
     */
    public void showWithSpinner() {
        spinner.show();
        new Thread() {
            public void run() {
                try {
                    final String authorizeUrl = provider.retrieveRequestToken(consumer, CALLBACK_URL);
                    handler.post(new Runnable() {
                        public void run() {
                            if (!finished) {
                                spinner.dismiss();
                                webView.loadUrl(authorizeUrl);
                                show();
                            }
                        }
                    });
                } catch (Exception e) {
                    failed(e);
                }
            }
        }.start();
    }

    private void onCallback(Uri callback) {
        final String verifier = callback.getQueryParameter("oauth_verifier");
        // Twitter sends "denied" instead of a verifier when the user refuses.
        if (verifier == null) {
            cancelled();
            return;
        }
        spinner.show();
        new Thread() {
            public void run() {
                try {
                    provider.retrieveAccessToken(consumer, verifier);
                    final Bundle values = new Bundle();
                    values.putString("token", consumer.getToken());
                    values.putString("secret", consumer.getTokenSecret());
                    handler.post(new Runnable() {
                        public void run() {
                            if (!finished) {
                                finished = true;
                                close();
                                Util.debug("Twitter login complete.");
                                listener.onComplete(values);
                            }
                        }
                    });
                } catch (Exception e) {
                    failed(e);
                }
            }
        }.start();
    }

    private void failed(final Exception e) {
        Log.e("SlideScreen", "Twitter login failed: " + e.getMessage(), e);
        handler.post(new Runnable() {
            public void run() {
                if (!finished) {
                    finished = true;
                    close();
                    listener.onError(new DialogError(e.getMessage()));
                }
            }
        });
    }

    private void cancelled() {
        if (!finished) {
            finished = true;
            close();
            listener.onCancel();
        }
    }

    private void close() {
        spinner.dismiss();
        dismiss();
    }
}
