/*
 * Edit text that reports a back key release to a single registered listener, passing itself and
 * its current text, before the input method handles the key.
 */
package se.jalnobex.espressolog.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {
    private EditTextImeBackListener mOnImeBack;
    @SuppressWarnings("unused")
    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release is reported, so one back press calls the listener once; with no
        // listener the key is still handled normally.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mOnImeBack != null) {
                mOnImeBack.onImeBack(this, getText().toString());
            }
        }
        // The listener does not consume the event. It is passed on to the default pre-IME handling, and
        // that result is returned.
        return super.onKeyPreIme(keyCode, event);
    }

    public interface EditTextImeBackListener {
        void onImeBack(CustomEditText ctrl, String text);
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }
}
