// Stand-in for Google sign-in's token service (play-services-auth-base), which can't issue tokens
// on this host: a failed token request that the user can mend on the screen that the intent opens.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token request that needs the user: the intent opens the screen where the user can grant it.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
