/*
 * Shows a short status text in a given TextView with a fade-in, optionally with a leading icon,
 * and can fade it out again after a set time. State is static and shared: the last TextView and
 * Activity are remembered for clearToolBarMessage and hideToolBarMessage. One main-looper Handler
 * holds the pending hide, so a new message cancels the timer of the previous one.
 * clearToolBarMessage needs showToolBarMessage to have run first, since it uses the stored
 * Activity.
 */
package se.jalnobex.espressolog.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;

public class ToolbarMessageHelper {
    private static TextView mTextView;
    private static Activity mActivity;
    private static final Handler sHideHandler = new Handler(Looper.getMainLooper());

    public static void showToolBarMessage(Activity activity, TextView textView, String message, Integer delay, Integer duration, Drawable drawable) {

        mTextView = textView;
        mActivity = activity;

        if (delay == null) {
            delay = 0;
        }
        int hideDelay;
        if (duration != null) {
            // The hide starts after the fade-in delay, the visible duration and another 500 ms;
            // for delay 0 and duration 2000 the fade-out begins at 2500 ms. Without a duration
            // hideDelay stays 0, and the text remains until it is hidden or cleared.
            hideDelay = delay + duration + 500;
        } else {
            hideDelay = 0;
        }

        final int final_delay = delay;
        final int final_hideDelay = hideDelay;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String final_message;
                Drawable final_drawable;

                if (drawable != null) {
                    // setCompoundDrawablesRelative draws with the drawable's own bounds, so they
                    // are fixed here at 46 by 46 pixels.
                    drawable.setBounds(0, 0, 46, 46);
                    // The limit is shorter with an icon: a 20-character message becomes its first
                    // 18 characters plus "...". Without an icon up to 23 characters are kept, and
                    // longer messages are cut to 20 plus "...".
                    if (message.length() >= 18) {
                        final_message = message.substring(0, 18) + "...";
                    } else {
                        final_message = message;
                    }
                    final_drawable = drawable;
                } else if (message.length() > 23) {
                    final_message = message.substring(0, 20) + "...";
                    final_drawable = null;
                } else {
                    final_message = message;
                    final_drawable = null;
                }

                textView.setText(final_message);
                textView.setX(26);
                textView.setY(28);

                if (final_drawable != null) {
                    textView.setCompoundDrawablesRelative(drawable, null, null, null);
                    // The 7 dp gap between icon and text is converted to pixels for the current
                    // screen density.
                    textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, activity.getResources().getDisplayMetrics()));
                } else {
                    textView.setCompoundDrawablesRelative(null, null, null, null);
                }

                textView.animate()
                        .setStartDelay(final_delay)
                        .alpha(1.0f)
                        .setDuration(450)
                        .setListener(null);

                // Drops a hide scheduled for an earlier message so it cannot fade out this one.
                sHideHandler.removeCallbacksAndMessages(null);
                if (final_hideDelay > 0) {
                    sHideHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideToolBarMessage(350);
                        }
                    }, final_hideDelay);
                }
            }
        });
    }

    public static void clearToolBarMessage() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the text at once with no animation, unlike hideToolBarMessage.
                mTextView.setAlpha(0.0f);
            }
        });
    }

    public static void hideToolBarMessage(Integer duration) {
        if (mTextView == null) {
            // Nothing has been shown yet
            return;
        }
        if (duration == null) {
            // A null duration means the default 350 ms fade-out, the same length used by the timed
            // hide.
            duration = 350;
        }
        final int final_duration = duration;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextView.animate()
                        .alpha(0.0f)
                        .setDuration(final_duration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {}
                        });
            }
        });
    }
}
