/*
 * Single-method callback through which AccountUtils.getGoogleAccount delivers its result, either
 * at once or later.
 */
package com.larvalabs.slidescreen.accounts;

public interface AccountListener {

    /**
     * Reports the outcome of a token request: the account and its token, or null when there is
     * no account or it could not be authenticated.
     */
    public void accountAuthenticated(AccountInfo accountInfo);
}
