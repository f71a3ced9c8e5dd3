/*
 * Builds an alert dialog with a title and one text field, whose three buttons each hand the
 * field's current text to a listener. The constructor inflates the layout and wires the buttons,
 * setInputText can prefill the field before showing, and show() opens the dialog with the soft
 * keyboard forced visible.
 */
package se.jalnobex.espressolog.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

public class TextInputDialog extends AlertDialog.Builder {
  private TextView mTitle;
  private EditText mEditText;

  public interface TextInputDialogListener{
    void onOther(String input);
    void onOK(String input);
    void onCancel(String input);
  }

  /**
   * options supplies the button labels in positive, negative, neutral order, so it needs at least
   * three entries. With a null listener the buttons only dismiss the dialog.
   */
  public TextInputDialog(final Activity activity, final String title, final String[] options, final TextInputDialogListener listener) {
    super(new ContextThemeWrapper(activity, R.style.AppTheme));
    LayoutInflater inflater = LayoutInflater.from(activity);
    View layout = inflater.inflate(R.layout.dialog_text_input, null, false);
    setView(layout);
    mTitle = (TextView) layout.findViewById(R.id.text_input_title);
    mTitle.setText(title);
    mEditText = (EditText) layout.findViewById(R.id.text_input);
    setPositiveButton(options[0], new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        if (null != listener) {
          listener.onOK(String.valueOf(mEditText.getText()) );
        }
      }
    }).setNegativeButton(options[1], new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (null != listener) {
          listener.onCancel(String.valueOf(mEditText.getText()));
        }
      }
    }).setNeutralButton(options[2], new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        if (null != listener) {
          listener.onOther(String.valueOf(mEditText.getText()) );
        }
      }
    });
  }

  public TextInputDialog setInputText(String text) {
    mEditText.setText(text);
    return this;
  }

  public AlertDialog show() {
    // The soft-input mode is set on the window of the dialog that super.show() has just built and
    // displayed.
    final AlertDialog dialog = super.show();
    Window window = dialog.getWindow();
    if (window != null) {
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    return dialog;
  }
}
