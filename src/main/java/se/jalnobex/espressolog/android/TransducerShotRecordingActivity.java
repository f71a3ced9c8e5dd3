/*
 * Lets the user set the minimum pressure at which the shot timer starts. onCreate sets up a
 * toolbar that only closes the screen and calls initOnClickListeners, which shows the stored limit
 * and opens a CustomNumberPickerDialogFragment on tap. The dialog answers through
 * onNumberPickerDialogPositiveButtonClick, which saves the value, redraws and posts an app event.
 * The limit is stored in pref_pressure_limit as a whole number of tenths of a bar.
 */
package se.jalnobex.espressolog.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ui.CustomNumberPickerDialogFragment;
import se.jalnobex.espressolog.android.ui.LayoutHelper;

public class TransducerShotRecordingActivity extends AppCompatActivity implements CustomNumberPickerDialogFragment.OnDialogInteractionListener {
    private static final String TAG = TransducerShotRecordingActivity.class.getSimpleName();

    private View mRootView;
    private PreferenceHelper mPreferenceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transducer_shot_recording);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        toolbar.setPadding(4,0,0,0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The window's content view serves as the root, so a tap on empty space clears focus and
        // hides the keyboard.
        mRootView = this.getWindow().getDecorView().findViewById(android.R.id.content);
        mRootView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clearScreen();
            }
        });

        mPreferenceHelper = new PreferenceHelper(this);

        initOnClickListeners();
    }

    private void initOnClickListeners() {
        int pressureLimitInt = mPreferenceHelper.getInt("pref_pressure_limit",1);
        // Converts tenths to bar: the default of 1 gives 0.1 bar, and a stored 25 shows "2.5 bar".
        float pressureLimitDecimal = 1.0f*pressureLimitInt/10;
        // A final copy is kept so the click listener can capture it; it is passed to the dialog
        // with one decimal as the current value.
        final float DEFAULT_PRESSURE_LIMIT = pressureLimitDecimal;
        TextView pressureLimitTitle = this.getWindow().getDecorView().findViewById(R.id.title_pressure_limit);
        pressureLimitTitle.setText(LayoutHelper.getFormattedSettingsLabelText(this, "Minimum pressure\nSelect the lowest pressure for the\ntimer to start."));
        TextView pressureLimitText = this.getWindow().getDecorView().findViewById(R.id.pressure_limit);
        pressureLimitText.setText(pressureLimitDecimal+" bar");
        pressureLimitTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomNumberPickerDialogFragment numberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                Bundle args = new Bundle();
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE",String.format("%.1f",DEFAULT_PRESSURE_LIMIT));
                // DIALOG_ID comes back as dialogId in onNumberPickerDialogPositiveButtonClick,
                // where it selects which preference to write.
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID",CustomNumberPickerDialogFragment.DIALOG_PRESSURE_LIMIT);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT",CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                numberPickerDialogFragment.setArguments(args);
                numberPickerDialogFragment.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });
    }

    public void clearScreen() {
        /*
         * Hide keyboard and clear focus when clicking on layout
         */
        this.getWindow().getDecorView().clearFocus();
        LayoutHelper.hideKeyboardFromView(this, mRootView);
    }

    @Override
    public void onNumberPickerDialogPositiveButtonClick(int dialogId, float selectedValue) {
        switch (dialogId) {
            case CustomNumberPickerDialogFragment.DIALOG_PRESSURE_LIMIT:
                Log.i(TAG,"Pressure limit: "+String.format("%.1f",selectedValue));
                // Turns bar back into tenths; the cast truncates rather than rounds, so 2.5
                // becomes 25.
                mPreferenceHelper.putInt("pref_pressure_limit",(int)(10*selectedValue));
                break;
        }
        // The redraw and the OnEvent(2) post run for every dialogId, including ones the switch
        // ignores.
        initOnClickListeners();
        EventBus.getDefault().post(new ApplicationEvent.OnEvent(2));
    }
}
