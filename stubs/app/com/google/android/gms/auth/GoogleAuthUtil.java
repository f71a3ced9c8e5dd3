// Stand-in for Google sign-in's token service (play-services-auth-base), which can't issue tokens
// on this host: the access token that the served GoogleAccountCredential asks for.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.nio.charset.StandardCharsets;

/**
 * Issues access tokens for the signed-in account and the scopes that it granted. A token is
 * "standin-" followed by the Base64 (URL-safe) of the account name, a space and the scopes,
 * which the stand-in servers read.
 */
public final class GoogleAuthUtil {
    private static final String TAG = "GoogleAuthUtil";

    private GoogleAuthUtil() {
    }

    /**
     * @param scope "oauth2:" followed by the scope URIs, separated by spaces
     */
    public static String getToken(Context context, String accountName, String scope)
            throws java.io.IOException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || accountName == null || !accountName.equals(account.getAccount().name)) {
            throw new GoogleAuthException("Not signed in: " + accountName);
        }
        String scopes = scope.substring("oauth2:".length()).trim();
        for (String uri : scopes.split(" ")) {
            if (!account.getGrantedScopes().contains(uri)) {
                throw new GoogleAuthException("Not granted: " + uri);
            }
        }
        Log.v(TAG, "token for " + accountName + ": " + scopes);
        byte[] grant = (accountName + " " + scopes).getBytes(StandardCharsets.UTF_8);
        return "standin-" + Base64.encodeToString(grant, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Tokens are made anew on each request, so there is no cached token to drop. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, java.io.IOException {
        Log.v(TAG, "clearToken()");
    }
}
