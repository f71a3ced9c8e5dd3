/*
 * Shows and edits the settings of the shared Bluetooth thermometer: target temperature, group head
 * offset, pairing, model, firmware, battery and data rate. onCreateView builds the toolbar and
 * calls initOnClickListeners, which fills every field from the Thermometer singleton and
 * PreferenceHelper and attaches a dialog to each one. Each dialog result writes the new value back
 * and calls initOnClickListeners again, so the fields and the values captured by the listeners
 * stay current. Between onStart and onStop the fragment is registered on EventBus and receives
 * sensor events, which update the Bluetooth icon, the sensor fields and the firmware progress.
 */
package se.jalnobex.espressolog.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.thermometer.FirmwareHelper;
import se.jalnobex.espressolog.android.thermometer.Thermometer;
import se.jalnobex.espressolog.android.ui.CustomNumberPickerDialogFragment;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.StringPickerDialogFragment;
import se.jalnobex.espressolog.android.ui.history.LogTypes;

/**
 * The host activity must implement OnThermometerSettingsFragmentInteractionListener, because the
 * toolbar navigation handler casts getActivity() to it.
 */
public class ThermometerFragment extends Fragment {

    // ################################################################################
    //
    // CONTAINER INTERFACE
    //
    // ################################################################################
    public interface OnThermometerSettingsFragmentInteractionListener {
        /**
         * Called when the toolbar navigation arrow is tapped; the host decides what happens next.
         */
        void onThermometerSettingsFragmentTitleClick();
    }


    private static final String TAG = "ThermometerFragment";


    // ################################################################################
    //
    // LIFE CYCLE STATES
    //
    // ################################################################################

    private View mRootView;
    /**
     * Kept so that initOnClickListeners, updateMenuItems and the event handlers can change the
     * Bluetooth menu icon after onCreateView returns.
     */
    private Toolbar mToolbar;
    /**
     * Holds the shared instance from Thermometer.getInstance(); every field and handler reads and
     * writes through it.
     */
    private Thermometer mTempDevice;
    private PreferenceHelper mPreferenceHelper;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_sensor_thermometer, container,  false);
        mRootView = rootView;

        // A tap on any empty part of the layout closes the soft keyboard.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutHelper.hideKeyboardFromView(getContext(), mRootView);
            }
        });

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setPadding(4, 0 , 0 , 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throws ClassCastException if the host activity does not implement the listener
                // interface.
                OnThermometerSettingsFragmentInteractionListener listener = (OnThermometerSettingsFragmentInteractionListener) getActivity();
                listener.onThermometerSettingsFragmentTitleClick();
            }
        });
        mToolbar = toolbar;

        mPreferenceHelper = new PreferenceHelper(getContext());
        mTempDevice = Thermometer.getInstance();

        toolbar.inflateMenu(R.menu.menu_sensors);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Picks one of three sensor event action codes from the live device state: 3 when
                // connected, 10 when scanning, 1 otherwise. Connected is tested first, so it wins
                // if both are true. Each event is posted with target 2.
                if (item.getItemId() == R.id.action_bluetooth) {
                    if (mTempDevice != null) {
                        if (mTempDevice.isConnected()) {
                            ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(3);
                            event.setTarget(2);
                            EventBus.getDefault().post(event);
                        } else if (mTempDevice.isScanning()) {
                            ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(10);
                            event.setTarget(2);
                            EventBus.getDefault().post(event);
                        } else {
                            ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(1);
                            event.setTarget(2);
                            EventBus.getDefault().post(event);
                        }
                    }
                }

                // Opens HelpActivity at section 3; the handler returns true for every item, so the
                // click always counts as handled.
                if (item.getItemId() == R.id.show_help) {
                    Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
                    helpIntent.putExtra("EXTRA_SECTION", 3);
                    startActivity(helpIntent);
                }

                return true;
            }
        });

        // Shows the connected icon at once when the device is already connected, so the first
        // frame does not show the disconnected icon.
        if (mTempDevice.isConnected()) {
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_connected_24dp);
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight)));
        }

        initOnClickListeners();
        // Refreshes firmware and battery from the live device only when it is connected; otherwise
        // initOnClickListeners has already filled them.
        if (mTempDevice.isConnected()) {
            updateSensorInfo(false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Adds nothing to the default behaviour; all view setup is done in onCreateView.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "ON_START");
        // Registration is paired with unregister in onStop, so the fragment is registered at most
        // once per start; EventBus throws if an object is registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "ON_STOP");
        EventBus.getDefault().unregister(this);
        // Closes any open firmware dialog so it does not outlive the visible fragment.
        FirmwareHelper.dismissAlertDialog();
    }


    // ################################################################################
    //
    // INITIATION
    //
    // ################################################################################

    public void initOnClickListeners() {
        // Rebuilds every settings field and listener from the current device and preference
        // values. It is called from onCreateView and again after each dialog result, so it must be
        // safe to run many times. Re-registering a fragment result listener under the same key
        // replaces the earlier one.
        mToolbar.getMenu().findItem(R.id.action_commands).setVisible(false);
        mToolbar.getMenu().findItem(R.id.action_scan).setVisible(false);

        // Index into LogTypes.SOURCE_NAMES; 0 is the default when nothing has been stored.
        final int thermometerModel = mPreferenceHelper.getInt("pref_thermometer_model", 0);

        // Formats to one decimal, e.g. a target of 93 becomes "93.0", shown as "93.0 " followed by
        // the unit.
        String temperature = String.format("%.1f", mTempDevice.getTarget());
        TextInputEditText targetTempInput = mRootView.findViewById(R.id.input_target_temp);
        targetTempInput.setText(temperature+" "+mTempDevice.getUnit());
        // The field stays enabled but cannot take focus, so a tap reaches the click listener and
        // opens the picker instead of the keyboard.
        targetTempInput.setEnabled(true);
        targetTempInput.setTextIsSelectable(true);
        targetTempInput.setFocusable(false); // Makes it non-editable
        targetTempInput.setFocusableInTouchMode(false); // Makes it non-editable

        // The string is captured when this method runs. The result handler calls
        // initOnClickListeners again, so the next tap opens the picker with the newly chosen
        // value.
        final String targetTemp = temperature;
        targetTempInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomNumberPickerDialogFragment customNumberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", targetTemp);
                bundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_TARGET_TEMP");
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_TARGET_TEMP);
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_FRAGMENT);
                customNumberPickerDialogFragment.setArguments(bundle);
                // Tying the listener to the view lifecycle owner removes it when the view is
                // destroyed, so a result that arrives later does not reach a dead view.
                getActivity().getSupportFragmentManager().setFragmentResultListener("DIALOG_TARGET_TEMP", getViewLifecycleOwner(), new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                        // The picker returns a float under DIALOG_SELECTED_VALUE; it is written to
                        // the device, and the fields are rebuilt to show it.
                        float selectedTargetTemp = bundle.getFloat("se.jalnobex.espressolog.dialog.fragment.DIALOG_SELECTED_VALUE");
                        mTempDevice.setTarget(selectedTargetTemp);
                        initOnClickListeners();
                    }
                });
                customNumberPickerDialogFragment.show(getActivity().getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });

        String offset = String.format("%.1f", mTempDevice.getOffset());
        TextInputEditText groupHeadOffsetInput = mRootView.findViewById(R.id.input_group_head_offset);
        groupHeadOffsetInput.setText(offset+" "+mTempDevice.getUnit());
        groupHeadOffsetInput.setEnabled(true);
        groupHeadOffsetInput.setTextIsSelectable(true);
        groupHeadOffsetInput.setFocusable(false); // Makes it non-editable
        groupHeadOffsetInput.setFocusableInTouchMode(false); // Makes it non-editable

        // Captured like targetTemp and refreshed by the rebuild in the result handler.
        final String groupHeadOffset = offset;
        groupHeadOffsetInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomNumberPickerDialogFragment customNumberPickerDialogFragment = new CustomNumberPickerDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", groupHeadOffset);
                bundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_GROUP_HEAD_OFFSET");
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_GROUP_HEAD_OFFSET);
                bundle.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_FRAGMENT);
                customNumberPickerDialogFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().setFragmentResultListener("DIALOG_GROUP_HEAD_OFFSET", getViewLifecycleOwner(), new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                        float adjustGroupHeadOffset = bundle.getFloat("se.jalnobex.espressolog.dialog.fragment.DIALOG_SELECTED_VALUE");
                        // The new offset goes straight to the shared Thermometer; no preference is
                        // written here.
                        mTempDevice.setOffset(adjustGroupHeadOffset);
                        initOnClickListeners();
                    }
                });
                customNumberPickerDialogFragment.show(getActivity().getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
            }
        });

        // Shows "Pair" or "Forget" depending on whether pairing data is stored; a tap runs
        // manageSensorPairing.
        final TextView connectionType = mRootView.findViewById(R.id.sensor_connection_type);
        connectionType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageSensorPairing();
            }
        });

        // A null array means no device is paired. In that case the live device's name, address,
        // serial and firmware are used, so index 3 is always the firmware shown below.
        String[] values = mPreferenceHelper.getStringArray("pref_paired_thermometer_data");
        if (values == null) {
            values = new String[]{mTempDevice.getName(), mTempDevice.getAddress(), mTempDevice.getSerial(), mTempDevice.getFirmware()};
            connectionType.setText("Pair");
        } else {
            connectionType.setText("Forget");
        }

        // Maps each source name to its index in SOURCE_NAMES. The radio dialog below only knows
        // positions in its own two-entry list, so this map turns the chosen name back into the
        // source index.
        final HashMap SOURCES = new LinkedHashMap();
        for (int i = 0; i < LogTypes.SOURCE_NAMES.length; i++) {
            SOURCES.put(LogTypes.SOURCE_NAMES[i], i);
        }
        final String thermometerModelNames[] = new String[]{
                LogTypes.SOURCE_NAMES[0],
                LogTypes.SOURCE_NAMES[1]};
        // Position of the stored model in the two-entry list; indexOf returns -1 when the stored
        // name is not one of those two.
        int selectedModel = Arrays.asList(thermometerModelNames).indexOf(LogTypes.SOURCE_NAMES[thermometerModel]);

        TextInputEditText deviceFirmwareInput = mRootView.findViewById(R.id.input_sensor_firmware);
        deviceFirmwareInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        deviceFirmwareInput.setFocusable(false); // Makes it non-editable
        deviceFirmwareInput.setFocusableInTouchMode(false); // Makes it non-editable
        deviceFirmwareInput.setText(values[3]);
        deviceFirmwareInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Starts a firmware update request; its progress comes back through sensor events
                // with action 12.
                FirmwareHelper.requestUpdate(getActivity(), null, null);
            }
        });

        TextInputEditText deviceModelInput = mRootView.findViewById(R.id.input_sensor_model);
        deviceModelInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        deviceModelInput.setFocusable(false); // Makes it non-editable
        deviceModelInput.setFocusableInTouchMode(false); // Makes it non-editable
        deviceModelInput.setText(LogTypes.SOURCE_NAMES[thermometerModel]);
        final int finalSelectedModel = selectedModel;
        deviceModelInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertHelper.createAlertDialogWithRadioButton(getActivity(), "Thermometer model", thermometerModelNames,
                    finalSelectedModel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Example: choosing the second entry gives SOURCE_NAMES[1], which the
                            // map turns into source 1.
                            int source = ((Integer)SOURCES.get(thermometerModelNames[which])).intValue();
                            Log.v(TAG, "source = "+source);
                            mPreferenceHelper.putInt("pref_thermometer_model", source);
                            // Support is on for any source above 0 and off for source 0.
                            mPreferenceHelper.putBoolean("pref_thermometer_support", source > 0);
                            // Only source 1 needs the thermistor property files on external
                            // storage before the device uses them.
                            if (source == 1) {
                                copyThermistorModelAssets();
                            }
                            mTempDevice.setModel(source);
                            // Records the new source in SensorData under index 2 as well as on the
                            // device, so both hold the same model.
                            SensorData.getInstance().setSource(2, source);

                            // Posts a service event (2, 2) and an application event (5, 2) so
                            // other parts of the app react to the model change, then rebuilds the
                            // fields before closing the dialog.
                            EventBus.getDefault().post(new ApplicationEvent.OnServiceEvent(2, 2));
                            EventBus.getDefault().post(new ApplicationEvent.OnEvent(5, 2));
                            initOnClickListeners();
                            dialog.dismiss();
                        }
                    }
                );
            }
        });

        TextInputEditText batteryInput = mRootView.findViewById(R.id.input_sensor_battery);
        batteryInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        batteryInput.setFocusable(false); // Makes it non-editable
        batteryInput.setFocusableInTouchMode(false); // Makes it non-editable
        batteryInput.setText(mTempDevice.getBatteryChargeInfo());
        batteryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBatteryReplacementDialog();
            }
        });

        final TextView sensorInfo = mRootView.findViewById(R.id.text_sensor_info);
        // 0 is the default and means no date was ever stored; then the info text keeps its layout
        // value.
        long batteryReplacement = mPreferenceHelper.getLong("pref_thermometer_battery_replaced", 0);
        if (batteryReplacement > 0) {
            sensorInfo.setText("Last battery replacement/recharge\nwas "+CalendarHelper.getTimeAgo(System.currentTimeMillis(), batteryReplacement)+".");
        }

        // Data rate choices in steps of 50 ms
        final String[] dataRateValues = new String[10];
        // The loop keeps every multiple of 50 below 500, giving the ten labels "0", "50", … "450"
        // that fill the array exactly.
        int valueIndex = 0;
        for (int i = 0; i < 500; i++) {
            if (i % 50 == 0) {
                dataRateValues[valueIndex] = String.format("%d", i);
                valueIndex++;
            }
        }
        // 250 ms is the default when no rate has been stored.
        int dataRate = mPreferenceHelper.getInt("pref_thermometer_data_rate", 250);
        // Turns the stored rate into a picker position by integer division, e.g. 250 gives 5, the
        // "250" label; a value such as 275 also gives 5.
        final int dataRateIndex = dataRate / 50;
        TextView dataRateTitle = mRootView.findViewById(R.id.title_thermometer_data_rate);
        dataRateTitle.setText(LayoutHelper.getFormattedSettingsLabelText(getContext(),
                "Data rate\nSensor data rate (time interval\nbetween updates) in milliseconds. "));
        ((TextView) mRootView.findViewById(R.id.thermometer_data_rate)).setText(dataRate+" ms");
        dataRateTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on dataRateIndex, so the current rate is preselected.
                StringPickerDialogFragment stringPickerDialogFragment = new StringPickerDialogFragment(StringPickerDialogFragment.DIALOG_DATA_RATE, StringPickerDialogFragment.PARENT_FRAGMENT,
                        "Thermometer data rate\nSelect data rate in milliseconds.", dataRateValues, dataRateIndex,
                        null, 0);
                Bundle bundle = new Bundle();
                bundle.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_DATA_RATE");
                stringPickerDialogFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().setFragmentResultListener("DIALOG_DATA_RATE", getViewLifecycleOwner(), new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                        // The picker returns a position, and multiplying by 50 turns it back into
                        // milliseconds, e.g. position 4 gives 200 ms.
                        int selectedDataRate = bundle.getInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_SELECTED_LEFT_VALUE") * 50;
                        mPreferenceHelper.putInt("pref_thermometer_data_rate", selectedDataRate);
                        // Any rate below 250 ms turns high speed sampling on; 250 ms and above
                        // turn it off.
                        mPreferenceHelper.putBoolean("pref_thermometer_high_speed_sampling", selectedDataRate < 250);
                        initOnClickListeners();
                    }
                });
                stringPickerDialogFragment.show(getActivity().getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.STRING_PICKER");
            }
        });

        // Run last so the Bluetooth icon matches the device state after each rebuild.
        updateMenuItems();
    }

    /**
     * Acts on the stored pairing. With no pairing and a connected device it asks to store that
     * device; with no pairing and no connection it only shows a notice; with a pairing it asks to
     * forget it. Every confirm or cancel rebuilds the fields so the "Pair"/"Forget" label updates.
     */
    public void manageSensorPairing() {
        String[] sensorData = mPreferenceHelper.getStringArray("pref_paired_thermometer_data");
        if (sensorData == null) {
            if (mTempDevice.isConnected()) {
                AlertHelper.createAlertDialog(getActivity(), "Pair connected device?", "Pair", "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Stores the same four-field order that initOnClickListeners
                                    // expects, with firmware at index 3.
                                    String[] values = new String[]{mTempDevice.getName(), mTempDevice.getAddress(), mTempDevice.getSerial(), mTempDevice.getFirmware()};
                                    mPreferenceHelper.putStringArray("pref_paired_thermometer_data", values);
                                }
                                initOnClickListeners();
                            }
                        }
                );
            } else {
                AlertHelper.createAlertDialog(getActivity(), "Pairing\nThis action requires a connected device.", null,
                        null, null
                );
            }
        } else {
            AlertHelper.createAlertDialog(getActivity(), "Forget paired device?", "Forget",
                    "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Removing the key makes getStringArray return null again, so the
                                // fields fall back to the live device.
                                mPreferenceHelper.removeKey("pref_paired_thermometer_data");
                            }
                            initOnClickListeners();
                        }
                    }
            );
        }
    }

    /**
     * Copies the bundled thermistor property files only when the Hardware folder has none. It
     * returns the models found on disk, or the copied list only if every copy succeeded. If any
     * copy fails, it returns the empty scan result, and files that were copied are removed. A
     * later call then finds no files and copies again.
     */
    public String[] copyThermistorModelAssets() {
        String[] models = getThermistorModels();
        Log.i(TAG, "copyThermistorModelAssets() - found="+ Arrays.toString(models));
        // The bundled files are copied only when the scan found no thermistor files at all; one
        // existing file is enough to skip copying.
        if (models.length == 0) {
            String outFilePath = getContext().getExternalFilesDir(null).getAbsolutePath()+"/Hardware/";
            String[] thermistorModels = new String[] {"USP11491","DC95F103Z","KT103J2","PT103J2","GA10K3A1i"};
            int errors = 0;
            // A failed copy is counted and the loop goes on, so every file is tried before the
            // outcome is decided.
            for (int i = 0; i < thermistorModels.length; i++) {
                String outFileName = outFilePath + "thermistorProperties_" + thermistorModels[i] + ".txt";
                try {
                    IOHelper.copyAsset("thermistorProperties_" + thermistorModels[i] + ".txt", outFileName, getActivity());
                } catch (IOException e) {
                    e.printStackTrace();
                    errors++;
                }
            }
            if (errors == 0) {
                // On full success the bundled names are returned in this fixed order instead of
                // scanning the folder again.
                models = thermistorModels;
            } else {
                for (int i = 0; i < thermistorModels.length; i++) {
                    // All five names are deleted, including any that were never written; deleting
                    // a missing file just returns false.
                    new File(outFilePath + "thermistorProperties_" + thermistorModels[i] + ".txt").delete();
                }
            }
        }
        return models;
    }

    /**
     * Lists the model names of the thermistor property files in the app's external Hardware
     * folder, in the order listFiles gives them.
     */
    public String[] getThermistorModels() {
        String root = getActivity().getExternalFilesDir(null).getAbsolutePath()+"/Hardware/";
        File source = new File(root);
        // listFiles returns null when the folder does not exist or is not a directory.
        File[] files = source.listFiles();
        ArrayList<String> models = new ArrayList<>();
        // The folder may not exist yet
        if (files == null) {
            return new String[0];
        }
        for (int i = 0; i < files.length; i++) {
            String file = files[i].getName();
            // Any name that contains the marker counts, not only names that start with it.
            if (file.contains("thermistorProperties_")) {
                // Takes the text after the first underscore and drops ".txt", e.g.
                // "thermistorProperties_KT103J2.txt" gives "KT103J2"; a name with a second
                // underscore keeps only the part between the first two.
                models.add(file.split("_")[1].replace(".txt",""));
            }
        }
        return models.toArray(new String[0]);
    }

    /**
     * Styles a string resource so that everything from its first newline to the end uses the
     * regular font at 0.85 size in the secondary text colour. For "Data rate\nSub" the spans cover
     * index 9 to 13. A string without a newline gives index -1, and setSpan then throws.
     */
    private Spannable formattedSettingsLabelWithText(int labelText) {
        String lText = getResources().getString(labelText);
        int nIndex = lText.indexOf("\n");
        int textLength = lText.length();
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.google_sans_regular);
        SpannableString ssb = new SpannableString(lText);
        TypefaceSpan spanText = new TypefaceSpan(typeface);
        ssb.setSpan(spanText, nIndex, textLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.85f);
        ssb.setSpan(relativeSizeSpan, nIndex, textLength, 0);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.textColorSecondary));
        ssb.setSpan(foregroundColorSpan, nIndex, textLength, 0);

        return ssb;
    }

    /**
     * Asks before storing the current time as the battery date. initOnClickListeners reads that
     * value for the "Last battery replacement" text.
     */
    private void showBatteryReplacementDialog() {
        new AlertDialog.Builder(getContext())
            .setTitle("Battery Replacement")
            .setMessage("Set today's date as the latest battery replacement/recharge?")
            .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    long todaysDate = System.currentTimeMillis();
                    mPreferenceHelper.putLong("pref_thermometer_battery_replaced", todaysDate);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            })
            .show();
    }

    /**
     * Copies firmware and battery from the live device into their fields. It returns early once
     * the fragment has no context, so a late event after detach does not touch the views.
     */
    private void updateSensorInfo(boolean deviceConnected) {
        if ((getContext() == null)) return;

        TextInputEditText deviceFirmwareInput = mRootView.findViewById(R.id.input_sensor_firmware);
        deviceFirmwareInput.setText(mTempDevice.getFirmware());
        TextInputEditText batteryInput = mRootView.findViewById(R.id.input_sensor_battery);
        batteryInput.setText(mTempDevice.getBatteryChargeInfo());
        batteryInput.setFocusable(false); // Makes it non-editable
        batteryInput.setFocusableInTouchMode(false); // Makes it non-editable
    }


    // ################################################################################
    //
    // EVENTS
    //
    // ################################################################################

    @Subscribe
    public void onEvent(ApplicationEvent.OnSensorEvent event) {
        // EventBus delivers this on the thread that posted the event, so every branch that changes
        // views hops to the UI thread first. Only events from source 2 are handled.
        int action = event.getAction();
        if (event.getSource() != 2) return;

        switch (action) {
            // Action 2 shows the connected icon, but only if the device really reports connected
            // when the runnable runs.
            case 2:
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (mTempDevice != null && mTempDevice.isConnected()) {
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_connected_24dp);
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight)));
                        }
                    }
                });
                break;
            case 11:
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Action 11 restores the plain icon only when the device is not connected
                        // and its connection state is not 2.
                        if (mTempDevice != null && !mTempDevice.isConnected() && mTempDevice.getConnectionState() != 2) {
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_24dp);
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.md_black_1000)));
                        }
                    }
                });
                break;
            case 4:
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Action 4 refreshes the sensor fields and sets the plain icon without
                        // checking the connection state.
                        updateSensorInfo(true);
                        if (mTempDevice != null) {
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_24dp);
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.md_black_1000)));
                        }
                    }
                });
                break;
            case 8:
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (mTempDevice != null) {
                            // Action 8 shows the scanning icon tinted with the secondary text
                            // colour.
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_scanning_24dp);
                            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.textColorSecondary)));
                        }
                    }
                });
                break;
            case 13:
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        updateSensorInfo(false);
                    }
                });
                break;
            case 12:
                // Action 12 runs on the posting thread. info[1] and info[2] are parsed as floats,
                // and parseFloat throws NumberFormatException if either is not numeric.
                Object[] values = event.getInfo();
                float progress = Float.parseFloat(values[1].toString());
                float size = Float.parseFloat(values[2].toString());
                FirmwareHelper.updateProgress(getActivity(), progress, size);
                break;
            default:
                break;

        }
    }


    private void updateMenuItems() {
        // The connected check runs after the scanning check, so when both are true the connected
        // icon wins. When neither is true the icon is left as it is.
        if (mTempDevice.isScanning()) {
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_scanning_24dp);
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.textColorSecondary)));
        }
        if (mTempDevice.isConnected()) {
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_connected_24dp);
            mToolbar.getMenu().findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight)));
        }
    }

}
