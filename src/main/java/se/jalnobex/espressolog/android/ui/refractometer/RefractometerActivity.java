/*
 * Shows the refractometer's stored records as a filtered list and lets the user change the filter,
 * export, plot, save or delete them. onCreate reads the filter code, temperature tolerance and
 * data source, then updateRecyclerView builds a fresh adapter and loadRecords fills its list.
 * loadRecords makes two passes: the first turns each raw record into a RefractometerData row and
 * keeps only those the filter accepts, collecting zero settings on the way; the second adds
 * temperature comparisons, warning icons and Brix-to-TDS conversion. The records of the shown rows
 * are kept in mFilteredRecords for the CSV export and the title count. Closing the activity
 * returns a filter code through the result intent.
 */
package se.jalnobex.espressolog.android.ui.refractometer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.jalnobex.espressolog.android.AlertHelper;
import se.jalnobex.espressolog.android.ArrayHelper;
import se.jalnobex.espressolog.android.BaristaHelper;
import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.HelpActivity;
import se.jalnobex.espressolog.android.IOHelper;
import se.jalnobex.espressolog.android.NfcReader;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.refractometer.Refractometer;
import se.jalnobex.espressolog.android.ui.AlertPopup;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.history.LogTypes;

public class RefractometerActivity extends AppCompatActivity {

    private static final String TAG = "RefractometerActivity";

    private View mRootView;

    /**
     * Both source values lead to the same Refractometer calls in the getters below; any other
     * value makes getRefractometerRecords return null.
     */
    public static final int DATA_SOURCE_NFC = 0;
    public static final int DATA_SOURCE_OTHER = 1;

    private int mDataSource = DATA_SOURCE_OTHER;

    private Refractometer mRefractometer;
    private NfcReader mNfcReader;
    private PreferenceHelper mPreferenceHelper;

    private RecyclerView mRecyclerView;

    private RefractometerRecyclerAdapter mRefractometerAdapter;
    /**
     * List handed to the adapter; loadRecords fills it after setAdapter, inserting each row at the
     * front.
     */
    private List<RefractometerData> mRecords;
    /**
     * Raw records of the displayed rows in record order; index i matches the i-th row built in the
     * first pass of loadRecords, which the TDS conversion relies on.
     */
    private ArrayList<Object[]> mFilteredRecords;

    /**
     * The index in this array equals the filter code held in mRecordFilter, so entries must stay
     * in the order 0 all, 1 valid, 2 application day, 3 today.
     */
    private String[] RECORD_FILTERS;  // dynamic filter names
    private int mRecordFilter;
    /**
     * Reference day for filter 2; set inside the RECORD_FILTERS initializer in onCreate, so it
     * exists before any load.
     */
    private Date mApplicationDate;

    /**
     * Allowed absolute difference in °C between a measurement and its reference temperature; the
     * preference holds tenths, so the default 4 becomes 0.4.
     */
    private float mMaxTempDeviation;

    private int mLastScrollPosition = 0;  // Scroll position applied after reloading the list

    private Menu mToolbarMenu;

    /**
     * Export popup kept so onDestroy can hide it if it is still showing.
     */
    private AlertPopup mAlertPopup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_refractometer);

        // Add a Toolbar widget
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // Replace navigation icon with exit symbol
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        toolbar.setPadding(4, 0, 0, 0);  // L, T, R, B
        // Closing via the navigation icon returns filter code -1, unlike the plot choices, which
        // return 1 to 3.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("se.jalnobex.espressolog.android.REFRACTOMETER_RECORD_FILTER", -1);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        // Set reference to root view
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);

        // Add listener for closing keyboard when touching
        // element that is not of type input text
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getWindow().getDecorView().clearFocus();
                LayoutHelper.hideKeyboardFromView(RefractometerActivity.this, mRootView);
            }
        });


        // Reader
        mPreferenceHelper = new PreferenceHelper(this);
        mNfcReader = NfcReader.getInstance();

        // Instance of Refractometer
        mRefractometer = Refractometer.getInstance();

        // Filter type
        RECORD_FILTERS = new String[] {
                "All Records (no filter)",
                "Valid Records",
                "Valid Records " + CalendarHelper.getDateWithFormat(mApplicationDate = CalendarHelper.getApplicationDate(this), "yyyy-MM-dd"),
                "Valid Records Today"
        };

        // Default 0 means no filter when the preference was never set.
        mRecordFilter = mPreferenceHelper.getInt("pref_refractometer_record_filter",0);

        // Get max temperature deviation
        mMaxTempDeviation = (float)mPreferenceHelper.getInt("pref_refractometer_max_temp_deviation", 4) / 10;

        // Check where data was collected last
        mDataSource = getIntent().getIntExtra("EXTRA_DATA_SOURCE", DATA_SOURCE_NFC);
        Log.v(TAG, "source=" + mDataSource);

        // Passes the launch intent to the shared NFC reader; the list below is then loaded from
        // the Refractometer instance.
        mNfcReader.handleIntent(getIntent());

        initRecyclerView(mRootView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "ON_DESTROY");

        // Hides an export popup that is still open so it does not outlive the activity, and drops
        // the reference.
        if(mAlertPopup != null) {
            mAlertPopup.hide();
            mAlertPopup = null;
        }
    }

    /**
     * Sets up the list once in onCreate; later reloads go through updateRecyclerView only.
     */
    private void initRecyclerView(View view) {
        mRecyclerView = view.findViewById(R.id.rv_records);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        updateRecyclerView();
    }

    /**
     * Rebuilds the list from scratch: a new empty list and adapter replace the old ones, then
     * loadRecords fills the list. Called on create, after a filter choice and after the delete
     * dialog.
     */
    private void updateRecyclerView() {
        mRecords = new ArrayList<>();
        mRefractometerAdapter = new RefractometerRecyclerAdapter(mRecords);

        mRefractometerAdapter.setContext(this);
        mRecyclerView.setAdapter(mRefractometerAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        loadRecords();

        // Restore the last scroll position
        mRecyclerView.getLayoutManager().scrollToPosition(mLastScrollPosition);
    }

    /**
     * Builds all rows from the Refractometer records and sets the title. Fields are read with
     * toString and parsed, so a non-numeric timestamp, type or temperature throws
     * NumberFormatException. Only rows passing mRecordFilter are added.
     */
    private void loadRecords() {
        String dateFormat = "EEEE, MMM d - HH:mm";
        // One formatter is shared by all rows: a zero-setting row under filter 2 or 3 switches it
        // to HH:mm, which then applies to that row and every later one, while the day moves into
        // the headline.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);

        // Get update time
        long updateTimestamp = getRefractometerUpdateTimestamp();

        // Null means the records were never updated
        String dateAndTimeDiffString = CalendarHelper.getTimeAgo(System.currentTimeMillis(), updateTimestamp);
        // Stays a bare line break unless filter 2 or 3 finds a zero setting on its reference day.
        String headline = "\n";

        // Reset filtered records
        mFilteredRecords = new ArrayList<>();

        // Store zero settings
        ArrayList<Pair<Long, Float>> zeroSettings = new ArrayList<>();

        // Store final rows for recycle view
        ArrayList<RefractometerData> rows = new ArrayList<>();

        // Get records
        List<Object[]> dataList = getRefractometerRecords();
        Log.v(TAG, "records=" + dataList);
        // Iterate records, each {timestamp, value type, value or status, temperature}
        for(int i=0; i<dataList.size(); ++i) {
            Object[] row = dataList.get(i);
            Log.v(TAG, "record=" + Arrays.toString(row));
            long timestamp = Long.parseLong(row[0].toString());

            int valueType = Integer.parseInt(row[1].toString());
            String status = row[2].toString();
            int dataStatus = Refractometer.getDataStatus(status);  // 0=MEASUREMENT, 1=ZERO_SETTING, 2..5=ERRORS
            Log.v(TAG, "status=" + dataStatus);

            float temperature = Float.parseFloat(row[3].toString());

            boolean isMean = false;
            // Value type 3 marks a mean value, shown with an x-bar prefix.
            if(valueType == 3) {
                isMean = true;
            }
            boolean displayRow = false;

            Date date = CalendarHelper.dateFromJavaTimestamp(timestamp);
            SpannableString spannableString = new SpannableString(status);
            String temperatureAsString;
            // A temperature of exactly 0 is treated as not reported.
            if(temperature != 0) {
                temperatureAsString = String.format("%.1f °C", temperature);
            } else {
                temperatureAsString = "Unknown temperature";
            }
            int drawableResId = 0;
            int textColor = ContextCompat.getColor(this, R.color.textColorPrimary);

            switch (dataStatus) {
                case 0:  // Measurement
                    // For measurements the status string holds the reading itself.
                    float refractValue = Float.parseFloat(status);

                    // Readings at or below 0.1 count as errors; for example 0.05 goes to the else
                    // branch and only shows under filter 0.
                    if(refractValue > 0.1F) {
                        textColor = ContextCompat.getColor(this, R.color.textColorPrimary);

                        String valueString = "%.2f %s";
                        if(isMean) {
                            valueString = "x\u0304 " + valueString;
                        }

                        spannableString = new SpannableString(String. format(valueString, refractValue, LogTypes.REFRACTOMETER_VALUE_TYPES[valueType]));

                        if(isMean) {
                            // Characters 0 and 1 are the x and its combining macron, so the span
                            // tints the whole x-bar symbol.
                            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAppDefaultLight)), 0, 2, 0);
                        }

                        // Valid measurements: filters 0 and 1 always show them, while 2 and 3 show
                        // them only when the timestamp falls on the application day or today.
                        switch (mRecordFilter) {
                            case 0:  // No filter (show all)
                            case 1:  // All valid records (filter errors)
                                displayRow = true;
                                break;
                            case 2:  // Records for application day
                                if (CalendarHelper.isDateInReferenceDay(date, mApplicationDate)) {
                                    displayRow = true;
                                }
                                break;
                            case 3:  // Records today
                                if (CalendarHelper.isDateInReferenceDay(date, new Date())) {
                                    displayRow = true;
                                }
                                break;
                            default:
                                break;
                        }

                        // Check icon only for valid measurements; the other cases keep 0, and the
                        // second pass may replace it with a warning.
                        drawableResId = R.drawable.ic_check_24dp;
                    } else {
                        // Measurement value <= 0.1 is not valid

                        textColor = ContextCompat.getColor(this, R.color.textColorSecondary);
                        spannableString = new SpannableString("Measurement error");
                        // Invalid rows appear only with filter 0; case 0 falls through to a break
                        // with no other effect.
                        switch (mRecordFilter) {
                            case 0: // All
                                displayRow = true;
                            default:
                                break;
                        }
                    }
                    break;
                case 1:  // Zero setting
                    textColor = ContextCompat.getColor(this, R.color.textColorPrimary);
                    // Under any filter the zero-setting row is dimmed like an error row; it keeps
                    // the primary color only in the unfiltered view.
                    if(mRecordFilter > 0) {
                        textColor = ContextCompat.getColor(this, R.color.textColorSecondary);
                    }

                    spannableString = new SpannableString("Zero setting completed");

                    // Add zero settings longs to be able to find closest relevant value
                    switch (mRecordFilter) {
                        case 0:  // No filter (show all)
                        case 1:  // All valid records (filter errors)
                            // Only zero settings that pass the filter are collected, so the second
                            // pass compares measurements only against zero settings visible in the
                            // list.
                            zeroSettings.add(new Pair<>(timestamp, temperature));
                            displayRow = true;
                            dateFormat = "EEEE, MMM d - HH:mm";
                            simpleDateFormat.applyPattern(dateFormat);
                            headline = "\n";
                            break;
                        case 2:  // Records for application day
                            // On the reference day the full date goes into the headline and rows
                            // show only the time.
                            if (CalendarHelper.isDateInReferenceDay(date, mApplicationDate)) {
                                zeroSettings.add(new Pair<>(timestamp, temperature));
                                displayRow = true;
                                dateFormat = "EEEE, MMM d - yyyy";
                                simpleDateFormat.applyPattern(dateFormat);
                                headline = "\n" + simpleDateFormat.format(mApplicationDate) + "\n";  // Application date as headline
                                dateFormat = "HH:mm";
                                simpleDateFormat.applyPattern(dateFormat);
                            }
                            break;
                        case 3:  // Records today
                            Date today = new Date();
                            if (CalendarHelper.isDateInReferenceDay(date, today)) {
                                zeroSettings.add(new Pair<>(timestamp, temperature));
                                displayRow = true;
                                dateFormat = "EEEE, MMM d - yyyy";
                                simpleDateFormat.applyPattern(dateFormat);
                                headline = "\n" + simpleDateFormat.format(today) + "\n";  // Today as headline
                                dateFormat = "HH:mm";
                                simpleDateFormat.applyPattern(dateFormat);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:  // External light interference
                    textColor = ContextCompat.getColor(this, R.color.textColorSecondary);
                    spannableString = new SpannableString("External light interference");
                    switch (mRecordFilter) {
                        case 0: // All
                            displayRow = true;
                        default:
                            break;
                    }
                    break;
                case 3:  // Measurement error
                    textColor = ContextCompat.getColor(this, R.color.textColorSecondary);
                    spannableString = new SpannableString("Measurement error");
                    switch (mRecordFilter) {
                        case 0: // All
                            displayRow = true;
                        default:
                            break;
                    }
                    break;
                case 4:  // Out of range
                    textColor = ContextCompat.getColor(this, R.color.textColorSecondary);
                    spannableString = new SpannableString("Out of range");
                    switch (mRecordFilter) {
                        case 0: // All
                            displayRow = true;
                        default:
                            break;
                    }
                    break;
                case 5:  // Zero setting failed
                    textColor = ContextCompat.getColor(this, R.color.textColorSecondary);
                    spannableString = new SpannableString("Zero setting failure");
                    switch (mRecordFilter) {
                        case 0: // All
                            displayRow = true;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // Formatted after the switch, so a zero setting that just changed the pattern already
            // shows as HH:mm.
            String timeString = simpleDateFormat.format(date);

            // Add row
            if(displayRow) {
                // The image color is a color resource id, while the row color is a resolved color
                // value.
                rows.add(new RefractometerData(timestamp,
                        drawableResId,
                        R.color.md_green_500,
                        textColor,
                        spannableString,
                        timeString,
                        temperatureAsString,
                        row));
                // Added in step with rows so both lists share indexes.
                mFilteredRecords.add(row);
            }
        }  // records

        // Find closest relevant zero setting and set description to display after refresh
        for(int i=0; i<rows.size(); ++i) {
            // Second pass, over displayed rows only: measurement rows get a temperature
            // description and possibly a warning icon; every row is then prepended to mRecords, so
            // the list shows the records in reverse order.
            RefractometerData data = rows.get(i);
            Object[] row = data.getRecord();
            String status = row[2].toString();

            if (Refractometer.getDataStatus(status) == 0) {
                int valueType = Integer.parseInt(row[1].toString());
                long timestamp = Long.parseLong(row[0].toString());
                float temperature = Float.parseFloat(row[3].toString());

                // Reference temperature from the collected zero settings, matched by timestamp in
                // ArrayHelper; a result of 0 or less is treated below as no zero setting.
                float zeroSettingTemperature = ArrayHelper.getClosestZeroSettingTemperature(timestamp, zeroSettings);
                float tempDiff = temperature - zeroSettingTemperature;
                Log.v(TAG, "/MEAS_TEMP " + temperature + " /ZERO_TEMP " + zeroSettingTemperature);

                if(zeroSettingTemperature <= 0) {
                    // No zero setting found, compare with the previous row instead
                    tempDiff = 0;
                    // Without a zero setting the row shows its own temperature unless the previous
                    // displayed row gives a comparison.
                    data.setDescription(String.format("%.1f °C", temperature));

                    if(i > 0) {
                        Object[] previousRow = rows.get(i - 1).getRecord();

                        // The comparison is skipped when the previous record's type field equals
                        // the string OOO.
                        if (!previousRow[1].toString().equals("OOO")) {
                            float previousTemp = Float.parseFloat(previousRow[3].toString());
                            // Here the sign is previous minus current: previous 24.0 and current
                            // 23.5 give +0.5 and the text "24.0 (+0.5) °C".
                            tempDiff = previousTemp - temperature;

                            if (tempDiff > 0) {
                                data.setDescription(String.format("%.1f (+%.1f) °C", previousTemp, tempDiff));
                            } else {
                                data.setDescription(String.format("%.1f (%.1f) °C", previousTemp, tempDiff));
                            }
                        }
                    }

                } else {
                    // Only a positive difference needs an explicit plus, since %.1f already prints
                    // the minus; 24.6 measured against a zero setting at 24.0 gives "24.6 (+0.6)
                    // °C".
                    if (tempDiff > 0) {
                        data.setDescription(String.format("%.1f (+%.1f) °C", temperature, tempDiff));
                    } else {
                        data.setDescription(String.format("%.1f (%.1f) °C", temperature, tempDiff));
                    }
                }

                // With the default tolerance 0.4, a difference of 0.6 swaps the check icon for a
                // tinted exclamation mark, while 0.3 keeps the check.
                if (Math.abs(tempDiff) > mMaxTempDeviation) {
                    data.setRowImage(R.drawable.ic_exclamation_24dp);
                    data.setRowImageColor(R.color.colorAppDefaultLight);
                }

                // Brix value, convert to TDS
                if(valueType == 2) {
                    // Value type 2 is a Brix reading; it is converted to TDS using both the
                    // measurement and zero-setting temperatures.
                    float brix = Float.parseFloat(status);
                    float tds = BaristaHelper.getTdsFromBrix(brix, temperature, zeroSettingTemperature);

                    // The array is cloned so the Refractometer's own record keeps the Brix value;
                    // only the row and the export list see the TDS value, formatted with US locale
                    // so the decimal separator is a dot.
                    row = row.clone();
                    row[2] = String.format(Locale.US, "%.2f", tds);
                    data.setRecord(row);
                    // Index i is valid because rows and mFilteredRecords were filled together.
                    mFilteredRecords.set(i, row);

                    Log.v(TAG, "/TDS " + tds + " /BRIX " + brix);
                }
            }
            mRecords.add(0, data);
        }

        // Update title
        View rootView = getWindow().getDecorView();
        TextView titleView = rootView.findViewById(R.id.title_records);
        // The title shows the displayed row count, the optional day headline and the time since
        // the last update, or Never when getTimeAgo gives null.
        titleView.setText(LayoutHelper.getSpannableTitle(this, String.format("Records (%d)%sUpdated %s", mFilteredRecords.size(), headline, dateAndTimeDiffString != null ? dateAndTimeDiffString : "Never"), 0.75f));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refractometer, menu);
        mToolbarMenu = menu;
        // Show the fourth menu item when started for a result
        if (getCallingActivity() != null) {
            mToolbarMenu.getItem(3).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // mToolbarMenu is set in onCreateOptionsMenu, which runs before this; the save item is
        // made visible only while the refractometer is connected.
        if(mRefractometer.isConnected()) {
            mToolbarMenu.findItem(R.id.action_save).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The item checks are independent ifs, and each path ends in the superclass call.
        if(id == R.id.show_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("EXTRA_HIDE_MENU", true);
            intent.putExtra("EXTRA_SECTION", 9);
            startActivity(intent);
        }

        if (id == R.id.action_filter) {
            // The dialog preselects the current filter; the chosen index is stored as the new
            // filter and the list is rebuilt.
            AlertHelper.createAlertDialogWithRadioButton(this, "Select filter", RECORD_FILTERS, mRecordFilter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int selectedFilter) {
                    Log.v(TAG, "filter = " + selectedFilter);
                    mPreferenceHelper.putInt("pref_refractometer_record_filter", selectedFilter);
                    mRecordFilter = selectedFilter;
                    updateRecyclerView();
                    dialog.dismiss();
                }
            });
        }

        if (id == R.id.action_export) {
            showExportRecordsPopup();
        }

        // Each plot button returns its filter code (1 all, 2 application day, 3 today) to the
        // caller and closes this activity.
        if (id == R.id.action_plot) {
            String dateApplication = CalendarHelper.getDateWithFormat(CalendarHelper.getApplicationDate(this), "yyyy-MM-dd");
            final AlertPopup popup = new AlertPopup(this, false);
            popup.setImage(R.drawable.ic_help_chart_scatter_24dp);
            popup.setTitle("Scatter plot");
            popup.setMessage("Selected filter for the scatter plot");
            popup.setButtonText(0, "All records");
            popup.setButtonOnClickListener(0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("se.jalnobex.espressolog.android.REFRACTOMETER_RECORD_FILTER", 1);
                    setResult(RESULT_OK, returnIntent);
                    popup.hide();
                    finish();
                }
            });
            popup.setButtonText(1, "Records " + dateApplication);
            popup.setButtonOnClickListener(1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("se.jalnobex.espressolog.android.REFRACTOMETER_RECORD_FILTER", 2);
                    setResult(RESULT_OK, returnIntent);
                    popup.hide();
                    finish();
                }
            });
            popup.setButtonText(2, "Records today");
            popup.setButtonOnClickListener(2, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("se.jalnobex.espressolog.android.REFRACTOMETER_RECORD_FILTER", 3);
                    setResult(RESULT_OK, returnIntent);
                    popup.hide();
                    finish();
                }
            });
            popup.show();
        }

        if (id == R.id.action_delete) {
            // Delete finishes the activity through deleteRefractometerRecords; the list is rebuilt
            // after either button.
            AlertHelper.createAlertDialog(this, "Delete records?", "Delete", "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            deleteRefractometerRecords();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            break;
                        default:
                            break;
                    }

                    updateRecyclerView();
                }
            });
        }

        if (id == R.id.action_save) {
            if(mRefractometer.isConnected()) {
                // Saving is only started while the refractometer is connected.
                mRefractometer.saveRecords(null);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /** Display popup for exporting refractometer records */
    private void showExportRecordsPopup() {
        // Do nothing if this activity is finishing
        if(isFinishing()) return;

        final AlertPopup popup = new AlertPopup(this, false);
        popup.setImage(R.drawable.ic_help_export_24dp);
        popup.setTitle("Export records");
        popup.setMessage("Save refractometer records\nto CSV file.");
        popup.setButtonText(0, "Export");
        popup.setButtonOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportData();
                popup.hide();
                // Clears the reference so onDestroy has nothing left to hide.
                mAlertPopup = null;
            }
        });
        mAlertPopup = popup;
        mAlertPopup.show();
    }

    /** Export data to CSV file */
    private void exportData() {
        // Writes the currently displayed records, with Brix rows already converted to TDS, as CSV
        // under the app's external files directory.
        Date date = new Date();
        String dateFormat = "yyyy_MM_dd_HH_mm";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        String dateAndTime = simpleDateFormat.format(date);
        // Named by the current minute, so two exports within one minute share a file name.
        String fileName = dateAndTime + "_refractometer_records" + ".csv";
        String filePath = getExternalFilesDir(null).getAbsolutePath() + "/Exports/" + fileName;

        // Three columns per row: date, the record's value or status text, and temperature; error
        // rows export their raw status text in the TDS column.
        String csv = "\"Date\",\"TDS [%]\",\"Temp [degC]\"";
        csv = csv + "\n";
        for(int i=0; i<mFilteredRecords.size(); ++i) {
            Object[] row = mFilteredRecords.get(i);

            Date dateValue = CalendarHelper.dateFromJavaTimestamp(Long.parseLong(row[0].toString()));
            // Timestamps are written as yyyy-MM-dd HH:mm:ss in the default locale.
            csv = csv + "" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateValue) + ",";
            csv = csv + row[2].toString() + ",";
            csv = csv + row[3].toString();
            csv = csv + "\n";
        }

        IOHelper.saveDataToTextFile(filePath, csv, false);
    }


    /* --------------- REFRACTOMETER ---------------- */

    /**
     * Get method for refractometer record data
     * --------------------------------------------------
     * @return records
     */
    public ArrayList<Object[]> getRefractometerRecords() {
        // Both known sources read the same Refractometer instance; any other mDataSource value
        // yields null.
        switch (mDataSource) {
            case DATA_SOURCE_NFC:
            case DATA_SOURCE_OTHER:
                // Get log from reader
                return mRefractometer.getRecords();
        }
        return null;
    }


    /**
     * Delete refractometer records and close the view
     * --------------------------------------------------
     */
    public void deleteRefractometerRecords() {
        // Clear data from reader
        switch (mDataSource) {
            // Deletes the records held by the Refractometer, then closes the view whatever the
            // source.
            case DATA_SOURCE_NFC:
            case DATA_SOURCE_OTHER:
                // Remove log
                mRefractometer.deleteRecords();
                break;
        }

        // closing view
        finish();
    }


    /**
     * Get update timestamp method
     * --------------------------------------------------
     */
    public long getRefractometerUpdateTimestamp() {
        // Last update time from preferences, 0 when never stored or for an unknown source;
        // loadRecords turns it into the time-ago text.
        switch (mDataSource) {
            case DATA_SOURCE_NFC:
            case DATA_SOURCE_OTHER:
                // Get timestamp
                return mPreferenceHelper.getLong("pref_refractometer_records_last_update", 0);
        }
        return 0;
    }

}
