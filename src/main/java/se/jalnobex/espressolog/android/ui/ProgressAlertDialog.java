/*
 * Wraps a platform AlertDialog that holds a horizontal progress bar under an optional title and
 * message, with a cancel button only when a click listener is supplied. The constructor builds the
 * bar and its padded container, then creates the dialog on the UI thread. Every later call (show,
 * progress, text, dismiss) is also passed through Activity.runOnUiThread, so callers may use the
 * wrapper from a background thread. runOnUiThread runs the block at once on the UI thread and
 * posts it otherwise, so calls from one worker thread run in order after the dialog has been
 * created.
 */
package se.jalnobex.espressolog.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import se.jalnobex.espressolog.android.R;

public class ProgressAlertDialog {
    static final int ID_CONTAINER = 0x00000010;
    /**
     * Assigned inside a UI-thread runnable, so it stays null until that runnable has run; each
     * method that touches it goes through the same runOnUiThread queue.
     */
    public AlertDialog mAlertDialog;
    private DialogInterface.OnClickListener mOnClickListener;
    private ProgressBar mProgressBar;
    private LinearLayout mContainer;
    private Activity mActivity;

    public ProgressAlertDialog(Activity activity, String title, String message, DialogInterface.OnClickListener onClickListener) {
        mActivity = activity;
        mProgressBar = new ProgressBar(activity,
                null,
                android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The bar starts indeterminate; setProgress alone never leaves this mode, so
        // setIndeterminate(false) is needed before a level shows as a filled bar.
        mProgressBar.setIndeterminate(true);

        mContainer = new LinearLayout(activity);
        mContainer.setId(ID_CONTAINER);
        mContainer.addView(mProgressBar, 0);

        int sidePadding = getDialogPadding(activity);
        // With no message the bar sits directly under the title and gets the same top padding as
        // its sides; with a message the top padding is zero.
        int topPadding = (message == null) ? sidePadding : 0;
        mContainer.setPadding(sidePadding, topPadding, sidePadding, 0);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setView(mContainer);
        if (onClickListener != null){
            // Without a listener no negative button is added, so setButtonText has no button to
            // change.
            builder.setNegativeButton(android.R.string.cancel, onClickListener);
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAlertDialog = builder.create();
            }
        });
    }

    public void setButtonText(String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(text);
            }
        });
    }

    public void setTitle(String title) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAlertDialog.setTitle(title);
            }
        });
    }

    public void setIndeterminate(boolean indeterminate) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setIndeterminate(indeterminate);
            }
        });
    }

    public void setMessage(String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAlertDialog.setMessage(message);
            }
        });
    }

    public void setProgress(int progress) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A negative value switches the bar to indeterminate; a non-negative value only
                // sets the level and leaves the current mode as it is.
                if(progress < 0)
                    mProgressBar.setIndeterminate(true);
                mProgressBar.setProgress(progress);
            }
        });
    }

    public void show() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAlertDialog.show();
            }
        });
    }

    public void dismiss() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAlertDialog.dismiss();
            }
        });
    }

    /**
     * Returns the value of the {@link R.attr#dialogPreferredPadding} style
     * attribute of the given context.
     *
     * @param context A theme context for resolving style attributes
     * @return The value of {@link R.attr#dialogPreferredPadding} or -1
     */
    private static int getDialogPadding(Context context) {
        int[] attrs = { R.attr.dialogPreferredPadding };
        TypedArray array = context.obtainStyledAttributes(
                new TypedValue().data, attrs);
        final int padding = array.getDimensionPixelSize(0, -1);
        // The TypedArray is recycled right after the single read, as the framework requires, so
        // the value is copied into a local first.
        array.recycle();
        return padding;
    }

}
