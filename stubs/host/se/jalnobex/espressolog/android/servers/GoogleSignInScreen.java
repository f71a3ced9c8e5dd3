// Part of the Google sign-in stand-in (stubs/app com.google.android.gms.auth): Google's sign-in
// screen, which can't be shown here, played for the app as the user works it.
package se.jalnobex.espressolog.android.servers;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.robolectric.shadows.ShadowActivity;

/**
 * Answers the sign-in that the app started for a result: the user signs in with a Google account
 * (which the screen adds to the device's accounts) and grants the scopes asked for, or backs out.
 */
public final class GoogleSignInScreen {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private GoogleSignInScreen() {
    }

    /** The user signs in with an account and grants what the app asks for. */
    public static void signIn(Activity activity, String email, String givenName, String familyName) {
        ShadowActivity.IntentForResult request = nextSignIn(activity);
        shadowOf(AccountManager.get(activity)).addAccount(new Account(email, "com.google"));
        Intent answer = new Intent()
                .putExtra("account", email)
                .putExtra("given_name", givenName)
                .putExtra("family_name", familyName)
                .putStringArrayListExtra("scopes", request.intent.getStringArrayListExtra("scopes"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    /** The user backs out of the sign-in. */
    public static void backOut(Activity activity) {
        shadowOf(activity).receiveResult(nextSignIn(activity).intent, Activity.RESULT_CANCELED, null);
    }

    private static ShadowActivity.IntentForResult nextSignIn(Activity activity) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
            if (request == null) {
                throw new AssertionError("the app started no sign-in");
            }
        } while (!ACTION_SIGN_IN.equals(request.intent.getAction()));
        return request;
    }
}
