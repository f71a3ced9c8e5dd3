/*
 * Shows and edits the settings of a Senstat pressure transducer: model, pairing, battery status,
 * automatic shot recording and data rate. onCreateView builds the toolbar and calls
 * initOnClickListeners, which reads preferences and the shared Senstat singleton to fill the
 * fields and attach their listeners. Model, pairing and data-rate changes write a preference and
 * then call initOnClickListeners again, so the views are redrawn from the stored values. Between
 * onStart and onStop the fragment is registered on the default EventBus. Sensor events with source
 * 3 or 4 then switch the toolbar Bluetooth icon and refresh the identifier and battery fields on
 * the UI thread.
 */
package se.jalnobex.espressolog.android;

import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.senstat.Senstat;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.StringPickerDialogFragment;
import se.jalnobex.espressolog.android.ui.history.LogTypes;

/**
 * The hosting activity must implement OnTransducerSettingsFragmentInteractionListener, because the
 * toolbar navigation click casts getActivity() to it.
 */
public class TransducerFragment extends Fragment {
    private static final String TAG = TransducerFragment.class.getSimpleName();

    private View mRootView;
    private Toolbar mToolbar;

    /**
     * Process-wide device from Senstat.getInstance(); its connected and scanning state decide both
     * the toolbar icon and which event the Bluetooth menu action posts.
     */
    private Senstat mSenstatDevice;
    /**
     * Holds every setting this screen shows, under the pref_transducer_* keys and
     * pref_paired_transducer_data.
     */
    private PreferenceHelper mPreferenceHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sensor_transducer, container,false);
        mRootView = rootView;
        // Tapping empty space in the layout hides the soft keyboard.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutHelper.hideKeyboardFromView(getContext(), mRootView);
            }
        });

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setPadding(4,0,0,0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OnTransducerSettingsFragmentInteractionListener)getActivity()).onTransducerSettingsFragmentTitleClick();
            }
        });
        mToolbar = toolbar;
        mPreferenceHelper = new PreferenceHelper(getContext());

        mSenstatDevice = Senstat.getInstance();

        toolbar.inflateMenu(R.menu.menu_sensors);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The Bluetooth action posts an OnSensorEvent with target 4, and its action code
                // depends on device state: 3 when connected, 10 while scanning, 1 otherwise.
                // Connection is checked first, so a device that is both connected and scanning
                // posts 3.
                if (item.getItemId() == R.id.action_bluetooth) {
                    if (mSenstatDevice != null) {
                        if (mSenstatDevice.isConnected()) {
                            ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(3);
                            event.setTarget(4);
                            EventBus.getDefault().post(event);
                        } else if (mSenstatDevice.isScanning()) {
                            ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(10);
                            event.setTarget(4);
                            EventBus.getDefault().post(event);
                        } else {
                            ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(1);
                            event.setTarget(4);
                            EventBus.getDefault().post(event);
                        }
                    }
                }

                // Help opens HelpActivity at section 3, passed as the EXTRA_SECTION extra.
                if (item.getItemId() == R.id.show_help) {
                    Intent intent = new Intent(getActivity(),HelpActivity.class);
                    final int helpSection = 3;
                    intent.putExtra("EXTRA_SECTION", helpSection);
                    startActivity(intent);
                }
                // Returning true marks every menu click as handled, including items that match
                // neither branch.
                return true;
            }
        });
        // Sets the connected icon straight away; updateMenuItems, run at the end of
        // initOnClickListeners, repeats the same check.
        if (mSenstatDevice.isConnected()) {
            // Show connected state
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_connected_24dp);
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight)));
        }

        initOnClickListeners();

        // Fills the identifier and battery fields from the live device, replacing the values
        // initOnClickListeners has just taken from the stored pairing.
        if (mSenstatDevice.isConnected()) {
            updateSensorInfo(false);
        }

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

        // Registering here and unregistering in onStop means the @Subscribe methods below only
        // receive events while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "ON_STOP");

        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds the whole screen from preferences and the device. It runs again after model,
     * pairing, data-rate and HTTP changes, and each call sets new listeners that replace the
     * earlier ones on the same views.
     */
    public void initOnClickListeners() {
        mToolbar.getMenu().findItem(R.id.action_commands).setVisible(false);
        mToolbar.getMenu().findItem(R.id.action_scan).setVisible(false);

        // The stored model is an index into LogTypes.SOURCE_NAMES, and it is 0 when nothing has
        // been saved.
        int sensorModel = mPreferenceHelper.getInt("pref_transducer_model",0);

        /* Pairing */
        TextView pairingView = mRootView.findViewById(R.id.sensor_connection_type);
        pairingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageSensorPairing();
            }
        });
        // When no paired device is stored, the fields fall back to the live device's name,
        // address, serial and firmware, and the button offers Pair. Otherwise the button offers
        // Forget. In both cases element 1, the address, is what the identifier field shows.
        String[] pairedSensor = mPreferenceHelper.getStringArray("pref_paired_transducer_data");
        if (pairedSensor == null) {
            pairedSensor = new String[]{mSenstatDevice.getName(), mSenstatDevice.getAddress(), mSenstatDevice.getSerial(), mSenstatDevice.getFirmware()};
            pairingView.setText("Pair");
        } else {
            pairingView.setText("Forget");
        }

        // Maps each source name to its index in SOURCE_NAMES, so a dialog choice can be turned
        // back into a source number. If two names were equal, the later index would win.
        final HashMap SOURCES = new LinkedHashMap();
        for (int i = 0; i < LogTypes.SOURCE_NAMES.length; i++) SOURCES.put(LogTypes.SOURCE_NAMES[i],i);

        // Only three models are offered: SOURCE_NAMES entries 0, 11 and 12, in that order.
        String[] sensorModels = new String[] {
                LogTypes.SOURCE_NAMES[0],
                LogTypes.SOURCE_NAMES[11],
                LogTypes.SOURCE_NAMES[12],
        };
        // Gives the position of the stored model in the three-entry list, used as the preselected
        // radio button. For example, stored model 11 gives 1, and a stored model not among the
        // three gives -1.
        final int selectedModelIndex = Arrays.asList(sensorModels).indexOf(LogTypes.SOURCE_NAMES[sensorModel]);
        final String[] SENSOR_MODELS = sensorModels;
        TextInputEditText sensorModelEditText = mRootView.findViewById(R.id.input_sensor_model);
        sensorModelEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        sensorModelEditText.setFocusable(false);
        sensorModelEditText.setFocusableInTouchMode(false);
        sensorModelEditText.setText(LogTypes.SOURCE_NAMES[sensorModel]);
        sensorModelEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertHelper.createAlertDialogWithRadioButton(getActivity(), "Transducer model", SENSOR_MODELS, selectedModelIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // Picking a model stores it and sets pref_transducer_support only for a
                        // nonzero source, so entry 0 turns support off. It then pushes the model
                        // to the device and to SensorData slot 3, and posts a service event and an
                        // app event before redrawing.
                        int source = (Integer)SOURCES.get(SENSOR_MODELS[index]);
                        Log.v(TAG, "source = " + source);
                        mPreferenceHelper.putInt("pref_transducer_model", source);
                        mPreferenceHelper.putBoolean("pref_transducer_support", source>0);
                        mSenstatDevice.setModel(source);
                        SensorData.getInstance().setSource(3, source);
                        EventBus.getDefault().post(new ApplicationEvent.OnServiceEvent(3, 2));
                        EventBus.getDefault().post(new ApplicationEvent.OnEvent(5, 3));
                        initOnClickListeners();
                        dialog.dismiss();
                    }
                });
            }
        });

        TextInputEditText sensorIdentifierEditText = mRootView.findViewById(R.id.input_sensor_identifier);
        sensorIdentifierEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        sensorIdentifierEditText.setFocusable(false);
        sensorIdentifierEditText.setFocusableInTouchMode(false);
        // Shows the paired address, or the live device's address when nothing is paired.
        sensorIdentifierEditText.setText(pairedSensor[1]);

        TextInputEditText sensorBatteryEditText = mRootView.findViewById(R.id.input_sensor_battery);
        sensorBatteryEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        sensorBatteryEditText.setFocusable(false);
        sensorBatteryEditText.setFocusableInTouchMode(false);
        // Battery text comes from the live device; tapping the field asks whether to record a
        // battery replacement.
        sensorBatteryEditText.setText(mSenstatDevice.getBatteryInfo());
        sensorBatteryEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBatteryReplacementDialog();
            }
        });

        TextView sensorInfo = mRootView.findViewById(R.id.text_sensor_info);
        long batteryReplaced = mPreferenceHelper.getLong("pref_transducer_battery_replaced", 0);
        // 0 is the default when no replacement was ever stored, so the info text is left as it is
        // in that case.
        if (batteryReplaced > 0) {
            sensorInfo.setText("Last battery replacement/recharge\nwas " + CalendarHelper.getTimeAgo(System.currentTimeMillis(), batteryReplaced) + ".");
        }

        boolean shotRecord = mPreferenceHelper.getBoolean("pref_transducer_shot_auto_recording",false);
        SwitchMaterial switchView = mRootView.findViewById(R.id.switch_shot_auto_recording);
        switchView.setUseMaterialThemeColors(false);
        // The switch only writes its preference; the label beside it opens
        // TransducerShotRecordingActivity.
        switchView.setChecked(shotRecord);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mPreferenceHelper.putBoolean("pref_transducer_shot_auto_recording", isChecked);
            }
        });
        TextView switchTextView = mRootView.findViewById(R.id.text_shot_auto_recording);
        Spannable spannable = LayoutHelper.getFormattedSettingsLabelText(getContext(), getResources().getString(R.string.pref_summary_transducer_shot_auto_recording));
        switchTextView.setText(spannable);
        switchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TransducerShotRecordingActivity.class);
                startActivity(intent);
            }
        });

        // DATA RATE
        final String[] DATA_RATE_VALUES = new String[50];
        int count = 0;
        // Keeps the multiples of 100 below 5000, which gives exactly 50 entries, "0", "100" up to
        // "4900", filling the array.
        for (int rate = 0; rate < 5000; rate++) {
            if ((rate%100)==0) {
                DATA_RATE_VALUES[count++] = String.format("%d",rate);
            }
        }
        int if_data_rate = mPreferenceHelper.getInt("pref_transducer_data_rate", 100);
        // Entry i holds i*100 ms, so the picker index is the rate divided by 100. The default of
        // 100 ms selects index 1, and a stored rate is expected to be a multiple of 100 below
        // 5000.
        final int index = if_data_rate / 100;
        TextView titleDataRate = mRootView.findViewById(R.id.title_transducer_data_rate);
        titleDataRate.setText(LayoutHelper.getFormattedSettingsLabelText(getContext(), "Data rate\nSensor data rate (time interval\nbetween updates) in milliseconds. "));
        TextView summaryDataRate = mRootView.findViewById(R.id.transducer_data_rate);
        summaryDataRate.setText(if_data_rate+" ms");
        titleDataRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String dialogTitle = "Transducer data rate\nSelect data rate in milliseconds.";
                StringPickerDialogFragment stringPicker = new StringPickerDialogFragment(StringPickerDialogFragment.DIALOG_DATA_RATE,StringPickerDialogFragment.PARENT_FRAGMENT,dialogTitle, DATA_RATE_VALUES, index, null, 0);
                Bundle args = new Bundle();
                // This request key must match the key the listener below registers under, or the
                // picked value never reaches it.
                args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_DATA_RATE");
                stringPicker.setArguments(args);
                // Tied to the view lifecycle owner, so the listener is removed when this view is
                // destroyed; registering again for the same key replaces the earlier listener.
                getActivity().getSupportFragmentManager().setFragmentResultListener("DIALOG_DATA_RATE",getViewLifecycleOwner(), new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(String requestKey, Bundle result) {
                        // Converts the picked index back to milliseconds, so index 3 gives 300.
                        // The device is only told when it is connected; otherwise just the
                        // preference changes.
                        int rate = result.getInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_SELECTED_LEFT_VALUE")*100;
                        mPreferenceHelper.putInt("pref_transducer_data_rate", rate);
                        if (mSenstatDevice.isConnected()) {
                            mSenstatDevice.setDataRate(rate);
                        }
                        initOnClickListeners();
                    }
                });
                stringPicker.show(getActivity().getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.STRING_PICKER");
            }
        });

        // UPDATE THE MENU ITEMS HERE
        updateMenuItems();
    }

    /**
     * Set stores the current time in milliseconds as pref_transducer_battery_replaced. The info
     * label shows the new elapsed time the next time initOnClickListeners runs, because this
     * dialog does not redraw the screen.
     */
    private void showBatteryReplacementDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext())
                .setTitle("Battery Replacement")
                .setMessage("Set today's date as the latest battery replacement/recharge?")
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        long today = System.currentTimeMillis();
                        mPreferenceHelper.putLong("pref_transducer_battery_replaced", today);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        dialogBuilder.show();
    }

    /**
     * Acts as a Pair or Forget toggle, chosen by whether pref_paired_transducer_data exists.
     * Pairing needs a connected device and stores its name, address, serial and firmware in that
     * order, matching the fallback array built in initOnClickListeners.
     */
    public void manageSensorPairing() {
        String[] pairedSensor = mPreferenceHelper.getStringArray("pref_paired_transducer_data");
        if (pairedSensor == null) {
            if (mSenstatDevice.isConnected()) {
                AlertHelper.createAlertDialog(getActivity(), "Pair connected device?", "Pair", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // -1 is DialogInterface.BUTTON_POSITIVE. Any button still redraws the
                        // screen, which updates the Pair or Forget label.
                        if (i == -1) {
                            String[] device = new String[]{mSenstatDevice.getName(), mSenstatDevice.getAddress(), mSenstatDevice.getSerial(), mSenstatDevice.getFirmware()};
                            mPreferenceHelper.putStringArray("pref_paired_transducer_data", device);
                        }
                        initOnClickListeners();
                    }
                });
            } else {
                // Without a connection only an informational dialog appears, with no buttons or
                // callback.
                AlertHelper.createAlertDialog(getActivity(), "Pairing\nThis action requires a connected device.", null, null, null);
            }
        } else {
            AlertHelper.createAlertDialog(getActivity(), "Forget paired device?", "Forget", "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == -1) {
                        mPreferenceHelper.removeKey("pref_paired_transducer_data");
                    }
                    initOnClickListeners();
                }
            });
        }
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnHttpEvent event) {
        // The response is only logged; the visible effect is the redraw.
        final URL url = event.getURL();
        final String response = event.getResponse();
        Log.v(TAG, url + ", " + response);
        initOnClickListeners();
    }

    @Subscribe
    public void onEvent(final ApplicationEvent.OnSensorEvent event) {
        // Only events with source 3 or 4 are handled, and action codes not listed in the switch
        // are ignored. EventBus delivers on the posting thread by default, so each view change is
        // wrapped in runOnUiThread.
        int action = event.getAction();
        int source = event.getSource();

        if ((source == 4) || (source == 3)) {
            switch (action) {
                // Action 8 shows the scanning icon with the secondary text tint.
                case 8:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mSenstatDevice != null) {
                                mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_scanning_24dp);
                                mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.textColorSecondary)));
                            }
                        }
                    });
                    break;
                // Action 11 restores the not-connected icon only when the device reports neither
                // isConnected nor BluetoothProfile.STATE_CONNECTED. This keeps a late event from
                // replacing the connected icon.
                case 11:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                if (mSenstatDevice != null && !mSenstatDevice.isConnected() && mSenstatDevice.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                                    // Use <Not connected> icon
                                    mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_24dp);
                                    mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.md_black_1000)));
                                }
                        }
                    });
                    break;
                // Action 4 refreshes the fields from the device and always sets the not-connected
                // icon.
                case 4:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                // Use icon for not connected
                                updateSensorInfo(true);

                                if (mSenstatDevice != null) {
                                    mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_24dp);
                                    mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.md_black_1000)));
                                }
                        }
                    });
                    break;
                // Action 2 shows the connected icon, but only when the device confirms it is
                // connected.
                case 2:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                if (mSenstatDevice != null && mSenstatDevice.isConnected()) {
                                    // Change from "not connected" to "connected" icon
                                    mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_connected_24dp);
                                    mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight)));
                                }
                        }
                    });
                    break;
                // Action 13 only refreshes the identifier and battery fields and leaves the icon
                // unchanged.
                case 13:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateSensorInfo(false);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * The connected check runs after the scanning check, so a device that is both ends up with the
     * connected icon.
     */
    private void updateMenuItems() {
        if (mSenstatDevice.isScanning()) {
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_scanning_24dp); // Change from "not connected" icon
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.textColorSecondary)));
        }
        if (mSenstatDevice.isConnected()) {
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_connected_24dp);
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight)));
        }
    }

    private void updateSensorInfo(boolean stopped) {
        // Returns early once the fragment no longer has a context; otherwise it writes the live
        // device's address and battery text into the fields.
        if (getContext() == null) return;

        TextInputEditText sensorIdentifierInput = mRootView.findViewById(R.id.input_sensor_identifier);
        sensorIdentifierInput.setText(mSenstatDevice.getAddress());
        TextInputEditText sensorBatteryEditText = mRootView.findViewById(R.id.input_sensor_battery);
        sensorBatteryEditText.setText(mSenstatDevice.getBatteryInfo());
    }

    /**
     * Implemented by the host activity and called when the toolbar back arrow is tapped.
     */
    public interface OnTransducerSettingsFragmentInteractionListener {
        void onTransducerSettingsFragmentTitleClick();
    }
}
