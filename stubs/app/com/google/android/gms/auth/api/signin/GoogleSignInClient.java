// Stand-in for Google sign-in (play-services-auth), which can't sign in on this host: the client
// that opens the sign-in screen and revokes the app's access.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Opens the sign-in screen, which asks for the scopes of the options and answers the activity
 * result with the chosen account, and revokes what was granted.
 */
public class GoogleSignInClient {
    private static final String TAG = "GoogleSignInClient";

    /** The sign-in screen's action; its extra "scopes" lists the scopes asked for. */
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context mContext;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
        mOptions = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putStringArrayListExtra("scopes", mOptions.getScopeUris());
        return intent;
    }

    /** Forgets the signed-in account, so that no account is signed in afterwards. */
    public Task<Void> revokeAccess() {
        Log.i(TAG, "revokeAccess()");
        GoogleSignIn.forget(mContext);
        return Tasks.forResult(null);
    }
}
