/*
 * Static helpers for screen layout and text styling. They read dimensions by resource name or
 * theme attribute, convert between dp and pixels from the screen density, read system navigation
 * bar settings, measure the current window with or without system-bar insets, build two-line
 * spannable labels whose second line is smaller and grey, and set a tinted compound drawable on a
 * TextView.
 */
package se.jalnobex.espressolog.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import se.jalnobex.espressolog.android.R;

public class LayoutHelper {

    private static final String TAG = LayoutHelper.class.getSimpleName();

    /**
     * Gets the height of a dimensions resource by resource name
     *
     * @param context          App context
     * @param dimensionResName Name of resource to measure
     * @return The height of the resource, 0 if resource not found
     */
    public static int getResourceHeight(Context context, String dimensionResName) {

        Resources resources = context.getResources();
        // getIdentifier returns 0 when no dimen of that name exists in the app package, which
        // leads to the 0 result.
        int id = resources.getIdentifier
                (dimensionResName, "dimen", context.getPackageName());
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * Gets the height of a dimensions resource by context attribute
     *
     * @param context         App context
     * @param dimensionAttrId Id of attribute in Context to measure
     * @return The height of the resource, 0 if resource not found
     */
    public static int getResourceHeight(Context context, int dimensionAttrId) {

        int height = 0;

        TypedValue tv = new TypedValue();
        // Resolves the attribute in the context's theme, following references to the final value,
        // and converts its complex dimension to whole pixels with the display metrics.
        if (context.getTheme().resolveAttribute(dimensionAttrId, tv, true)) {
            height = TypedValue.complexToDimensionPixelSize(
                    tv.data, context.getResources().getDisplayMetrics()
            );
        }

        return height;
    }

    /**
     * Convert from device independent pixel to screen pixel.
     */
    public static float px(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // 160 dpi is the dp baseline. At 480 dpi the factor is 3, so 16dp gives 48px, and dp below
        // reverses it.
        return dp * (displayMetrics.densityDpi / 160f);
    }

    /**
     * Convert from screen pixel to device independent pixel.
     */
    public static float dp(Context context, float px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return px / (displayMetrics.densityDpi / 160f);
    }

    /**
     * Gets whether or not the device shows a navigation bar.
     */
    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        // Reads a framework bool by name from the "android" package. If the identifier is missing,
        // the result is false rather than an exception.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();

        // Uses the framework's dimen, so the height returned is the configured bar height even
        // when no bar is shown, and 0 only when the resource is missing.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;
        if (id > 0) {
            height = resources.getDimensionPixelSize(id);
        }
        return height;
    }

    /**
     * Hides the currently shown keyboard.
     */
    public static void hideKeyboardFromView(Context context, View view) {
        // The window token of the given view selects the window whose input is hidden, so the view
        // must be attached.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Gets the assumed available drawing area for the window.
     */
    public static Point getWindowSize(Context context,
                        boolean excludeSystemBars) {


        // The context must be an Activity for this cast. WindowMetrics exists only on Android 11
        // and later.
        final Activity activity = (Activity)context;
        final WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
        // Ignoring visibility means bars that are hidden at the moment are still subtracted when
        // excludeSystemBars is true.
        final Insets insets = windowMetrics.getWindowInsets()
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

        final Point appSize = new Point();

        if (excludeSystemBars) {
            // exclude system bars
            appSize.set(
                    windowMetrics.getBounds().width()
                            - insets.left - insets.right,
                    windowMetrics.getBounds().height()
                            - insets.top - insets.bottom
            );
        } else {
            // include system bars
            appSize.set(
                    windowMetrics.getBounds().width(),
                    windowMetrics.getBounds().height()
            );
        }

        return appSize;
    }


    /**
     * Gets a spannable string for a settings label or other label
     * that contains a sub-label on the second row in smaller grey text.
     */
    public static Spannable getFormattedSettingsLabelText(Context context, String label) {


        // The label is expected to contain a newline, because the spans below use its index as
        // their boundary. The newline itself falls inside the second-line spans.
        int second = label.indexOf("\n");
        int last = label.length();

        final Typeface trf = ResourcesCompat.getFont(context, R.font.google_sans_regular);
        final int height = (int)LayoutHelper.px(context, 44f);

        // Gives the first line a fixed 44dp line height. The rest of the text gets the regular
        // font, 80 percent size and the secondary text color.
        final LineHeightSpan.Standard lineSpan = new LineHeightSpan.Standard(height);
        final TypefaceSpan fontSrnSpan = new TypefaceSpan(trf);
        final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
        final ForegroundColorSpan textColorSecondarySpan = new ForegroundColorSpan(
                ContextCompat.getColor(context, R.color.textColorSecondary));

        SpannableString spannable = new SpannableString(label);
        spannable.setSpan(lineSpan, 0, second, 0);
        spannable.setSpan(fontSrnSpan, second, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(sizeSpan, second, last, 0);
        spannable.setSpan(textColorSecondarySpan, second, last, 0);
        return spannable;
    }

    public static Spannable getSpannableTitle(Context context, String label, float scale) {

        final Typeface trbf = ResourcesCompat.getFont(context, R.font.google_sans_medium);
        final Typeface trf = ResourcesCompat.getFont(context, R.font.google_sans_regular);

        final int first = 0;
        final int last = label.length();
        int second = 0;
        // A newline at index 0 leaves second at 0, which the check below treats like no newline,
        // so only the medium font applies.
        if (label.contains("\n")) {
            second = label.indexOf("\n");
        }
        final SpannableStringBuilder str = new SpannableStringBuilder(label);

        final TypefaceSpan fontSrbSpan = new TypefaceSpan(trbf);
        final TypefaceSpan fontSrnSpan = new TypefaceSpan(trf);
        final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(scale);
        final ForegroundColorSpan textColorSecondarySpan = new ForegroundColorSpan(
                ContextCompat.getColor(context, R.color.textColorSecondary));

        // The medium font covers the whole label first, and the regular span set later over the
        // second part is applied after it there.
        str.setSpan(fontSrbSpan, first, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (second > 0) {
            str.setSpan(fontSrnSpan, second, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(sizeSpan, second, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(textColorSecondarySpan, second, last, 0);
        }
        return str;
    }

    public static void setTextViewDrawable(Context context,
                                           TextView textView,
                                           Integer resId,
                                           int colorId,
                                           int gravity,
                                           int spToPx) {

        if (resId != null) {
            Drawable drawable = ContextCompat.getDrawable(context, resId);
            // Bounds are a fixed 64 by 64 pixels whatever the screen density. SRC_IN keeps the
            // drawable's shape and fills it with the given color.
            drawable.setBounds(0, 0, 64, 64);
            drawable.setColorFilter(new BlendModeColorFilter(
                    ContextCompat.getColor(context, colorId),
                    BlendMode.SRC_IN)
            );

            // The relative setter places LEFT in the start slot and RIGHT in the end slot, so the
            // two swap in right-to-left layouts. Any other gravity sets no drawable, though
            // padding is still applied.
            switch (gravity) {
                case Gravity.LEFT:
                    textView.setCompoundDrawablesRelative(drawable, null, null, null);
                    break;

                case Gravity.RIGHT:
                    textView.setCompoundDrawablesRelative(null, null, drawable, null);
            }

            // spToPx is treated as a value in sp and converted to pixels for the gap between icon
            // and text.
            textView.setCompoundDrawablePadding((int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    spToPx,
                    context.getResources().getDisplayMetrics()
            ));
        } else {
            // A null resource clears every compound drawable slot.
            textView.setCompoundDrawablesRelative(null, null, null, null);
        }
    }

}
