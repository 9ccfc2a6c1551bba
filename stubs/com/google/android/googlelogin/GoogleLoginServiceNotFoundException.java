// Stand-in for the Android 1.x Google login service's "service not found" exception.
package com.google.android.googlelogin;

public class GoogleLoginServiceNotFoundException extends Exception {
    public GoogleLoginServiceNotFoundException(String message) {
        super(message);
    }
}
