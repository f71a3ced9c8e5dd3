/*
 * Runs the scale shot-recording settings screen. It reads seven integer preferences, turns three
 * of them into one-decimal values, writes each into a labelled text row, and makes each row title
 * open the shared number picker dialog with the current value. The dialog reports back through
 * onNumberPickerDialogPositiveButtonClick, which stores the chosen value under the matching key,
 * rebuilds every row through initOnClickListeners and posts an application event. Fractional
 * settings are stored as integers counting tenths, so reading divides by 10 and writing multiplies
 * by 10. onCreate must assign the preference helper and scale instance before the rows are built.
 */
package se.jalnobex.espressolog.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.scale.Scale;
import se.jalnobex.espressolog.android.ui.CustomNumberPickerDialogFragment;
import se.jalnobex.espressolog.android.ui.LayoutHelper;

/**
 * Every dialog it opens carries PARENT_ACTIVITY under the parent key, and picker results come back
 * to it through the listener interface it implements.
 */
public class ScaleShotRecordingActivity extends AppCompatActivity implements CustomNumberPickerDialogFragment.OnDialogInteractionListener {

    /**
     * Log tag used when a picked value is recorded.
     */
    private static final String TAG = "ScaleShotRecordingActivity";

    /**
     * Source and sink for all settings on this screen; it is created in onCreate before
     * initOnClickListeners first runs, since that method reads through it.
     */
    private PreferenceHelper mPreferenceHelper;
    /**
     * Content view of the window; it gets the tap handler and is the view handed to the
     * keyboard-hiding helper.
     */
    private View mRootView;
    /**
     * Scale singleton; only its model number is read here, to decide whether drift and minimum
     * flow use fixed values.
     */
    private Scale mScaleDevice;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_scale_shot_recording);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setTitle("");

        // Overwrite default toolbar navigation
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        // Toolbar padding is given in pixels: 4 on the left, none elsewhere.
        toolbar.setPadding(4, 0, 0, 0);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing needs no save step, because each setting is written to preferences as
                // soon as its dialog is confirmed.
                finish();
            }
        });

        // Save root view so it is possible to clear focus and hide keyboard
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // A tap on an empty part of the content area drops focus from any edit field and hides the
        // soft keyboard.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear screen to remove focus on eventual edit field.
                clearScreen();
            }
        });

        mPreferenceHelper = new PreferenceHelper(this);
        mScaleDevice = Scale.getInstance();
        // Called only after both fields above are assigned, because it reads preferences and the
        // scale model.
        initOnClickListeners();
    }

    /**
     * Rebuilds every settings row from freshly read preferences: sets each title, writes the value
     * with its unit and attaches a click listener. Each listener captures the value read on this
     * call, so the method runs again after every save to keep the displayed value and the dialog's
     * starting value current. Calling setOnClickListener again replaces the previous listener
     * instead of adding one.
     */
    private void initOnClickListeners() {

        // Timer start delay
        int device_model = mScaleDevice.getModel();
        // A missing preference falls back to 3, shown as "3 s".
        final int timer_start_delay = mPreferenceHelper.getInt("pref_timer_start_delay", 3);
        TextView title_timer_start_timeout = (TextView) getWindow().getDecorView().findViewById(R.id.title_timer_start_timeout);
        title_timer_start_timeout.setText(LayoutHelper.getFormattedSettingsLabelText(ScaleShotRecordingActivity.this,
                "Timer start delay\nSelect the time period a positive flow\nmust last before the timer is started."));
        TextView timer_start_timeout = (TextView) getWindow().getDecorView().findViewById(R.id.timer_start_timeout);
        timer_start_timeout.setText(timer_start_delay + " s");
        title_timer_start_timeout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built per click; its arguments tell it what to show, and the id
                // comes back with the result so the right preference is written.
                CustomNumberPickerDialogFragment oCustomNumberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                Bundle args = new Bundle();
                // The current value is passed as a whole-number string, for example "3".
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", String.format("%d",timer_start_delay));
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_TIMER_START_DELAY);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                // Integer settings pass an upper bound: 10 for both timer delays, 5 for flow limit
                // and dose delay; the three one-decimal settings pass none.
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", 10);
                oCustomNumberPickerDialogFragment.setArguments(args);
                // All pickers share one fragment tag.
                oCustomNumberPickerDialogFragment.show(ScaleShotRecordingActivity.this.getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });

        // Timer stop delay
        final int timer_stop_delay = mPreferenceHelper.getInt("pref_timer_stop_delay", 3);
        TextView title_timer_stop_timeout = (TextView) getWindow().getDecorView().findViewById(R.id.title_timer_stop_timeout);
        title_timer_stop_timeout.setText(LayoutHelper.getFormattedSettingsLabelText(ScaleShotRecordingActivity.this,
                "Timer stop delay\nSelect the time period without flow that\nmust pass before the timer is stopped."));
        TextView timer_stop_timeout = (TextView) getWindow().getDecorView().findViewById(R.id.timer_stop_timeout);
        timer_stop_timeout.setText(timer_stop_delay + " s");
        title_timer_stop_timeout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomNumberPickerDialogFragment oCustomNumberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                Bundle args = new Bundle();
                // Same argument layout as the start delay picker, differing only in the value and
                // id.
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", String.format("%d",timer_stop_delay));
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_TIMER_STOP_DELAY);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", 10);
                oCustomNumberPickerDialogFragment.setArguments(args);
                oCustomNumberPickerDialogFragment.show(ScaleShotRecordingActivity.this.getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });

        // Flow limit
        final int flow_limit = mPreferenceHelper.getInt("pref_flow_limit", 3);
        TextView title_flow_limit = (TextView) getWindow().getDecorView().findViewById(R.id.title_flow_limit);
        title_flow_limit.setText(LayoutHelper.getFormattedSettingsLabelText(ScaleShotRecordingActivity.this,
                "Flow limit\nSelect the maximum permissible flow\nthat is considered valid."));
        TextView flow_limit_edittext = (TextView) getWindow().getDecorView().findViewById(R.id.flow_limit);
        // Flow limit is kept as whole mL/s; the default 3 shows as "3 mL/s".
        flow_limit_edittext.setText(flow_limit + " mL/s");
        title_flow_limit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomNumberPickerDialogFragment oCustomNumberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                Bundle args = new Bundle();
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", String.format("%d", flow_limit));
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_FLOW_LIMIT);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                // Upper bound 5 for the flow limit picker.
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", 5);
                oCustomNumberPickerDialogFragment.setArguments(args);
                oCustomNumberPickerDialogFragment.show(ScaleShotRecordingActivity.this.getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });

        // Dose set delay
        final int dose_set_delay = mPreferenceHelper.getInt("pref_dose_set_delay", 3);
        TextView title_dose_set_delay = (TextView) getWindow().getDecorView().findViewById(R.id.title_dose_set_delay);
        title_dose_set_delay.setText(LayoutHelper.getFormattedSettingsLabelText(ScaleShotRecordingActivity.this,
                "Dose delay\nSelect the time period a dose within the set\ndeviation must hold steady before it is set."));
        TextView dose_set_delay_edittext = (TextView) getWindow().getDecorView().findViewById(R.id.dose_set_delay);
        // Dose delay is whole seconds, default 3.
        dose_set_delay_edittext.setText(dose_set_delay + " s");
        title_dose_set_delay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomNumberPickerDialogFragment oCustomNumberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                Bundle args = new Bundle();
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", String.format("%d", dose_set_delay));
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_DOSE_SET_DELAY);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", 5);
                oCustomNumberPickerDialogFragment.setArguments(args);
                oCustomNumberPickerDialogFragment.show(ScaleShotRecordingActivity.this.getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });

        // Dose set deviation
        final float dose_set_deviation = (float) mPreferenceHelper.getInt("pref_dose_set_deviation", 3) /10;
        // The stored preference counts tenths of a gram, so the default 3 becomes 0.3F, shown as
        // "0.3 g"; the cast to float happens before dividing, since integer division would give 0.
        TextView title_dose_set_deviation = (TextView) getWindow().getDecorView().findViewById(R.id.title_dose_set_deviation);
        title_dose_set_deviation.setText(LayoutHelper.getFormattedSettingsLabelText(ScaleShotRecordingActivity.this,
                "Dose deviation\nSelect the maximum allowed deviation from\nthe reference dose to be considered valid."));
        TextView dose_set_deviation_edittext = (TextView) getWindow().getDecorView().findViewById(R.id.dose_set_deviation);
        dose_set_deviation_edittext.setText(dose_set_deviation + " g");
        title_dose_set_deviation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomNumberPickerDialogFragment oCustomNumberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                Bundle args = new Bundle();
                // Sent with one decimal, for example "0.3", and with no integer max key.
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", String.format("%.1f", dose_set_deviation));
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_DOSE_SET_DEVIATION);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                oCustomNumberPickerDialogFragment.setArguments(args);
                oCustomNumberPickerDialogFragment.show(ScaleShotRecordingActivity.this.getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });

        // Scale drift, fixed for some scale models
        float scale_drift = (float) mPreferenceHelper.getInt("pref_scale_drift", 2) /10;
        // For model 2 or models 5 and 6 the drift is fixed at 0.2, for model 13 at 0.3; any other
        // model uses the stored tenths, default 2 giving 0.2. The override changes only what is
        // shown and what the dialog starts from; the stored preference is left as it is.
        if (device_model == 2) {
            scale_drift = 0.2F;
        } else if (device_model == 13) {
            scale_drift = 0.3F;
        } else if (device_model == 5 || device_model == 6) {
            scale_drift = 0.2F;
        }
        TextView title_scale_drift = (TextView) getWindow().getDecorView().findViewById(R.id.title_scale_drift);
        title_scale_drift.setText(LayoutHelper.getFormattedSettingsLabelText(ScaleShotRecordingActivity.this,
                "Scale drift\nSelect the maximum allowed scale drift\nwhen there is a \"stable\" weight on the scale."));
        TextView scale_drift_edittext = (TextView) getWindow().getDecorView().findViewById(R.id.scale_drift);
        scale_drift_edittext.setText(scale_drift + " g");
        // The anonymous listener may capture only an effectively final variable, and scale_drift
        // is reassigned above, so its final value is copied here.
        final float final_scale_drift = scale_drift;
        title_scale_drift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomNumberPickerDialogFragment oCustomNumberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                Bundle args = new Bundle();
                // The dialog starts from the value after any model override.
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", String.format("%.1f", final_scale_drift));
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_SCALE_DRIFT);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                oCustomNumberPickerDialogFragment.setArguments(args);
                oCustomNumberPickerDialogFragment.show(ScaleShotRecordingActivity.this.getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });

        // Flow min, fixed for some scale models
        float flow_min = (float) mPreferenceHelper.getInt("pref_flow_min", 1) /10;
        // Same override scheme as drift: 0.1 for model 2 or models 5 and 6, 0.3 for model 13,
        // otherwise stored tenths with default 1 giving 0.1 mL/s.
        if (device_model == 2) {
            flow_min = 0.1F;
        } else if (device_model == 13) {
            flow_min = 0.3F;
        } else if (device_model == 5 || device_model == 6) {
            flow_min = 0.1F;
        }
        TextView title_flow_min = (TextView) getWindow().getDecorView().findViewById(R.id.title_flow_min);
        title_flow_min.setText(LayoutHelper.getFormattedSettingsLabelText(ScaleShotRecordingActivity.this,
                "Minimum flow\nSelect the lowest continuous flow\nto trigger a timer start event."));
        TextView flow_min_edittext = (TextView) getWindow().getDecorView().findViewById(R.id.flow_min);
        flow_min_edittext.setText(flow_min + " mL/s");
        // Final copy for the listener, needed for the same reason as final_scale_drift.
        final float final_flow_min = flow_min;
        title_flow_min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomNumberPickerDialogFragment oCustomNumberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                Bundle args = new Bundle();
                // Passed with one decimal, for example "0.1".
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", String.format("%.1f", final_flow_min));
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_FLOW_MIN);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_ACTIVITY);
                oCustomNumberPickerDialogFragment.setArguments(args);
                oCustomNumberPickerDialogFragment.show(ScaleShotRecordingActivity.this.getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });

    }

    /**
     * Clear view and remove focus from any edit fields.
     *
     */
    public void clearScreen() {
        // Clearing focus on the decor view takes it away from whichever child field holds it.
        getWindow().getDecorView().clearFocus();
        LayoutHelper.hideKeyboardFromView(ScaleShotRecordingActivity.this, mRootView);
    }

    /**
     * Routes a confirmed picker value to its preference by dialog id. Whole-number settings are
     * truncated to int; one-decimal settings are multiplied by 10 and truncated, matching the
     * tenths read back in initOnClickListeners. Each id check is independent, and an id matching
     * none of them saves nothing but still refreshes the rows and posts the event.
     */
    @Override
    public void onNumberPickerDialogPositiveButtonClick(int id, float value) {
        if (id == CustomNumberPickerDialogFragment.DIALOG_TIMER_START_DELAY) {
            Log.i(TAG, "Timer start delay: " + String.format("%.0f", value));
            // The cast truncates rather than rounds, so 2.7 would be stored as 2.
            mPreferenceHelper.putInt("pref_timer_start_delay", (int)value);
        }
        if (id == CustomNumberPickerDialogFragment.DIALOG_TIMER_STOP_DELAY) {
            Log.i(TAG, "Timer stop delay: " + String.format("%.0f", value));
            mPreferenceHelper.putInt("pref_timer_stop_delay", (int)value);
        }
        if (id == CustomNumberPickerDialogFragment.DIALOG_FLOW_LIMIT) {
            Log.i(TAG, "Flow limit: " + String.format("%.0f", value));
            // Stored as whole mL/s, the same unit the row displays.
            mPreferenceHelper.putInt("pref_flow_limit", (int)value);
        }
        if (id == CustomNumberPickerDialogFragment.DIALOG_DOSE_SET_DELAY) {
            Log.i(TAG, "Dose set delay: " + String.format("%.0f", value));
            mPreferenceHelper.putInt("pref_dose_set_delay", (int)value);
        }
        if (id == CustomNumberPickerDialogFragment.DIALOG_DOSE_SET_DEVIATION) {
            Log.i(TAG, "Dose set deviation: " + String.format("%.1f", value));
            // A chosen 0.5 g is stored as 5 tenths, which the next rebuild divides back to 0.5.
            mPreferenceHelper.putInt("pref_dose_set_deviation", (int)(value*10));
        }
        if (id == CustomNumberPickerDialogFragment.DIALOG_SCALE_DRIFT) {
            Log.i(TAG, "Scale drift: " + String.format("%.1f", value));
            // Same tenths encoding as dose deviation; a chosen 0.3 is stored as 3.
            mPreferenceHelper.putInt("pref_scale_drift", (int)(value*10));
        }
        if (id == CustomNumberPickerDialogFragment.DIALOG_FLOW_MIN) {
            Log.i(TAG, "Flow min: " + String.format("%.1f", value));
            // Minimum flow is also stored as tenths, so 0.1 mL/s is kept as 1.
            mPreferenceHelper.putInt("pref_flow_min", (int)(value*10));
        }
        // Rereads all preferences so the new value shows at once and the next dialog for that row
        // starts from it.
        initOnClickListeners();

        // Posted on the default bus with code 2 after the preference is written, so any subscriber
        // that reacts reads the updated value.
        EventBus.getDefault().post(new ApplicationEvent.OnEvent(2));
    }

}
