/*
 * Shows and edits refractometer settings: the paired device, the model, battery details and the
 * maximum temperature deviation, kept in preferences through PreferenceHelper and read from the
 * shared Refractometer instance. onCreateView inflates the layout, wires the toolbar menu and
 * calls initOnClickListeners, which reads the preferences, fills the fields and attaches handlers.
 * The model, pairing and temperature handlers call initOnClickListeners again so the screen
 * redraws from the stored values. Between onStart and onStop the fragment is registered on the
 * default EventBus, and onEvent turns sensor events from source 5 into toolbar icon and field
 * updates on the UI thread.
 */
package se.jalnobex.espressolog.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.qrcode.QRCodeScanner;
import se.jalnobex.espressolog.android.refractometer.Refractometer;
import se.jalnobex.espressolog.android.ui.CustomNumberPickerDialogFragment;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.history.LogTypes;

public class RefractometerFragment extends Fragment
{
    /**
     * Log tag used by the Log.v calls in the lifecycle methods and the model picker.
     */
    private static final String TAG = "RefractometerFragment";

    /**
     * Set in onCreateView; every findViewById in the other methods goes through it, so they rely
     * on onCreateView having run first.
     */
    private View mRootView;
    private Toolbar mToolbar;

    /**
     * Taken from Refractometer.getInstance() in onCreateView; this fragment only reads its state
     * and sets its model.
     */
    private Refractometer mRefractometer;
    private PreferenceHelper mPreferenceHelper;

    public RefractometerFragment() {}

    /**
     * The hosting activity must implement this, because the toolbar navigation click casts
     * getActivity() to it and a non-implementing activity throws ClassCastException.
     */
    public interface OnRefractometerSettingsFragmentInteractionListener
    {
        void onRefractometerSettingsFragmentTitleClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_sensor_refractometer, container, false);
        // Tapping empty space in the layout closes the soft keyboard.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutHelper.hideKeyboardFromView(getContext(), mRootView);
            }
        });

        Toolbar toolbar = mRootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setPadding(4, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OnRefractometerSettingsFragmentInteractionListener)getActivity()).onRefractometerSettingsFragmentTitleClick();
            }
        });
        mToolbar = toolbar;
        // Both fields must be set before initOnClickListeners below, which reads preferences and
        // the refractometer.
        mPreferenceHelper = new PreferenceHelper(getContext());
        mRefractometer = Refractometer.getInstance();
        toolbar.inflateMenu(R.menu.menu_sensors);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                // SINGLE_TOP with CLEAR_TOP reuses a scanner already in the task and clears the
                // activities above it instead of stacking another copy.
                if (menuItem.getItemId() == R.id.action_scan) {
                    Intent intent = new Intent(getActivity(), QRCodeScanner.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                // Posts one sensor event chosen by state, with connected checked before scanning:
                // action 3 when connected, 10 when scanning, otherwise 1, each with target 5.
                if (menuItem.getItemId() == R.id.action_bluetooth) {
                    if(mRefractometer != null) {
                        if (mRefractometer.isConnected()) {
                            ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(3);
                            event.setTarget(5);
                            EventBus.getDefault().post(event);
                        } else if (mRefractometer.isScanning()) {
                            ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(10);
                            event.setTarget(5);
                            EventBus.getDefault().post(event);
                        } else {
                            ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(1);
                            event.setTarget(5);
                            EventBus.getDefault().post(event);
                        }
                    }
                }

                // HELP
                if (menuItem.getItemId() == R.id.show_help) {
                    Intent intent = new Intent(getActivity(), HelpActivity.class);
                    // The help screen is opened at section 9.
                    intent.putExtra("EXTRA_SECTION", 9);
                    startActivity(intent);
                }

                // Returns true for every item, so clicks on ids not matched above are still
                // consumed.
                return true;
            }
        });
        // Sets the connected icon at creation, because onEvent only receives events posted after
        // registration in onStart.
        if (mRefractometer.isConnected()) {
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_connected_24dp);
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight)));
        }
        initOnClickListeners();
        // Runs after initOnClickListeners so the hardware text from updateSensorInfo replaces the
        // firmware text set there.
        if (mRefractometer.isConnected()) {
            updateSensorInfo(false);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "ON_START");
        // Registration is paired with unregistering in onStop, so onEvent only runs while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "ON_STOP");
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds the whole settings view from preferences and can be called any number of times;
     * each setOnClickListener replaces the previous listener rather than adding one.
     */
    public void initOnClickListeners() {
        Menu menu = mToolbar.getMenu();
        menu.findItem(R.id.action_commands).setVisible(false);

        // The stored model is an index into LogTypes.SOURCE_NAMES, defaulting to 0, and drives
        // both the model text and the checked row in the picker.
        int model = mPreferenceHelper.getInt("pref_refractometer_model", 0);
        final TextView connectionLabel = mRootView.findViewById(R.id.sensor_connection_type);
        connectionLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manageSensorPairing();
            }
        });
        // With no stored pairing the fields show the live refractometer's name, address, serial
        // and firmware, and the label offers Pair; otherwise it offers Forget, matching the
        // branches in manageSensorPairing.
        String[] deviceInfo = mPreferenceHelper.getStringArray("pref_paired_refractometer_data");
        if(deviceInfo == null) {
            deviceInfo = new String[] {
                    mRefractometer.getName(),
                    mRefractometer.getAddress(),
                    mRefractometer.getSerial(),
                    mRefractometer.getFirmware()
            };
            connectionLabel.setText("Pair");
        } else {
            connectionLabel.setText("Forget");
        }
        // We have a list of labels -> index
        final LinkedHashMap<String, Integer> SOURCES = new LinkedHashMap<>();
        for(int i = 0; i < LogTypes.SOURCE_NAMES.length; i++) {
            SOURCES.put(LogTypes.SOURCE_NAMES[i], i);
        }
        // The picker offers only three entries, the names at indices 0, 16 and 18.
        final String[] refractometerSources = new String[] {
            LogTypes.SOURCE_NAMES[0],
            LogTypes.SOURCE_NAMES[16],
            LogTypes.SOURCE_NAMES[18]
        };

        // Position of the stored model within the three entries, used as the checked row; model 16
        // gives 1, and a model outside 0, 16 and 18 gives -1.
        int activeSource = Arrays.asList(refractometerSources).indexOf(LogTypes.SOURCE_NAMES[model]);
        final TextInputEditText hardwareInput = mRootView.findViewById(R.id.input_sensor_hardware);
        // The fields are made non-focusable so they only display values and taps reach their click
        // listeners instead of opening the keyboard.
        hardwareInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hardwareInput.setFocusable(false);
        hardwareInput.setFocusableInTouchMode(false);
        // Index 3 holds the firmware, from the stored pairing or from the live device.
        hardwareInput.setText(deviceInfo[3]); // Firmware
        hardwareInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to do here.
            }
        });

        final TextInputEditText sensorModel = mRootView.findViewById(R.id.input_sensor_model);
        sensorModel.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        sensorModel.setFocusable(false);
        sensorModel.setFocusableInTouchMode(false);
        sensorModel.setText(LogTypes.SOURCE_NAMES[model]);
        sensorModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // activeSource is read when the dialog opens, so it reflects the model from the
                // most recent initOnClickListeners call.
                AlertHelper.createAlertDialogWithRadioButton(getActivity(), "Refractometer model", refractometerSources, activeSource, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int item) {
                        // Turns the row back into a source index, for example row 2 maps to the
                        // name at 18 and stores model 18 with support true, while row 0 stores 0
                        // with support false.
                        int source = SOURCES.get(refractometerSources[item]);
                        Log.v(TAG, "source = " + source);
                        mPreferenceHelper.putInt("pref_refractometer_model", source);
                        mPreferenceHelper.putBoolean("pref_refractometer_support", source > 0);
                        mRefractometer.setModel(source);
                        // Two events announce the model change after the preference and the
                        // refractometer are updated.
                        EventBus.getDefault().post(new ApplicationEvent.OnServiceEvent(5, 2));
                        EventBus.getDefault().post(new ApplicationEvent.OnEvent(5, 5));
                        // Reloading refreshes the model text and recomputes activeSource for the
                        // next opening of the dialog.
                        initOnClickListeners(); // Reload
                        di.dismiss();
                    }
                });
            }
        });
        final TextInputEditText batteryInput = mRootView.findViewById(R.id.input_sensor_battery);
        batteryInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        batteryInput.setFocusable(false);
        batteryInput.setFocusableInTouchMode(false);
        batteryInput.setText(mRefractometer.getBatteryChargeInfo());
        batteryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The battery field itself is read-only; tapping it only offers to record a
                // replacement date.
                showBatteryReplacementDialog();
            }
        });
        TextView refractometerBatteryInfo = mRootView.findViewById(R.id.text_sensor_info);
        // A stored value of 0, the default, means no replacement date was recorded, so the message
        // is shown only for positive values.
        long batteryReplaced = mPreferenceHelper.getLong("pref_refractometer_battery_replaced", 0);
        if(batteryReplaced > 0) {
            refractometerBatteryInfo.setText("Last battery replacement/recharge\nwas " + CalendarHelper.getTimeAgo(System.currentTimeMillis(), batteryReplaced) + ".");
        }
        // Stored in tenths of a degree
        final float temperatureDeviationMax = mPreferenceHelper.getInt("pref_refractometer_max_temp_deviation", 4) / 10f;
        final TextView refractometerTemperatureDeviationLabel = mRootView.findViewById(R.id.title_refractometer_temp_deviation);
        refractometerTemperatureDeviationLabel.setText(LayoutHelper.getFormattedSettingsLabelText(getContext(), "Temperature deviation\nMaximum temperature deviation between measurements related to calibration."));
        TextView refractometerTemperatureDeviationMax = mRootView.findViewById(R.id.refractometer_temp_deviation);
        String temperatureString = temperatureDeviationMax + " \u00B0C";
        refractometerTemperatureDeviationMax.setText(temperatureString);
        refractometerTemperatureDeviationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomNumberPickerDialogFragment numberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                Bundle args = new Bundle();
                // The picker gets the current value as text, a request key for the result, and 2
                // and 9 as its integer and decimal limits.
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", String.valueOf(temperatureDeviationMax));
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_TEMP_DEVIATION");
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_TEMP_DEVIATION);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_FRAGMENT);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", 2);
                args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_DECIMAL_MAX", 9);
                numberPickerDialogFragment.setArguments(args);
                // The listener is keyed by the same request key passed to the dialog and tied to
                // the view lifecycle, so it is dropped when the view is destroyed; setting it
                // again on each tap replaces the earlier one.
                getActivity().getSupportFragmentManager().setFragmentResultListener("DIALOG_TEMP_DEVIATION", getViewLifecycleOwner(), new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle)
                    {
                        float selected = bundle.getFloat("se.jalnobex.espressolog.dialog.fragment.DIALOG_SELECTED_VALUE");
                        // Converted back to tenths; the int cast truncates toward zero, so any
                        // part below a tenth is dropped.
                        mPreferenceHelper.putInt("pref_refractometer_max_temp_deviation", (int) (selected * 10));
                        initOnClickListeners(); // Reload
                    }
                });
                numberPickerDialogFragment.show(getActivity().getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });
        // Every reload ends by syncing the Bluetooth icon with the refractometer's current state.
        updateMenuItems();
    }

    /**
     * Stores the current time as the replacement date; the fields are not reloaded here, so the
     * "last battery replacement" text changes on the next initOnClickListeners call.
     */
    private void showBatteryReplacementDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle("Battery Replacement")
                .setMessage("Set today's date as the latest battery replacement/recharge?")
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long currentTimeMillis = System.currentTimeMillis();
                        mPreferenceHelper.putLong("pref_refractometer_battery_replaced", currentTimeMillis);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Without stored pairing it offers to pair the connected device or explains that a connection
     * is needed; with stored pairing it offers to forget it.
     */
    public void manageSensorPairing() {
        String[] deviceInfo = mPreferenceHelper.getStringArray("pref_paired_refractometer_data");
        if(deviceInfo == null) {
            if(mRefractometer.isConnected()) {
                AlertHelper.createAlertDialog(getActivity(), "Pair connected device?", "Pair", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int option) {
                        if(option == DialogInterface.BUTTON_POSITIVE) {
                            // Stored in the same order that initOnClickListeners reads back: name,
                            // address, serial, firmware.
                            String[] connectedInfo = new String[]{
                                    mRefractometer.getName(),
                                    mRefractometer.getAddress(),
                                    mRefractometer.getSerial(),
                                    mRefractometer.getFirmware()};
                            mPreferenceHelper.putStringArray("pref_paired_refractometer_data", connectedInfo);
                        }
                        // Reloads after either button, so the Pair or Forget label always matches
                        // the stored state.
                        initOnClickListeners(); // Reload
                    }
                });
            } else {
                // Information only: no buttons and no listener, so nothing is stored.
                AlertHelper.createAlertDialog(getActivity(), "Pairing\nThis action requires a connected device.", null, null, null);
            }
        } else {
            AlertHelper.createAlertDialog(getActivity(), "Forget paired device?", "Forget", "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int option) {
                    if(option == DialogInterface.BUTTON_POSITIVE) {
                        // Removing the key makes initOnClickListeners fall back to the live device
                        // details and show Pair.
                        mPreferenceHelper.removeKey("pref_paired_refractometer_data");
                    }
                    initOnClickListeners(); // Reload
                }
            });
        }
    }

    private void updateSensorInfo(boolean enableInputs) {
        // Returns early when the fragment has no context, for example when an event arrives after
        // it is detached.
        if(getContext() == null) {
            return;
        }
        final TextInputEditText hardwareInput = mRootView.findViewById(R.id.input_sensor_hardware);
        // Overwrites the firmware text set in initOnClickListeners with the hardware value.
        hardwareInput.setText(mRefractometer.getHardware()); // Hardware

        final TextInputEditText batteryInput = mRootView.findViewById(R.id.input_sensor_battery);
        batteryInput.setText(mRefractometer.getBatteryChargeInfo());
        batteryInput.setFocusable(false);
        batteryInput.setFocusableInTouchMode(false);
    }

    /**
     * Subscribe without a thread mode runs on the posting thread, so each case moves its view work
     * to the UI thread with runOnUiThread; action values not listed are ignored.
     */
    @Subscribe
    public void onEvent(@NonNull ApplicationEvent.OnSensorEvent event) {
        final int action = event.getAction();

        // Only handle events from the refractometer
        if(event.getSource() != 5) {
            return;
        }
        switch(action)
        {
            case 8:
                // Action 8 shows the scanning icon with the secondary text tint.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mRefractometer != null) {
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_scanning_24dp);
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),R.color.textColorSecondary)));
                        }
                    }
                });
                break;
            case 4:
                // Action 4 refreshes the fields and restores the plain icon in black.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSensorInfo(true);
                        if(mRefractometer != null) {
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_24dp);
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.md_black_1000)));
                        }
                    }
                });
                break;
            case 2:
                // Action 2 shows the connected icon only if the refractometer still reports
                // connected when the runnable runs.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mRefractometer != null && mRefractometer.isConnected()) {
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_connected_24dp);
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight)));
                        }
                    }
                });
                break;
            case 11:
                // Action 11 restores the plain icon only when the device is not connected and its
                // connection state is not 2.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mRefractometer != null && !mRefractometer.isConnected() && mRefractometer.getConnectionState() != 2) {
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_24dp);
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.md_black_1000)));
                        }
                    }
                });
                break;
            case 13:
                // Action 13 refreshes the hardware and battery fields only.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSensorInfo(false);
                    }
                });
                break;
        }
    }

    /**
     * Applies the scanning icon, then the connected icon, so connected wins if both are reported;
     * with neither, the icon is left unchanged.
     */
    private void updateMenuItems() {
        if(mRefractometer.isScanning()) {
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_scanning_24dp);
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),R.color.textColorSecondary)));
        }
        if(mRefractometer.isConnected()) {
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_connected_24dp);
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight)));
        }
    }
}
