// Stand-in for Google sign-in (play-services-auth), which can't sign in on this host: the account
// that a sign-in hands back.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import java.util.Set;

/**
 * A Google account signed in to the app, with what the user granted: the email address when
 * "email" was granted, the names when "profile" was granted.
 */
public class GoogleSignInAccount {

    /** The type of Google accounts on the device. */
    static final String ACCOUNT_TYPE = "com.google";

    private final String mAccountName;
    private final String mGivenName;
    private final String mFamilyName;
    private final Set<String> mGrantedScopes;

    GoogleSignInAccount(String accountName, String givenName, String familyName, Set<String> grantedScopes) {
        mAccountName = accountName;
        mGivenName = givenName;
        mFamilyName = familyName;
        mGrantedScopes = grantedScopes;
    }

    public String getEmail() {
        return mGrantedScopes.contains("email") ? mAccountName : null;
    }

    public String getGivenName() {
        return mGrantedScopes.contains("profile") ? mGivenName : null;
    }

    public String getFamilyName() {
        return mGrantedScopes.contains("profile") ? mFamilyName : null;
    }

    /** No server auth code is asked for by these options, so there is none. */
    public String getServerAuthCode() {
        return null;
    }

    public Account getAccount() {
        return new Account(mAccountName, ACCOUNT_TYPE);
    }

    /** The scope URIs that the user granted at sign-in. */
    public Set<String> getGrantedScopes() {
        return mGrantedScopes;
    }
}
