/*
 * Stand-in for the Play Store's in-app review service (a host program, not rebuilt): under
 * Robolectric the store's service binds with no binder, and Play Core's review request never
 * answers. The app's ReviewManagerFactory.create gets Play Core's own FakeReviewManager, whose
 * request and flow complete as a store that lets the review show would complete them.
 */
package se.jalnobex.espressolog.android.host;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * src/test/resources/robolectric.properties installs it for every test, with Play Core's review
 * package among the instrumented packages.
 */
@Implements(value = ReviewManagerFactory.class, isInAndroidSdk = false)
public class ShadowReviewManagerFactory {

    @Implementation
    protected static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
