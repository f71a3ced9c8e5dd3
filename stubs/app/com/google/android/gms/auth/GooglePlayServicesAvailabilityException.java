// Stand-in for Google sign-in's token service (play-services-auth-base), which can't issue tokens
// on this host: named by the served API client's token handler, which catches it; the stand-in
// token service never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token request that failed because the sign-in service is not available.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message, Intent intent) {
        super(message, intent);
    }
}
