/*
 * Runs the settings screen for a Bluetooth scale: connecting or scanning from the toolbar,
 * choosing the scale model, pairing or forgetting a device, recording a battery replacement date,
 * storing option switches and sending commands through popups or a hex entry dialog. All of it
 * works on the shared Scale singleton and on preferences held by PreferenceHelper. onCreateView
 * must store the root view and toolbar before enableOptionsForModel and initOnClickListeners run,
 * because both look up views and menu items through those fields. initOnClickListeners is run
 * again after a model choice, a pairing change or an HTTP event, which re-reads every stored value
 * into the fields. EventBus delivery is only active between onStart and onStop, and sensor events
 * hand their UI work to the UI thread.
 */
package se.jalnobex.espressolog.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.scale.Scale;
import se.jalnobex.espressolog.android.ui.AlertPopup;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.history.LogTypes;

/**
 * Fragment whose host activity must implement OnScaleSettingsFragmentInteractionListener. Each
 * menu, switch and dialog reads and writes the shared scale object and preferences directly rather
 * than keeping its own copy.
 */
public class ScaleFragment extends Fragment {
    private static final String TAG = "ScaleFragment";

    /**
     * Kept so later calls can change the icon, tint and visibility of toolbar menu items after the
     * view is built.
     */
    private Toolbar mToolbar;
    private View mRootView;
    private PreferenceHelper mPreferenceHelper;
    /**
     * Set from Scale.getInstance(), so this screen and every other user of the singleton see the
     * same connection, model and timer state.
     */
    private Scale mScaleDevice;
    /**
     * The open custom-command dialog, or null. The input filter and the Send handler read it to
     * retitle the dialog, and the Hide button clears it.
     */
    private AlertDialog mAlertDialog;
    /**
     * The most recently shown commands popup. The button handlers change its button labels through
     * this field rather than through their local variable.
     */
    private AlertPopup mAlertPopup;
    /**
     * Flips between 0 and 1 on each press of the LED button in the Decent popup, choosing which of
     * two commands goes out next.
     */
    private int mScaleDisplayState = 0;

    /**
     * The toolbar navigation handler casts the host activity to this type, so an activity that
     * does not implement it throws ClassCastException on the back press.
     */
    public interface OnScaleSettingsFragmentInteractionListener {
        void onScaleSettingsFragmentTitleClick();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment framework attaches the returned view
        // itself.
        final View rootView = inflater.inflate(R.layout.fragment_sensor_scale, container, false);
        // Stored before any helper runs, because enableOptionsForModel, initOnClickListeners and
        // updateSensorInfo all find their views through mRootView.
        mRootView = rootView;

        // Overall layout
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on any empty part of the screen closes the soft keyboard.
                LayoutHelper.hideKeyboardFromView(getContext(), mRootView);
            }
        });

        // Basic toolbar setup
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setPadding(4, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override    // listens for back button press
            public void onClick(final View view) {
                // The cast is done at click time, so it targets whatever activity currently hosts
                // the fragment.
                final OnScaleSettingsFragmentInteractionListener listener =
                        (OnScaleSettingsFragmentInteractionListener) ScaleFragment.this.getActivity();
                listener.onScaleSettingsFragmentTitleClick();
            }
        });
        mToolbar = toolbar;

        // A new helper is created each time the view is built; every preference read and write in
        // this fragment goes through it.
        mPreferenceHelper = new PreferenceHelper(getContext());

        mScaleDevice = Scale.getInstance();

        // Inflate the menu; this adds items to the action bar if it is present.
        toolbar.inflateMenu(R.menu.menu_sensors);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Posts one of three sensor actions depending on the live state: 3 when connected,
                // 9 while scanning, otherwise 1. Connected is checked first, so it takes priority
                // over scanning. Each event gets target 1.
                if (item.getItemId() == R.id.action_bluetooth && mScaleDevice != null) {
                    if (mScaleDevice.isConnected()) {
                        ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(3);
                        event.setTarget(1);
                        EventBus.getDefault().post(event);
                    } else if (mScaleDevice.isScanning()) {
                        ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(9);
                        event.setTarget(1);
                        EventBus.getDefault().post(event);
                    } else {
                        ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(1);
                        event.setTarget(1);
                        EventBus.getDefault().post(event);
                    }
                }
                // Commands need a connection. When connected, model 13 opens the Decent popup, 14
                // and 15 open the Acaia popup, and any other model does nothing. When not
                // connected, a short error popup is shown instead.
                if (item.getItemId() == R.id.action_commands && mScaleDevice != null) {
                    if (mScaleDevice.isConnected()) {
                        switch (mScaleDevice.getModel()) {
                            case 13:
                                ScaleFragment.this.showDecentCommandsPopup();
                                break;
                            case 14:
                            case 15:
                                ScaleFragment.this.showAcaiaCommandsPopup();
                                break;
                            default:
                        }
                    } else {
                        ScaleFragment.this.showDeviceErrorPopup();
                    }
                }
                if (item.getItemId() == R.id.show_help) {
                    final Intent intent = new Intent(ScaleFragment.this.getActivity(), HelpActivity.class);
                    // Opens the help screen at section 3.
                    intent.putExtra("EXTRA_SECTION", 3);
                    ScaleFragment.this.startActivity(intent);
                }
                // Returns true for every item, so the toolbar treats every click as handled even
                // when no branch matched.
                return true;
            }
        });
        // Customize the menu according to current connection status
        if (mScaleDevice.isConnected()) {
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_connected_24dp);
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight)));
        }
        // Visibility follows the model the live device reports, while the model field text set in
        // initOnClickListeners follows the stored preference.
        enableOptionsForModel(mScaleDevice.getModel());

        initOnClickListeners();

        // Run only once in order to initialize fields
        if (mScaleDevice.isConnected()) {
            // Fills the address and battery fields from the live device. This runs after
            // initOnClickListeners, so it overwrites the address taken from the stored pairing.
            updateSensorInfo(false);
        }

        // Return the inflated view
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "ON_START");
        // Registering in onStart and unregistering in onStop keeps the two calls paired. EventBus
        // rejects a second registration of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "ON_STOP");
        EventBus.getDefault().unregister(this);
    }

    /**
     * Re-reads every stored preference and the device state into the views and replaces each
     * listener. Running it again is how the screen refreshes after a model choice, a pairing
     * change or an HTTP event. Each run ends with updateMenuItems.
     */
    public void initOnClickListeners() {
        // Show device commands menu option if scale supports commands
        switch (mScaleDevice.getModel()) {
            case 13:
            case 14:
            case 15:
                mToolbar.getMenu().findItem(R.id.action_commands).setVisible(true);
                break;
            default:
                mToolbar.getMenu().findItem(R.id.action_commands).setVisible(false);
                break;
        }

        // Sensor chooser is not available from this menu
        mToolbar.getMenu().findItem(R.id.action_scan).setVisible(false);

        // Defaults to 13 when no model has been stored yet.
        final int scaleSource = mPreferenceHelper.getInt("pref_scale_model", 13);

        // Pair/forget button
        final TextView buttonPairing = (TextView) mRootView.findViewById(R.id.sensor_connection_type);
        buttonPairing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manageSensorPairing();
            }
        });
        // Paired device data; the button toggles between pairing and forgetting
        String[] modelData = mPreferenceHelper.getStringArray("pref_paired_scale_data");
        if (modelData == null) {
            modelData = new String[] { mScaleDevice.getName(),
                                          mScaleDevice.getAddress(),
                                          mScaleDevice.getSerial(),
                                          mScaleDevice.getFirmware() };
            buttonPairing.setText("Pair");
        } else {
            buttonPairing.setText("Forget");
        }

        // Available sensor sources
        final HashMap<String, Integer> sourceIds = new LinkedHashMap<>();
        for (int i = 0; i < LogTypes.SOURCE_NAMES.length; i++) {
            sourceIds.put(LogTypes.SOURCE_NAMES[i], i);
        }
        // Available scale models
        final String[] scaleSources = {
                LogTypes.SOURCE_NAMES[0],
                LogTypes.SOURCE_NAMES[2],
                LogTypes.SOURCE_NAMES[5],
                LogTypes.SOURCE_NAMES[14],
                LogTypes.SOURCE_NAMES[13],
                LogTypes.SOURCE_NAMES[17]
        };
        // Display labels parallel to scaleSources. Position k here labels scaleSources[k], and
        // position 3 uses fixed text instead of the source name.
        final String[] scaleSourceNames = {
                LogTypes.SOURCE_NAMES[0],
                LogTypes.SOURCE_NAMES[2].replaceAll("", ""),
                LogTypes.SOURCE_NAMES[5].replaceAll("", ""),
                "Acaia 2021",
                LogTypes.SOURCE_NAMES[13].replaceAll("", ""),
                LogTypes.SOURCE_NAMES[17]
        };
        // Active scale in the chooser
        final int activeSource = Arrays.asList(scaleSources).indexOf(LogTypes.SOURCE_NAMES[scaleSource]);
        // Allows chosing an active scale model
        final TextInputEditText sensorModelInput = (TextInputEditText) mRootView.findViewById(R.id.input_sensor_model);
        sensorModelInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Not focusable, so a tap runs the click listener and opens the chooser instead of the
        // keyboard.
        sensorModelInput.setFocusable(false);
        sensorModelInput.setFocusableInTouchMode(false);
        // Shows the stored model name, not the live device's model, followed by a marker.
        sensorModelInput.setText(LogTypes.SOURCE_NAMES[scaleSource].replaceAll("", "") + " [*]");
        sensorModelInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertHelper.createAlertDialogWithRadioButton(getActivity(),
                        "Scale model",
                        scaleSourceNames, activeSource,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Maps the chosen position back to a model number. Picking position 3
                        // reads scaleSources[3], which is SOURCE_NAMES[14], and gives source 14.
                        // That number then goes to the device, the preference and both sensor
                        // sources.
                        final int source = sourceIds.get(scaleSources[item]);
                        Log.v(TAG, "source = " + source);
                        mScaleDevice.setModel(source);
                        mPreferenceHelper.putInt("pref_scale_model", source);

                        // If a scale was not selected, disable its support, etc.
                        mPreferenceHelper.putBoolean("pref_scale_support", (source > 0));
                        if (source == 0) {
                            mPreferenceHelper.putBoolean("pref_scale_shot_auto_recording", false);
                        }
                        switch (source) {
                            case 13:
                            case 14:
                            case 15:
                                mToolbar.getMenu().findItem(R.id.action_commands).setVisible(true);
                                break;
                            default:
                                mToolbar.getMenu().findItem(R.id.action_commands).setVisible(false);
                                break;
                        }
                        SensorData sensorData = SensorData.getInstance();
                        // Both sensor slots 0 and 1 get the same source before the service event
                        // is posted.
                        sensorData.setSource(0, source);
                        sensorData.setSource(1, source);
                        EventBus.getDefault().post(new ApplicationEvent.OnServiceEvent(1, 2));
                        enableOptionsForModel(source);
                        // Rebuilding after the preference write makes the model field text and the
                        // preselected position reflect the new choice.
                        initOnClickListeners();   // re-init the UI according to the new choice

                        dialog.dismiss();
                    }
                });
            }
        });

        // Paired identifier (MAC-like)
        final TextInputEditText sensorIdentifierInput = (TextInputEditText) mRootView.findViewById(R.id.input_sensor_identifier);
        sensorIdentifierInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        sensorIdentifierInput.setFocusable(false);
        sensorIdentifierInput.setFocusableInTouchMode(false);
        // Shows the paired device's address, or the live device's address when nothing is paired.
        sensorIdentifierInput.setText(modelData[1]);

        // Battery level
        final TextInputEditText sensorBatteryInput = (TextInputEditText) mRootView.findViewById(R.id.input_sensor_battery);
        sensorBatteryInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        sensorBatteryInput.setFocusable(false);
        sensorBatteryInput.setFocusableInTouchMode(false);
        // Battery text appears only when getPower() returns 0 and the battery reading is non-zero;
        // otherwise the field is blank. updateSensorInfo applies the same rule.
        if (mScaleDevice.getPower() == 0 && mScaleDevice.getBattery() != 0.0f) {
            sensorBatteryInput.setText(mScaleDevice.getBatteryInfo());
        } else {
            sensorBatteryInput.setText("");
        }
        sensorBatteryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBatteryReplacementDialog();   // manages manually the battery recharge/replace date
            }
        });
        // Add battery guidance info to the field
        TextView batteryInfo = mRootView.findViewById(R.id.text_sensor_info);
        // 0 means no replacement date was ever stored. The guidance label then keeps its layout
        // text.
        long batteryReplaced = mPreferenceHelper.getLong("pref_scale_battery_replaced", 0L);
        if (batteryReplaced > 0) {
            batteryInfo.setText("Last battery replacement/recharge\nwas "
                    + CalendarHelper.getTimeAgo(System.currentTimeMillis(), batteryReplaced) + ".");
        }

        // Toggles automatic shot recording
        boolean autoRecording = mPreferenceHelper.getBoolean("pref_scale_shot_auto_recording", false);
        final SwitchMaterial shotAutoRecordingSwitch = (SwitchMaterial) mRootView.findViewById(R.id.switch_shot_auto_recording);
        shotAutoRecordingSwitch.setUseMaterialThemeColors(false);
        shotAutoRecordingSwitch.setChecked(autoRecording);
        shotAutoRecordingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                // When the user flips the toggle, propagate back to the preference
                mPreferenceHelper.putBoolean("pref_scale_shot_auto_recording", isChecked);
                // Posts an application event with code 2 after each change, once the new value has
                // been stored.
                EventBus.getDefault().post(new ApplicationEvent.OnEvent(2));
            }
        });
        Spannable shotAutoRecordingLabel = LayoutHelper.getFormattedSettingsLabelText(getContext(),
                getResources().getString(R.string.pref_summary_scale_shot_auto_recording));
        TextView shotAutoRecordingLabelText = (TextView) mRootView.findViewById(R.id.text_shot_auto_recording);
        shotAutoRecordingLabelText.setText(shotAutoRecordingLabel);
        shotAutoRecordingLabelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(ScaleFragment.this.getActivity(), ScaleShotRecordingActivity.class);
                ScaleFragment.this.startActivity(intent);
            }
        });

        // Toggles LEDs for scales that support it
        boolean disableLeds = mPreferenceHelper.getBoolean("pref_decent_leds_disabled", true);
        final SwitchMaterial decentLedsSwitch = (SwitchMaterial) mRootView.findViewById(R.id.switch_decent_leds);
        decentLedsSwitch.setUseMaterialThemeColors(false);
        decentLedsSwitch.setChecked(disableLeds);
        decentLedsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                // When the user flips the toggle, propagate back to the preference
                mPreferenceHelper.putBoolean("pref_decent_leds_disabled", isChecked);
                // Also immediately send the executing command to the scale
                if (mScaleDevice != null && mScaleDevice.isConnected()) {
                    byte[] command;
                    if (isChecked) {
                        command = new byte[] {};
                    } else {
                        command = new byte[] {};
                    }
                    mScaleDevice.sendCommand(command);
                }
            }
        });
        Spannable decentLedsLabel = LayoutHelper.getFormattedSettingsLabelText(getContext(),
                getResources().getString(R.string.pref_summary_decent_leds));
        TextView decentLedsLabelText = (TextView) mRootView.findViewById(R.id.text_decent_leds);
        decentLedsLabelText.setText(decentLedsLabel);
        decentLedsLabelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Toggles automatic tare
        boolean autoTare = mPreferenceHelper.getBoolean("pref_scale_auto_tare_enabled", false);
        final SwitchMaterial scaleAutoTareSwitch = (SwitchMaterial) mRootView.findViewById(R.id.switch_scale_auto_tare);
        scaleAutoTareSwitch.setUseMaterialThemeColors(false);
        scaleAutoTareSwitch.setChecked(autoTare);
        scaleAutoTareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                // When the user flips the toggle, propagate back to the preference
                mPreferenceHelper.putBoolean("pref_scale_auto_tare_enabled", isChecked);
            }
        });
        Spannable scaleAutoTareLabel = LayoutHelper.getFormattedSettingsLabelText(getContext(),
                getResources().getString(R.string.pref_summary_scale_auto_tare));
        TextView scaleAutoTareLabelText = (TextView) mRootView.findViewById(R.id.text_scale_auto_tare);
        scaleAutoTareLabelText.setText(scaleAutoTareLabel);
        scaleAutoTareLabelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(ScaleFragment.this.getActivity(), AutoTareActivity.class);
                ScaleFragment.this.startActivity(intent);
            }
        });

        // Toggles automatic timer control
        boolean disableTimer = mPreferenceHelper.getBoolean("pref_scale_timer_control_enabled", false);
        final SwitchMaterial decentTimerSwitch = (SwitchMaterial) mRootView.findViewById(R.id.switch_scale_timer_control);
        decentTimerSwitch.setUseMaterialThemeColors(false);
        decentTimerSwitch.setChecked(disableTimer);
        decentTimerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                // When the user flips the toggle, propagate back to the preference
                mPreferenceHelper.putBoolean("pref_scale_timer_control_enabled", isChecked);
            }
        });
        Spannable decentTimerLabel = LayoutHelper.getFormattedSettingsLabelText(getContext(),
                getResources().getString(R.string.pref_summary_scale_timer_control));
        TextView decentTimerLabelText = (TextView) mRootView.findViewById(R.id.text_scale_timer_control);
        decentTimerLabelText.setText(decentTimerLabel);

        // Run last so the connection icon reflects the state at the end of the rebuild.
        updateMenuItems();
    }

    // Enables/disables scale option menus
    private void enableOptionsForModel(int model) {
        TextView ledsLabel = mRootView.findViewById(R.id.text_decent_leds);
        SwitchMaterial ledsSwitch = mRootView.findViewById(R.id.switch_decent_leds);
        TextView autoTareLabel = mRootView.findViewById(R.id.text_scale_auto_tare);
        SwitchMaterial autoTareSwitch = mRootView.findViewById(R.id.switch_scale_auto_tare);
        TextView timerLabel = mRootView.findViewById(R.id.text_scale_timer_control);
        SwitchMaterial timerSwitch = mRootView.findViewById(R.id.switch_scale_timer_control);

        // Hide all optional options
        ledsLabel.setVisibility(View.GONE);
        ledsSwitch.setVisibility(View.GONE);
        autoTareLabel.setVisibility(View.GONE);
        autoTareSwitch.setVisibility(View.GONE);
        timerLabel.setVisibility(View.GONE);
        timerSwitch.setVisibility(View.GONE);

        // Enable/disable according to the model
        switch (model) {
            // Model 2 shows only the auto-tare pair.
            case 2:
                autoTareLabel.setVisibility(View.VISIBLE);
                autoTareSwitch.setVisibility(View.VISIBLE);
                break;
            // Model 13 shows the LED, auto-tare and timer-control pairs.
            case 13:   // can tare, toggle leds/timer
                ledsLabel.setVisibility(View.VISIBLE);
                ledsSwitch.setVisibility(View.VISIBLE);
                autoTareLabel.setVisibility(View.VISIBLE);
                autoTareSwitch.setVisibility(View.VISIBLE);
                timerLabel.setVisibility(View.VISIBLE);
                timerSwitch.setVisibility(View.VISIBLE);
                break;
            // Models 14 and 15 show only the auto-tare pair; the timer-control pair stays hidden.
            case 14:   // can tare, toggle timer
            case 15:
                autoTareLabel.setVisibility(View.VISIBLE);
                autoTareSwitch.setVisibility(View.VISIBLE);
                break;
            // Models 5 and 6 show nothing extra and also turn the auto-tare preference off, so a
            // value left from another model does not carry over.
            case 5: case 6:
                mPreferenceHelper.putBoolean("pref_scale_auto_tare_enabled", false);
                break;
            default:
        }
    }

    /**
     * Stores the current time as the replacement date on Set. The guidance label is not updated
     * here and shows the new date only after initOnClickListeners runs again.
     */
    private void showBatteryReplacementDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle("Battery Replacement")
                .setMessage("Set today's date as the latest battery replacement/recharge?")
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        long timeNow = System.currentTimeMillis();
                        mPreferenceHelper.putLong("pref_scale_battery_replaced", timeNow);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The stored pairing array decides the action: when it is absent the device is paired,
     * otherwise the pairing is forgotten. Both confirmations rebuild the screen so the button text
     * flips between Pair and Forget.
     */
    public void manageSensorPairing() {
        final String[] modelData =  mPreferenceHelper.getStringArray("pref_paired_scale_data");

        // Pair
        if (modelData == null) {
            // Pairing needs a connected device, because the stored values come from the live
            // device.
            if (mScaleDevice.isConnected()) {
                AlertHelper.createAlertDialog(getActivity(),
                        "Pair connected device?", "Pair", "Cancel",
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == AlertDialog.BUTTON_POSITIVE) {
                            // Pairs the current device
                            String[] mModelData = { mScaleDevice.getName(),
                                                    mScaleDevice.getAddress(),
                                                    mScaleDevice.getSerial(),
                                                    mScaleDevice.getFirmware() };
                            // Stores name, address, serial and firmware in the order
                            // initOnClickListeners reads them back.
                            mPreferenceHelper.putStringArray("pref_paired_scale_data", mModelData);
                        }
                        // Runs on any dialog button, not only the positive one.
                        initOnClickListeners();
                    }
                });
            } else {
                // An informational dialog with no buttons or listener, so nothing changes.
                AlertHelper.createAlertDialog(getActivity(),
                        "Pairing\nThis action requires a connected device.", null, null, null);
            }
        } else {   // Forget
            AlertHelper.createAlertDialog(getActivity(),
                    "Forget paired device?", "Forget", "Cancel",
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (item == AlertDialog.BUTTON_POSITIVE) {
                        // Removes pairing
                        mPreferenceHelper.removeKey("pref_paired_scale_data");
                    }
                    initOnClickListeners();
                }
            });
        }
    }

    /**
     * Logs the URL and response, then rebuilds the whole screen from preferences and device state.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnHttpEvent event) {
        URL url = event.getURL();
        String response = event.getResponse();

        Log.v(TAG, url + ", " + response);

        initOnClickListeners();
    }

    /**
     * EventBus calls this on the posting thread by default, so every UI change is handed to
     * runOnUiThread. Only events whose source is 1 are handled.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnSensorEvent event) {
        int event_type = event.getAction();
        int event_target = event.getSource();

        if (event_target != 1) {   // ignore events for the other sensor
            return;
        }
        switch (event_type) {
            // Action 2 sets the connected icon, but only if the device really reports a connection
            // when the runnable runs.
            case 2:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mScaleDevice != null && mScaleDevice.isConnected()) {
                            // Connected
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_connected_24dp);
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(
                                    ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight)));
                        }
                    }
                });
                break;
            // Action 4 refreshes the address and battery fields from the device and sets the
            // default black icon.
            case 4:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSensorInfo(true);
                        if (mScaleDevice != null) {
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_24dp);
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(
                                    ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.md_black_1000)));

                        }
                    }
                });
                break;
            // Action 13 only refreshes the address and battery fields.
            case 13:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSensorInfo(false);
                    }
                });
                break;
            // Action 8 sets the scanning icon with the secondary text colour.
            case 8:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mScaleDevice != null) {
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_scanning_24dp);
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(
                                    ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.textColorSecondary)));
                        }
                    }
                });
                break;
            // Action 11 resets the icon only when the device is no longer connected and its
            // connection state is not 2.
            case 11:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mScaleDevice != null && !mScaleDevice.isConnected()) {
                            if (mScaleDevice.getConnectionState() != 2) {
                                // Disconnect was completed
                                mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_24dp);
                                mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(
                                        ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.md_black_1000)));
                            }
                        }
                    }
                });
                break;
            default:
        }
    }

    /**
     * Connected is applied after scanning, so it wins if both are true. If neither is true, the
     * icon is left as it was.
     */
    private void updateMenuItems() {
        if (mScaleDevice.isScanning()) {
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_scanning_24dp);
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.textColorSecondary)));
        }

        if (mScaleDevice.isConnected()) {   // connected
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_connected_24dp);
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight)));
        }
    }

    /**
     * Returns early when the fragment is not attached. Otherwise it always takes the address from
     * the live device, replacing any stored paired address shown by initOnClickListeners, and
     * applies the same battery rule as initOnClickListeners.
     */
    private void updateSensorInfo(boolean clear) {
        if (getContext() == null) {   // not attached
            return;
        }

        // Device address
        final TextInputEditText sensorIdentifierInput = (TextInputEditText) mRootView.findViewById(R.id.input_sensor_identifier);
        sensorIdentifierInput.setText(mScaleDevice.getAddress());

        // Battery info
        final TextInputEditText sensorBatteryInput = (TextInputEditText) mRootView.findViewById(R.id.input_sensor_battery);
        if (mScaleDevice.getPower() == 0 && mScaleDevice.getBattery() != 0.0f) {
            sensorBatteryInput.setText(mScaleDevice.getBatteryInfo());
        } else {
            sensorBatteryInput.setText("");
        }
    }

    private void showDecentCommandsPopup() {
        // Skips the popup while the activity is finishing. Both other popups use the same guard.
        if (getActivity().isFinishing()) {
            return;   // in case the activity is already being closed
        }
        // Builds a popup of four buttons for model 13 and stores it in mAlertPopup, so the button
        // handlers can relabel buttons on the popup currently shown.
        AlertPopup alertPopup = new AlertPopup(getActivity(), false);
        alertPopup.setImage(R.drawable.ic_help_bluetooth_24dp);
        alertPopup.setTitle("Device commands");
        alertPopup.setMessage("Decent scale");
        alertPopup.setButtonText(0, "Tare");
        alertPopup.setButtonOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mScaleDevice.tare(true);
            }
        });
        alertPopup.setButtonText(1, "Leds toggle");
        alertPopup.setButtonOnClickListener(1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends one of two commands depending on mScaleDisplayState, then flips the state,
                // so presses alternate 0 to 1 to 0.
                if (mScaleDisplayState == 0) {
                    byte[] command1 = {};
                    mScaleDevice.sendCommand(command1);
                    mScaleDisplayState = 1;
                    mAlertPopup.setButtonText(1, "Leds toggle");
                } else {
                    byte[] command1 = {};
                    mScaleDevice.sendCommand(command1);
                    mScaleDisplayState = 0;
                    mAlertPopup.setButtonText(1, "Leds toggle");
                }
            }
        });
        alertPopup.setButtonText(2, "Timer toggle");
        alertPopup.setButtonOnClickListener(2, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Timer state 1 sends two commands and moves to 3; state 3 sends one command and
                // moves to 1; any other state sends one command and moves to 3.
                int timerState = mScaleDevice.getTimerState();
                switch (timerState) {
                    case 1:
                        byte[] command1 = {};
                        mScaleDevice.sendCommand(command1);
                        byte[] command2 = {};
                        mScaleDevice.sendCommand(command2);
                        mScaleDevice.setTimerState(3);
                        mAlertPopup.setButtonText(2, "Timer toggle");
                        break;
                    case 3:
                        byte[] command4 = {};
                        mScaleDevice.sendCommand(command4);
                        mScaleDevice.setTimerState(1);
                        mAlertPopup.setButtonText(2, "Timer toggle");
                        break;
                    default:
                        byte[] command3 = {};
                        mScaleDevice.sendCommand(command3);
                        mScaleDevice.setTimerState(3);
                        break;
                }
            }
        });
        alertPopup.setButtonText(3, "Custom");
        alertPopup.setButtonOnClickListener(3, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the hex entry dialog with an empty field, then hides this popup and clears
                // mAlertPopup.
                showCustomCommandDialog(null);
                alertPopup.hide();
                mAlertPopup = null;
            }
        });
        mAlertPopup = alertPopup;
        alertPopup.show();
    }

    private void showAcaiaCommandsPopup() {
        if (getActivity().isFinishing()) {
            return;   // in case the activity is already being closed
        }
        // Builds a popup of four buttons for models 14 and 15. Timer actions go through timer()
        // codes instead of raw bytes.
        AlertPopup alertPopup = new AlertPopup(getActivity(), false);
        alertPopup.setImage(R.drawable.ic_help_bluetooth_24dp);
        alertPopup.setTitle("Device commands");
        alertPopup.setMessage("Acaia scale");
        alertPopup.setButtonText(0, "Tare");
        alertPopup.setButtonOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mScaleDevice.tare(true);
            }
        });
        alertPopup.setButtonText(1, "Timer toggle");
        alertPopup.setButtonOnClickListener(1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Timer state 1 calls timer(2) and moves to 3; state 3 calls timer(0) and moves to
                // 1; any other state calls timer(2) and moves to 3.
                int timerState = mScaleDevice.getTimerState();
                switch (timerState) {
                    case 1:
                        mScaleDevice.timer(2);
                        mScaleDevice.setTimerState(3);
                        mAlertPopup.setButtonText(1, "Timer toggle");
                        break;
                    case 3:
                        mScaleDevice.timer(0);
                        mScaleDevice.setTimerState(1);
                        mAlertPopup.setButtonText(1, "Timer toggle");
                        break;
                    default:
                        mScaleDevice.timer(2);
                        mScaleDevice.setTimerState(3);
                        break;
                }
            }
        });
        alertPopup.setButtonText(2, "Timer reset");
        alertPopup.setButtonOnClickListener(2, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int timerState = mScaleDevice.getTimerState();
                // Reset calls timer(7) only when the timer state is 1; in every other state the
                // press does nothing.
                if (timerState == 1) {
                    mScaleDevice.timer(7);
                }
            }
        });
        alertPopup.setButtonText(3, "Sound toggle");
        alertPopup.setButtonOnClickListener(3, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mScaleDevice.sound();
            }
        });
        mAlertPopup = alertPopup;
        alertPopup.show();
    }

    private void showDeviceErrorPopup() {
        if (getActivity().isFinishing()) {
            return;   // in case the activity is already being closed
        }
        // A popup that times out after 2000, with a null text for its only button.
        AlertPopup alertPopup = new AlertPopup(getActivity(), false);
        alertPopup.setTimeout(2000);
        alertPopup.setImage(R.drawable.ic_help_bluetooth_24dp);
        alertPopup.setTitle("Device commands");
        alertPopup.setMessage("Connection required");
        alertPopup.setButtonText(0, null);
        mAlertPopup = alertPopup;
        alertPopup.show();
    }

    /**
     * The model is read once when the dialog opens, so the title, the input reset and the send
     * logic keep using it even if the model changes while the dialog is open.
     */
    private void showCustomCommandDialog(final String command) {
        final int model = mScaleDevice.getModel();

        // Allow user input as hexadecimal in auto UPPERCASE
        InputFilter hexCommandFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                if (source.length() > 12) {   // command can at most have 6 bytes
                    return "";
                } else if (source.length() == 0) {
                    if (mAlertDialog != null) {   // reset title
                        switch (model) {
                            case 13:
                                mAlertDialog.setTitle(LayoutHelper.getSpannableTitle(getContext(),
                                        "Enter command\nLast byte (XOR) calculated automatically", 0.75f));
                                break;
                            case 14:
                            case 15:
                                mAlertDialog.setTitle(LayoutHelper.getSpannableTitle(getContext(),
                                        "Enter command\nChecksum calculated automatically", 0.75f));
                                break;
                            default:
                        }
                    }
                }

                Pattern pattern = Pattern.compile("^\\p{XDigit}+$");
                StringBuilder accepted = new StringBuilder();
                for (int i = start; i < end; i++) {
                    // A character is kept only if it passes the first check and also matches the
                    // ASCII hex pattern, so in effect only 0-9, a-f and A-F get through. One bad
                    // character blocks the whole insertion, and accepted text is upper-cased, so
                    // "1a" becomes "1A".
                    if (Character.isLetterOrDigit(source.charAt(i)) ||
                            Character.isSpaceChar(source.charAt(i)) ||
                            source.charAt(i) == '-' || source.charAt(i) == '.' || source.charAt(i) == '!') {
                        if (pattern.matcher(String.valueOf(source.charAt(i))).matches()) {
                            accepted.append(source.charAt(i));   // only hex digits allowed
                        } else {
                            return "";
                        }
                    } else {
                        return "";   // input rejected
                    }
                }
                return accepted.toString().toUpperCase();    // input accepted
            }
        };

        // Construct the form dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        // Model 13 and models 14 and 15 get different prompts; any other model gets a dialog with
        // no title.
        switch (model) {
            case 13:
                builder.setTitle(LayoutHelper.getSpannableTitle(
                        getContext(),
                        "Enter command\nLast byte (XOR) calculated automatically", 0.75f));
                break;
            case 14:
            case 15:
                builder.setTitle(LayoutHelper.getSpannableTitle(
                        getContext(),
                        "Enter command\nChecksum calculated automatically", 0.75f));
                break;
            default:
        }

        // Set up the inputs
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Side margins come from a dimension resource so the field lines up with the dialog.
        params.leftMargin = this.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = this.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        final EditText editText = new EditText(getActivity());
        editText.setSingleLine();
        editText.setLayoutParams(params);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setFilters(new InputFilter[] { hexCommandFilter });
        // Starts from the given command, or an empty field when it is null.
        editText.setText(command != null ? command : "");

        LinearLayout container = new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(12, 12, 12, 12);
        container.addView(editText);
        builder.setView(container);

        // Set up the buttons
        builder.setNeutralButton("Send", null);
        builder.setPositiveButton("Hide", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancels through the field and clears it, so later filter calls find no dialog to
                // retitle.
                mAlertDialog.cancel();
                mAlertDialog = null;
            }
        });

        // Show the alert dialog
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // getButton only returns a button after show(), so the listener is replaced after showing.
        // The field is set first so the Send handler and the filter can retitle this dialog.
        mAlertDialog = alertDialog;   // before overriding the button's implementation

        // Override the Send button's listener so that the dialog stays open
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] newCmd;

                // Try to interpret the string as a bytes array
                String input = editText.getText().toString();
                Log.v(TAG, "/HEX " + input);
                // Parses the typed hex text into bytes; the 2 is passed as given.
                byte[] cmd = StringHelper.hexStringToByteArray(input, 2);

                switch (model) {
                    case 13:
                        // Model 13 builds a seven-byte buffer: up to six parsed bytes at the
                        // start, with any unused positions left zero. If the parse yields two
                        // bytes, positions 2 to 5 stay zero, and any bytes past six are dropped.
                        newCmd = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                                (byte) 0x00, (byte) 0x00, (byte) 0x00 };   // full length + XOR placeholder
                        // The last byte is reserved for the XOR
                        System.arraycopy(cmd, 0, newCmd, 0, Math.min(cmd.length, 6));

                        // XOR
                        newCmd[6] = (byte) ArrayHelper.getXOR(newCmd, 6);
                        // The same bytes are formatted twice: one form goes to the log and the
                        // other goes into the title.
                        String checkSum = StringHelper.bytesToString(newCmd, true);
                        Log.v(TAG, "/RAW_CMD " + checkSum);

                        // Show command and checksum in the title label
                        String checkSumString = StringHelper.bytesToString(newCmd, false);
                        mAlertDialog.setTitle(LayoutHelper.getSpannableTitle(
                                getContext(), "Command sent\n" + checkSumString, 0.75f));

                        // The title shows the command even when the scale has disconnected; only
                        // the send is skipped.
                        if (mScaleDevice.isConnected()) {   // in case the scale was disconnected
                            mScaleDevice.sendCommand(newCmd);
                        }

                        break;
                    case 14:
                    case 15:
                        // Models 14 and 15 send the parsed bytes as they are, with nothing added
                        // in this method. A command goes out only while connected and only when
                        // more than one byte was parsed. Any other model has no case here, so Send
                        // does nothing.
                        newCmd = cmd;

                        checkSum = StringHelper.bytesToString(newCmd, false);
                        mAlertDialog.setTitle(LayoutHelper.getSpannableTitle(
                                getContext(), "Command sent\n" + checkSum, 0.75f));

                        if (mScaleDevice.isConnected() && newCmd.length > 1) {   // in case the scale was disconnected
                            mScaleDevice.sendCommand(newCmd);
                        }

                        break;
                }
            }
        });
    }

}
