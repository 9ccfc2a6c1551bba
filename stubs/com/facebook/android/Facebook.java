// Stand-in for Facebook's old Android SDK (com.facebook.android.Facebook). Sign-in is not rebuilt:
// authorize() grants a session at once.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private String accessToken;
    // 0 means the session does not expire.
    private long accessExpires;

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /**
     * Grants a session (a plain token) and reports it as a completed login.
     */
    public void authorize(Context context, String appId, String[] permissions, DialogListener listener) {
        // Context and permissions are ignored and no dialog opens; the SDK's authorize asks the
        // user to sign in for those permissions.
        accessToken = "standin-token-" + appId;
        accessExpires = 0;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long accessExpires) {
        this.accessExpires = accessExpires;
    }
}
