/*
 * Shows a long-duration toast with a custom layout whose rounded background is tinted with a given
 * color resource. The toast is placed either at a screen offset or centered, and appears after a
 * delay on the main thread. The last toast built is kept in a static field so that cancel can hide
 * it.
 */
package se.jalnobex.espressolog.android.ui;

import android.app.Activity;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import se.jalnobex.espressolog.android.R;

public class CustomToast {
    private static Toast mToast;

    public static void show(Activity activity, @Nullable Point coordinates, String message, int color, int delayMilliSeconds) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_custom_view,
                null);
        Drawable toastBg = ContextCompat.getDrawable(activity, R.drawable.shape_round_rect_toast);
        // SRC_IN keeps the shape's outline and fills it with the resolved color, so color must be
        // a color resource id, not an ARGB value.
        toastBg.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(activity, color), BlendMode.SRC_IN));
        layout.setBackground(toastBg);

        TextView custom_toast_message = layout
                .findViewById(R.id.toast_text);
        custom_toast_message.setText(message);

        mToast = new Toast(activity);
        mToast.setView(layout);
        mToast.setDuration(Toast.LENGTH_LONG);

        // With a point, x and y are offsets from the top left corner; without one, the toast is
        // centered.
        if (coordinates != null) {
            mToast.setGravity(Gravity.TOP | Gravity.LEFT, coordinates.x, coordinates.y);
        } else {
            mToast.setGravity(Gravity.CENTER, 0, 0);
        }

        // The toast is built immediately but shown on the main looper after delayMilliSeconds; a
        // delay of 0 still waits for the next pass of the loop.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // mToast is read when this runs, so if show is called again within the delay, the
                // newer toast is the one displayed.
                mToast.show();
            }
        }, delayMilliSeconds);
    }

    /**
     * Affects only the most recently created toast, and does nothing before the first call to
     * show.
     */
    public static void cancel() {
        if(mToast != null)
            mToast.cancel();
    }
}
