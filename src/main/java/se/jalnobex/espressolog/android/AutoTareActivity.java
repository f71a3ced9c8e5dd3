/*
 * Settings screen for the scale's automatic tare. It shows the stored tare delay and tare
 * threshold, opens a picker dialog when either label is tapped, and writes the picked value back
 * to preferences. initOnClickListeners both fills the labels from preferences and wires the taps,
 * so it is called again after each save to redraw the values and capture the new current value in
 * the listeners. The delay comes back through the activity's number-picker callback and the
 * threshold through a fragment result listener; both paths post the same EventBus event after
 * saving.
 */
package se.jalnobex.espressolog.android;

import android.os.Bundle;
import android.text.Spannable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.scale.Scale;
import se.jalnobex.espressolog.android.ui.CustomNumberPickerDialogFragment;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.StringPickerDialogFragment;

public class AutoTareActivity extends AppCompatActivity
        implements CustomNumberPickerDialogFragment.OnDialogInteractionListener {
    private final static String TAG = "AutoTareActivity";

    private PreferenceHelper mPreferenceHelper;
    private Scale mScaleDevice;
    /**
     * Content view of the window; it is the target for root taps and the lookup root for the
     * threshold views.
     */
    private View mRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scale_auto_tare);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");

        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        toolbar.setPadding(4, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // android.R.id.content is the container holding the inflated layout, so a tap on any area
        // that does not consume clicks itself reaches this listener.
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearScreen();
            }
        });

        mPreferenceHelper = new PreferenceHelper(this);
        mScaleDevice = Scale.getInstance();

        initOnClickListeners();
    }

    private void initOnClickListeners() {
        // Defaults to 2 s when the preference is unset. It is captured as final, so the tap
        // listener opens the picker on the value current at this call, which is why the method is
        // rerun after each save.
        final int tareDelay = mPreferenceHelper.getInt("pref_scale_auto_tare_delay", 2);
        TextView label = getWindow().getDecorView().findViewById(R.id.title_tare_delay);
        label.setText(LayoutHelper.getFormattedSettingsLabelText(this, "Delay\nAutomatically tare after set delay when (threshold) conditions are met."));
        TextView value = getWindow().getDecorView().findViewById(R.id.tare_delay);
        value.setText(tareDelay + " s");
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment numberPicker = new CustomNumberPickerDialogFragment();

                Bundle bundle = new Bundle();
                // The picker takes its starting value as text, e.g. "2". The integer max of 5 caps
                // the delay picker at 5 s.
                bundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", String.format("%d", tareDelay));
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_TARE_DELAY);
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", 5);
                numberPicker.setArguments(bundle);

                numberPicker.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });

        Spannable titleString = LayoutHelper.getFormattedSettingsLabelText(this, getResources().getString(R.string.pref_summary_scale_tare_threshold));
        TextView label2 = mRootView.findViewById(R.id.title_tare_threshold);
        label2.setText(titleString);

        // Twenty entries cover 0 to 950 in steps of 50. The loop keeps every num divisible by 50,
        // so an entry's index times 50 is its gram value. Raising the loop bound past 1000 without
        // enlarging the array would run past its end.
        final String[] THRS_VALUES = new String[20];
        int i = 0;
        for (int num = 0; num < 1000; num++) {
            if ((num % 50) == 0) {
                THRS_VALUES[i++] = String.format("%d", num);
            }
        }
        TextView value2 = mRootView.findViewById(R.id.tare_threshold);
        final int tare_threshold = mPreferenceHelper.getInt("pref_scale_auto_tare_threshold", 150);
        // Maps grams to a picker index by integer division, e.g. 150 g gives index 3, whose entry
        // is "150". A stored value that is not a multiple of 50 rounds down, e.g. 170 also gives
        // 3.
        final int tare_threshold_index = (tare_threshold / 50);
        value2.setText(tare_threshold + " g");
        // The key matches the request key passed in the dialog's arguments. The activity
        // is the lifecycle owner, so results are delivered only while it is active. Set here
        // rather than on the tap, so a screen rebuilt while the dialog is open still gets them.
        getSupportFragmentManager().setFragmentResultListener(
                "DIALOG_TARE_THRESHOLD", AutoTareActivity.this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                // Inverse of the index mapping: a picked index of 4 becomes 200 g.
                int under_value = result.getInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_SELECTED_LEFT_VALUE") * 50;
                mPreferenceHelper.putInt("pref_scale_auto_tare_threshold", under_value);
                // Rerun to redraw both labels and rebuild the listeners with the new value.
                // Registering again under the same key replaces this listener rather than adding a
                // second one.
                initOnClickListeners();
                EventBus.getDefault().post(new ApplicationEvent.OnEvent(2));
            }
        });

        label2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment stringPicker = new StringPickerDialogFragment(StringPickerDialogFragment.DIALOG_TARE_THRESHOLD, StringPickerDialogFragment.PARENT_FRAGMENT,
                        "Tare threshold\nSelect threshold in grams",
                        THRS_VALUES, tare_threshold_index, null, 0);

                Bundle args = new Bundle();
                // Tells the dialog under which key to post its result, matching the listener
                // registered above.
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_TARE_THRESHOLD");
                stringPicker.setArguments(args);

                stringPicker.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.STRING_PICKER");
            }
        });
    }

    /**
     * Drops focus from whichever view holds it and hides the soft keyboard relative to the root
     * view; called from the root tap.
     */
    public void clearScreen() {
        getWindow().getDecorView().clearFocus();
        LayoutHelper.hideKeyboardFromView(AutoTareActivity.this, mRootView);
    }

    @Override
    public void onNumberPickerDialogPositiveButtonClick(int dialogId, float result) {
        // Only the delay dialog's value is stored, and the float is cast to int, which truncates,
        // e.g. 3.0 becomes 3. Other dialog ids still fall through to the refresh and the event
        // below.
        if (dialogId == CustomNumberPickerDialogFragment.DIALOG_TARE_DELAY) {
            Log.i(TAG, "Tare delay: " + String.format("%.0f", result));
            mPreferenceHelper.putInt("pref_scale_auto_tare_delay", (int) result);
        }
        initOnClickListeners();
        EventBus.getDefault().post(new ApplicationEvent.OnEvent(2));
    }


}
