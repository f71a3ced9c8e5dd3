// Stand-in for Google sign-in (play-services-auth), which can't sign in on this host: the options
// of a sign-in, that is, what the sign-in screen asks the user to grant.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The scopes that a sign-in asks for. The basic profile and the email address are asked for as
 * the scopes "profile" and "email".
 */
public class GoogleSignInOptions {

    /** A sign-in with the account's basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestProfile().build();

    private final ArrayList<String> mScopes;

    GoogleSignInOptions(ArrayList<String> scopes) {
        mScopes = scopes;
    }

    ArrayList<String> getScopeUris() {
        return mScopes;
    }

    /**
     * Builds the options, starting from none or from given options.
     */
    public static final class Builder {
        private final LinkedHashSet<String> mScopes = new LinkedHashSet<>();

        public Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            mScopes.addAll(options.mScopes);
        }

        public Builder requestProfile() {
            mScopes.add("profile");
            return this;
        }

        public Builder requestEmail() {
            mScopes.add("email");
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mScopes.add(scope.getScopeUri());
            for (Scope other : scopes) {
                mScopes.add(other.getScopeUri());
            }
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(mScopes));
        }
    }
}
