// Stand-in for Google sign-in's token service (play-services-auth-base), which can't issue tokens
// on this host: a token request that failed.
package com.google.android.gms.auth;

/**
 * A token could not be had.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
