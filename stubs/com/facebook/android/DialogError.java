// Stand-in for Facebook's old Android SDK (com.facebook.android.DialogError).
package com.facebook.android;

public class DialogError extends Exception {
    /**
     * Only a message is kept; the SDK's DialogError also carries an error code and the failing
     * URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
