// Stand-in for Google sign-in (play-services-auth), which can't sign in on this host: the entry
// point that keeps the signed-in account and reads the sign-in screen's answer.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Signs in through the sign-in screen and keeps the signed-in account in the app's own storage
 * until access is revoked. The screen answers RESULT_OK with the extras "account" (the name of a
 * Google account on the device), "given_name", "family_name" and "scopes" (the scopes granted),
 * or no data when the user backs out.
 */
public final class GoogleSignIn {
    private static final String TAG = "GoogleSignIn";

    private static final String STORAGE = "google_sign_in";
    private static final int SIGN_IN_CANCELLED = 12501;

    // The application whose storage keeps the account that the next sign-in hands back
    private static Context sContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        sContext = context.getApplicationContext();
        return new GoogleSignInClient(context, options);
    }

    /** The signed-in account, or null when none is signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences storage = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        String accountName = storage.getString("account", null);
        if (accountName == null) {
            return null;
        }
        return new GoogleSignInAccount(accountName, storage.getString("given_name", null),
                storage.getString("family_name", null),
                storage.getStringSet("scopes", new HashSet<String>()));
    }

    /** Reads the sign-in screen's answer; a sign-in that was backed out of fails as cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("account") == null) {
            Log.w(TAG, "SIGN_IN_CANCELLED");
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        List<String> scopes = data.getStringArrayListExtra("scopes");
        Set<String> grantedScopes = new HashSet<>(scopes);
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("account"),
                data.getStringExtra("given_name"), data.getStringExtra("family_name"), grantedScopes);
        sContext.getSharedPreferences(STORAGE, Context.MODE_PRIVATE).edit()
                .putString("account", data.getStringExtra("account"))
                .putString("given_name", data.getStringExtra("given_name"))
                .putString("family_name", data.getStringExtra("family_name"))
                .putStringSet("scopes", grantedScopes)
                .commit();
        Log.i(TAG, "signed in: " + data.getStringExtra("account"));
        return Tasks.forResult(account);
    }

    static void forget(Context context) {
        context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
