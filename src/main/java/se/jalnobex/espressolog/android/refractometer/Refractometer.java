/*
 * Refractometer keeps the live state of one refractometer and the list of measurement records it
 * has produced. Building an instance releases the one built before it, makes the new one the
 * shared instance, reads model and window size from preferences, loads the stored records and
 * starts binding RefractometerService. Binding finishes later in the connection callback, and most
 * calls that reach the device do nothing or fail until it has set mRefractometerService. The
 * setters for temperature, TDS and refractive index feed moving averages over a sample window.
 * Records are arrays of four values (timestamp, model, TDS/Brix or status code, temperature),
 * stored in preferences as one packed string; getFilteredRecords selects valid ones and turns Brix
 * into TDS for model 2.
 */
package se.jalnobex.espressolog.android.refractometer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import se.jalnobex.espressolog.android.ArrayHelper;
import se.jalnobex.espressolog.android.BaristaHelper;
import se.jalnobex.espressolog.android.BluetoothHelper;
import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.StringHelper;
import se.jalnobex.espressolog.android.ui.history.LogTypes;

@SuppressWarnings("unused")
public class Refractometer {

    /**
     * Filter ids for getFilteredRecords: NONE and VALID behave the same, VALID_DATE keeps only
     * records on the application date's day, VALID_TODAY only those on the current day; any other
     * id drops every record.
     */
    public final static int
                    RECORD_FILTER_NONE          = 0,
                    RECORD_FILTER_VALID         = 1,
                    RECORD_FILTER_VALID_DATE    = 2,
                    RECORD_FILTER_VALID_TODAY   = 3;

    /**
     * Returned by the string getters until a value is set, and stored in place of null by their
     * setters, so those getters never return null.
     */
    public final static String PLACE_HOLDER_NA = "N/A";

    private final static String TAG = Refractometer.class.getSimpleName();

    /**
     * The most recently built instance; set by the constructor and cleared by release. It is
     * volatile so a thread reading getInstance sees the latest assignment.
     */
    private volatile static Refractometer mRefractometerDevice;

    private Context                 mContext;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected.
     * getConnectionState, getShutDownTimer and disconnect use it without a check, so call them
     * only while getService() returns true.
     */
    private RefractometerService    mRefractometerService = null;

    private String  mSerial         = Refractometer.PLACE_HOLDER_NA;
    private String  mName           = Refractometer.PLACE_HOLDER_NA;
    private String  mAddress        = Refractometer.PLACE_HOLDER_NA;
    private String  mFirmware       = Refractometer.PLACE_HOLDER_NA;
    /**
     * Used as an index into the TDJ description table in getHardware for model 16, so it must be a
     * valid index before that call.
     */
    private int     mHardwareModel  = -1;
    private int     mHardwareRev    = 0;
    private float   mBattery        = 0.0f;
    private float   mTemperature    = 0.0f;
    private float   mAvgTemperature = 0.0f;
    /**
     * Raw values hold the latest sample; the matching mAvg fields hold the window average, or 0
     * while the window is not yet full.
     */
    private float   mRefra          = 0.0f;
    private float   mAvgRefra       = 0.0f;
    private float   mTds            = 0.0f;
    private float   mAvgTds         = 0.0f;
    /**
     * Reset to -1 by reset(); nothing else in this class reads or writes it.
     */
    public  int     mDataRate       = -1;

    /**
     * Records loaded from preferences hold four Strings, while those added by setRecord(long, int,
     * String, float) hold Long, Integer, String and Float. Every reader calls toString() and
     * parses, so both forms work.
     */
    private ArrayList<Object[]> mRecords = new ArrayList<>();

    /**
     * Pairs of (timestamp, sample); only the sample half is read when averaging.
     */
    private ArrayList<Pair> mAvgTemperatureWindowValues = new ArrayList<>();
    private ArrayList<Pair> mAvgTdsWindowValues         = new ArrayList<>();
    private ArrayList<Pair> mAvgRefraWindowValues       = new ArrayList<>();

    /**
     * Read from preferences with default 1, which makes each average equal the latest accepted
     * sample.
     */
    private int mWindowSize;
    private int mRSSI;
    private int mMeasCount = 0;

    private PreferenceHelper mPreferenceHelper;

    /**
     * Selects the device family: 16 and 18 get hardware names and 18 gets setup commands. It also
     * indexes LogTypes.SOURCE_NAMES.
     */
    private int     mModel;
    /**
     * Zero means sampling has not started, and getSamplingDuration then reports 0.
     */
    private long    mSamplingStartTimestamp;

    //############################################################################################//

    public Refractometer (Context ctx) {

        // The previous instance is released first so its service binding is undone before this
        // instance binds its own.
        if (Refractometer.mRefractometerDevice != null) {
            Refractometer.mRefractometerDevice.release();
        }
        mContext = ctx;
        Refractometer.mRefractometerDevice = this;

        mPreferenceHelper = new PreferenceHelper(mContext);
        mModel = mPreferenceHelper.getInt("pref_refractometer_model", 0);
        mWindowSize = mPreferenceHelper.getInt("pref_refractometer_window_size", 1);

        mRecords = loadRecords(null);

        final Intent intentBluetooth = new Intent(mContext, RefractometerService.class);

        // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives
        // asynchronously, so mRefractometerService is still null when the constructor returns.
        mContext.bindService(intentBluetooth, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void release () {
        // unbindService throws if the connection is not bound; that exception is ignored here so
        // release can run more than once.
        try {
            mContext.unbindService(mServiceConnection);
        }catch (Exception err) { }
        mContext = null;
        Refractometer.mRefractometerDevice = null;
    }

    /**
     * Returns null before any instance is built and after destroy.
     */
    public static Refractometer getInstance () {
        return Refractometer.mRefractometerDevice;
    }
    protected Refractometer readResolve() { return getInstance(); }

    //############################################################################################//

    public int    getRSSI                   ()          { return mRSSI; }

    public void   setRSSI                   (int value) { mRSSI = value; }

    public String getName                   ()          { return mName; }

    /**
     * Same null rule as the other string setters: null becomes PLACE_HOLDER_NA.
     */
    public void   setName                   (String value) {
        mName = (value == null ? Refractometer.PLACE_HOLDER_NA : value);
    }

    public String    getAddress             ()          { return mAddress; }

    public void   setAddress                (String value) {
        mAddress = (value == null ? Refractometer.PLACE_HOLDER_NA : value);
    }

    public void   setHardwareModel          (int value) { mHardwareModel = value; }
    public int    getHardwareModel          ()          { return mHardwareModel; }

    public void   setHardwareRev            (int value) { mHardwareRev = value; }
    public int    getHardwareRev            ()          { return mHardwareRev; }

    /**
     * Returns N/A unless a service is bound and connected. Otherwise it returns the model
     * description with a fixed brand prefix removed, followed by the revision in brackets.
     */
    public String getHardware               ()       {

        String hardware;

        // getService() is checked first, and the && short-circuit keeps isConnected from being
        // called on a null service.
        if (getService() && mRefractometerService.isConnected() == true) {

            int model = mModel, rev = 0;

            switch (model) {

                // Model 18 always uses the first R2 description and keeps rev 0, giving for
                // example "<name> (0)".
                case 18 : {

                    hardware    =
                            RefractometerTypes.DFT_R2_MODEL_DESC[0].replace("DiFluid ", "");
                    break;
                }
                case 16 : {

                    model       = getHardwareModel();
                    hardware    = RefractometerTypes.DFT_TDJ_MODEL_DESC[model].replace("DiFluid ", "");
                    rev         = getHardwareRev();
                    break;
                }
                // Any other model gives an empty name, so the result is " (0)".
                default : {
                    hardware    = "";
                }
            }

            // rev stays 0 unless model 16 read it from mHardwareRev.
            return hardware + " (" + rev + ")";
        }
        else return Refractometer.PLACE_HOLDER_NA;
    }

    public void   setMeasurementCount       (int value) { mMeasCount = value; }

    public int    getMeasurementCount       ( )          { return mMeasCount; }

    public int    getModel                  ()             { return mModel; }

    /**
     * The new model is passed on only when the service is bound; this method does not write it to
     * preferences.
     */
    public void   setModel                  (int value) {

        mModel = value;
        if (mRefractometerService != null) {
            mRefractometerService.setModel(mModel);
        }
    }

    /**
     * mModel must be a valid index into SOURCE_NAMES, or this throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getModelName              ()  { return LogTypes.SOURCE_NAMES[mModel]; }

    public String getSerial                 ()          { return mSerial; }

    public void   setSerial                 (String value) {
        mSerial = (value == null ? Refractometer.PLACE_HOLDER_NA : value);
    }

    public String getFirmware               ()          { return mFirmware; }

    public void   setFirmware               (String value) {
        mFirmware = (value == null ? Refractometer.PLACE_HOLDER_NA : value);
    }

    public int    getAvgWindowSize          ()                            { return mWindowSize; }

    /**
     * Saves the size and drops all collected window samples, so every average reads 0 until the
     * new window fills again.
     */
    public void   setAvgWindowSize          (int value) {

        mWindowSize = value;
        mPreferenceHelper.putInt("pref_refractometer_window_size", mWindowSize);

        mAvgTemperatureWindowValues = new ArrayList<>();
        mAvgTdsWindowValues         = new ArrayList<>();
        mAvgRefraWindowValues       = new ArrayList<>();
    }

    /**
     * The average is formatted with an en-US locale so the decimal separator is '.' and
     * Float.parseFloat can read it; any parse failure gives 0.
     */
    public float  getAvgTemperature         (int decimals) {

        String v = StringHelper.getLocalizedFloatString(mAvgTemperature, decimals, "en-US");

        try { return Float.parseFloat(v); }catch (NumberFormatException err) { return 0.0f; }
    }
    public float  getTemperature              ()                   { return mTemperature; }

    /**
     * The private overload returns 0 while the window is not full or the sample is rejected, and
     * that 0 overwrites mAvgTemperature here.
     */
    public void   setTemperature            (float value) {

        mTemperature    = value;
        mAvgTemperature = getAvgTemperature(mTemperature, mWindowSize);
    }

    public void   setTds                    (float value) {

        mTds    = value;
        mAvgTds = getAvgTds(mTds, mWindowSize);
    }
    public float  getAvgTds                 (int decimals) {

        String v = StringHelper.getLocalizedFloatString(mAvgTds, decimals, "en-US");
        try { return Float.parseFloat(v); }catch (NumberFormatException err) { return 0.0f; }
    }

    public float  getTds                    ()                   { return mTds; }

    public void   setRefractiveIndex        (float value) {

        mRefra      = value;
        mAvgRefra   = getAvgRefra(mRefra, mWindowSize);
    }
    public float  getAvgRefractiveIndex     (int decimals) {

        String v = StringHelper.getLocalizedFloatString(mAvgRefra, decimals, "en-US");
        try { return Float.parseFloat(v); }catch (NumberFormatException err) { return 0.0f; }
    }

    public float  getRefractiveIndex        ()  { return mRefra; }

    public void   clearAvgValues            () {

        mAvgTemperatureWindowValues = new ArrayList<>();
        mAvgTdsWindowValues         = new ArrayList<>();
        mAvgRefraWindowValues       = new ArrayList<>();
    }

    public float  getBattery                ()  { return mBattery; }

    /**
     * Readings above 100 mean the device is charging; otherwise the value is shown with no
     * decimals, e.g. 57.6 becomes "58 %". String.format uses the default locale here.
     */
    public String getBatteryChargeInfo      () {

        if (mRefractometerService != null && mRefractometerService.isConnected()) {

            return (mBattery > 100.0f ? "Charging" : String.format("%.0f %%", mBattery));
        }
        else return "N/A";
    }

    public void setBattery                  (float battery) { mBattery = battery; }
    public void setSamplingStart            (long ts)  { mSamplingStartTimestamp = ts; }

    /**
     * Elapsed whole seconds: a start 90500 ms ago gives 90500 / 1000 = 90. A start timestamp of
     * zero or below gives 0.
     */
    public long getSamplingDuration         () {

        if (mSamplingStartTimestamp > 0L) {
            return (System.currentTimeMillis() - mSamplingStartTimestamp) / 1000L;
        }else return 0;
    }

    public int getConnectionState           () { return mRefractometerService.getConnectionState(); }

    public boolean isConnected              () {

        boolean isConnected = false;
        if (mRefractometerService != null) {
            isConnected = mRefractometerService.isConnected();
        }
        return isConnected;
    }

    public boolean isScanning               () {

        boolean isScanning = false;
        if (mRefractometerService != null) {
            isScanning = mRefractometerService.isScanning();
        }
        return isScanning;
    }

    public boolean getSupport               () {

        return mPreferenceHelper.getBoolean("pref_refractometer_support", false);
    }

    /**
     * Tells only whether a service is bound, not whether the device is connected.
     */
    public boolean getService               () { return (mRefractometerService != null); }

    public long getShutDownTimer            () {

        return mRefractometerService.getShutDownTimer();
    }

    public void disconnect                  () { mRefractometerService.disconnect(); }

    /**
     * A null window size falls back to mWindowSize. Nothing is sent while no service is bound.
     */
    public void measure                     (Integer averageWindowSize) {

        if (mRefractometerService != null) {

            if (averageWindowSize == null) {
                averageWindowSize = mWindowSize;
            }
            mRefractometerService.measure(averageWindowSize);
        }
    }

    public void calibrate                   () {

        if (mRefractometerService != null) { mRefractometerService.calibrate(); }
    }

    /**
     * Clears only identity and data rate; serial, firmware, readings and records are kept.
     */
    public void reset                       () {

        mName       = Refractometer.PLACE_HOLDER_NA;
        mAddress    = Refractometer.PLACE_HOLDER_NA;
        mDataRate   = -1;
    }

    public void destroy                     () {

        // Without a bound service the disconnect is skipped. The binding is always released.
        if (mRefractometerService != null) {

            mRefractometerService.disconnect();
        }
        release();
    }

    /**
     * Moving average of the last windowSize samples. Each call appends first; after a full,
     * accepted sample the oldest entry is removed, so windowSize-1 entries remain between calls.
     * With windowSize 3 the first two calls give 0 and the third averages samples 1-3. A sample of
     * 0.1 or less is still appended but nothing is removed. Because of this it still counts in
     * later averages: after it the list holds 3 entries, and the next accepted sample averages the
     * rejected one together with the two newest. A windowSize of 0 divides 0 by 0 and gives NaN.
     */
    private float getAvgTemperature         (float value, int windowSize) {

        float avg;
        long  ts                    = System.currentTimeMillis();

        mAvgTemperatureWindowValues.add(new Pair(ts, value));

        int size = mAvgTemperatureWindowValues.size();

        if (size >= windowSize && value > 0.1f) {

            avg = 0.0f;
            for (int i = (size - windowSize); i < size; i++) {

                // Pair is used raw, so the stored Float is read back through toString() and
                // parsed.
                avg += Float.parseFloat(mAvgTemperatureWindowValues.get(i).second.toString());
            }
            avg = (avg / (float)windowSize);
            mAvgTemperature = avg;

            if (!mAvgTemperatureWindowValues.isEmpty()) {
                mAvgTemperatureWindowValues.remove(0);
            }
        }
        else avg = 0.0f;

        return avg;
    }

    /**
     * Same windowing as getAvgTemperature, but any positive sample is accepted. It also logs the
     * list size against the window size on every call.
     */
    private float getAvgTds                 (
            float value,
            int windowSize
    ) {

        float avg;
        long  ts                = System.currentTimeMillis();

        mAvgTdsWindowValues.add(new Pair(ts, value));

        int size = mAvgTdsWindowValues.size();

        Log.v(TAG, size + " <> " + windowSize);
        if (size >= windowSize && value > 0) {

            avg = 0.0f;
            for (int i = (size - windowSize); i < size; i++) {

                avg += Float.parseFloat(mAvgTdsWindowValues.get(i).second.toString());
            }
            avg = (avg / (float)windowSize);
            mAvgTds = avg;

            if (!mAvgTdsWindowValues.isEmpty()) {
                mAvgTdsWindowValues.remove(0);
            }
        }
        else avg = 0.0f;

        return avg;
    }

    /**
     * Same windowing as getAvgTds, accepting any positive refractive index.
     */
    private float getAvgRefra               (float value, int windowSize) {

        float avg;
        long  ts                    = System.currentTimeMillis();

        mAvgRefraWindowValues.add(new Pair(ts, value));

        int size = mAvgRefraWindowValues.size();

        if (size >= windowSize && value > 0) {

            avg = 0.0f;
            for (int i = (size - windowSize); i < size; i++) {

                avg += Float.parseFloat(mAvgRefraWindowValues.get(i).second.toString());
            }
            avg = (avg / (float)windowSize);
            mAvgRefra = avg;

            if (!mAvgRefraWindowValues.isEmpty()) {
                mAvgRefraWindowValues.remove(0);
            }
        }
        else avg = 0.0f;

        return avg;
    }

    /**
     * Builds a fresh queue of command byte arrays in the order they are to be sent. Model 18 gets
     * auto notification enabling and then the Celsius unit command; every other model gets an
     * empty queue.
     */
    public Queue<byte[]> getDeviceSettings  (int model) {

        Queue<byte[]> devSpecCmds = new LinkedList<>();
        switch (model) {

            case 18 : {

                devSpecCmds.add(RefractometerTypes.DFT_R2_CMD_ENABLE_AUTO_NOTIF);
                devSpecCmds.add(RefractometerTypes.DFT_R2_CMD_UNIT_TO_CELSIUS);
                break;
            }
        }
        return devSpecCmds;
    }

    public int getBatteryIcon                   () {

        int roundedBat;
        // Rounds to the nearest ten: 86 becomes round(8.6)*10 = 90, which is not above 90 and so
        // picks the 90 icon; 95 becomes 100 and picks the 100 icon. Charging readings above 100
        // also pick the 100 icon.
        roundedBat = (int)Math.round(mBattery / 10.0f) * 10;

        if (roundedBat > 90) { return R.drawable.ic_battery_100_24dp; }
        else
        if (roundedBat > 80) { return R.drawable.ic_battery_90_24dp; }
        else
        if (roundedBat > 70) { return R.drawable.ic_battery_80_24dp; }
        else
        if (roundedBat > 60) { return R.drawable.ic_battery_70_24dp; }
        else
        if (roundedBat > 50) { return R.drawable.ic_battery_60_24dp; }
        else
        if (roundedBat > 40) { return R.drawable.ic_battery_50_24dp; }
        else
        if (roundedBat > 30) { return R.drawable.ic_battery_40_24dp; }
        else
        if (roundedBat > 20) { return R.drawable.ic_battery_30_24dp; }
        else
        if (roundedBat > 10) { return R.drawable.ic_battery_20_24dp; }
        else
        if (roundedBat > 0)  { return R.drawable.ic_battery_10_24dp; }
        else
        return R.drawable.ic_battery_0_24dp;
    }

    public void saveRecords                     (ArrayList<Object[]> records) {

        // A null argument saves the in-memory list. After deleteRecords that list is null too, and
        // nothing is written.
        if (records == null) { records = mRecords; }

        if (records != null) {

            String rs = getRecordsString(records);
            long ts = System.currentTimeMillis();
            mPreferenceHelper.putLong("pref_refractometer_records_last_update", ts);
            mPreferenceHelper.putString("pref_refractometer_records", rs);
        }
    }

    /**
     * Turns each record into "a,b,c,d;". For example {5000L, 2, "9.50", 21.5f} prints as "[5000,
     * 2, 9.50, 21.5]", loses its spaces and brackets, and becomes "5000,2,9.50,21.5;". Values must
     * not contain ',' or ';', or loadRecords will split them wrongly and drop the record. An empty
     * list gives "".
     */
    public static String getRecordsString        (ArrayList<Object[]> recordList) {

        int i;
        StringBuilder sb = new StringBuilder();
        for (i = 0; i < recordList.size(); i++) {

            String r = Arrays.toString(recordList.get(i)).replaceAll("\\s+", "");
            r = r.substring(1, (r.length() - 1));
            sb.append(r + ";");
        }
        Log.v(TAG, "records=" + sb.toString());
        return sb.toString();
    }

    /**
     * Reads mRecords directly; unlike getRecords it does not reload after deleteRecords.
     */
    public int getRecordsCount                  () { return mRecords.size(); }

    public void setRecord                       (Object[] record) {

        long ts = System.currentTimeMillis();
        mPreferenceHelper.putLong("pref_refractometer_records_last_update", ts);

        // contains() compares arrays by identity, so only the very same array is skipped; a new
        // array with equal contents is added again. The list itself is not written to preferences
        // here.
        if (!mRecords.contains(record)) {
            mRecords.add(record);
        }
    }
    public void setRecords                      (ArrayList<Object[]> recordList) {

        // Appends without any duplicate check, then writes the whole list to preferences at once.
        mRecords.addAll(recordList);
        long ts = System.currentTimeMillis();
        mPreferenceHelper.putLong("pref_refractometer_records_last_update", ts);
        mPreferenceHelper.putString("pref_refractometer_records",
                                                        getRecordsString(mRecords));
    }

    /**
     * Appends typed values (Long, Integer, String, Float) and updates only the last-update time;
     * saveRecords must run to write the list itself.
     */
    public void setRecord                       (
            long ts,
            int  model,
            String BRIX,
            float temperature
    ) {
        long t = System.currentTimeMillis();
        mPreferenceHelper.putLong("pref_refractometer_records_last_update", t);
        mRecords.add(new Object[] { ts, model, BRIX, temperature });
    }

    /**
     * Reads the packed string from the given preference key, or from the default key when it is
     * null. A missing key gives an empty list. Every value stays a String.
     */
    public ArrayList<Object[]> loadRecords      (String prefKey) {

        if (prefKey == null) {
            prefKey = "pref_refractometer_records";
        }
        ArrayList<Object[]> recordList = new ArrayList<>();
        String packedRecords = mPreferenceHelper.getString(prefKey, null);

        if (packedRecords != null) {

            String[] unpackedRecords = packedRecords.split(";"), unpackedRecordPacket;
            for (int i = 0; i < unpackedRecords.length; i++) {

                unpackedRecordPacket = unpackedRecords[i].split(",");
                // Entries that do not split into exactly four fields are skipped without notice,
                // including the single empty piece produced by an empty string.
                if (unpackedRecordPacket.length == 4) {
                    recordList.add(new Object[]{
                            unpackedRecordPacket[0],    // ts
                            unpackedRecordPacket[1],    // model
                            unpackedRecordPacket[2],    // TDS/BRIX or status code
                            unpackedRecordPacket[3]     // temperature
                    });
                }
            }
        }
        return recordList;
    }

    /**
     * After deleteRecords this reloads from a key that has been removed, so it returns a new empty
     * list.
     */
    public ArrayList<Object[]>getRecords() {

        if (mRecords != null) { return mRecords; }
        else return (mRecords = loadRecords(null));
    }

    /**
     * The first pass sorts records by the status of field 2. Plain measurements are kept when
     * above 0.1 and inside the filter's day. "OOO" records are never returned, but their time and
     * temperature are collected as zero settings for the same day filter. All other status codes
     * are dropped. Field 2 must be numeric or one of the status strings, or parseFloat throws.
     */
    public ArrayList<Object[]> getFilteredRecords (int filterId) {

        long        ts;
        float       temperature;
        Object[]    record;

        Date applicationDate = CalendarHelper.getApplicationDate(mContext);
        mPreferenceHelper.getInt("pref_refractometer_max_temp_deviation", 4);

        ArrayList<Object[]>
                validRecords    = new ArrayList<>();
        ArrayList<Pair<Long, Float>>
                refTempSettings = new ArrayList<>();

        List<Object[]> allRecords = getRecords();
        for (int i = 0; i < allRecords.size(); i++) {

            record = allRecords.get(i);
            ts = Long.parseLong(record[0].toString());
            String tdsBrix = record[2].toString();
            int dataStatus = Refractometer.getDataStatus(tdsBrix);
            temperature = Float.parseFloat(record[3].toString());

            Date recordDate = CalendarHelper.dateFromJavaTimestamp(ts);

            boolean validRecord;

            switch (dataStatus) {

                case 0 : {

                    // For example "0.05" fails this threshold and is dropped, while "9.50" passes.
                    validRecord = (Float.parseFloat(tdsBrix) > 0.1f);

                    switch (filterId) {

                        case Refractometer.RECORD_FILTER_NONE :
                        case Refractometer.RECORD_FILTER_VALID : {
                            break;
                        }
                        // The application date comes from CalendarHelper using mContext, so this
                        // filter needs the context that release clears.
                        case Refractometer.RECORD_FILTER_VALID_DATE : {

                            validRecord = validRecord &&
                                    CalendarHelper.isDateInReferenceDay(recordDate, applicationDate);
                            break;
                        }
                        case Refractometer.RECORD_FILTER_VALID_TODAY : {

                            validRecord = validRecord &&
                                    CalendarHelper.isDateInReferenceDay(recordDate, new Date());
                            break;
                        }
                        default : {
                            validRecord = false;
                        }
                    }
                    break;
                }
                case 1 : {

                    // These records supply the zero setting temperatures
                    switch (filterId) {

                        case Refractometer.RECORD_FILTER_NONE :
                        case Refractometer.RECORD_FILTER_VALID : {

                            // Only the timestamp and temperature are kept, for matching against
                            // measurements in the second pass.
                            refTempSettings.add(new Pair(ts, temperature));
                            break;
                        }
                        case Refractometer.RECORD_FILTER_VALID_DATE : {

                            if (CalendarHelper.isDateInReferenceDay(recordDate, applicationDate)) {
                                refTempSettings.add(new Pair(ts, temperature));
                            }
                            break;
                        }
                        case Refractometer.RECORD_FILTER_VALID_TODAY : {

                            if (CalendarHelper.isDateInReferenceDay(recordDate, new Date())) {
                                refTempSettings.add(new Pair(ts, temperature));
                            }
                            break;
                        }
                    }
                    validRecord = false;
                    break;
                }
                default : {
                    validRecord = false;
                }
            }

            if (validRecord) {
                validRecords.add(record);
            }
        }

        // Second pass for model 2 only. The stored Brix is turned into TDS from the measured
        // temperature and the zero-setting temperature nearest in time, then written into record[2]
        // of a copy with two decimals, so the stored record keeps its Brix.
        for (int i = 0; i < validRecords.size(); i++) {

            // clone() copies only the array, so writing record[2] below leaves the entry in
            // mRecords holding its Brix.
            record = validRecords.get(i).clone();
            String tdsBrix      = record[2].toString();
            int    dataStatus   = Refractometer.getDataStatus(tdsBrix);

            if (dataStatus == 0) {

                int machineModel;

                machineModel        = Integer.parseInt(record[1].toString());
                ts                  = Long.parseLong(record[0].toString());
                temperature         = Float.parseFloat(record[3].toString());

                // The zero settings were gathered with the same filter, so only those in the
                // filter's day range take part.
                float zeroTemperature = ArrayHelper.getClosestZeroSettingTemperature(ts, refTempSettings);
                Log.v(TAG, "/MEAS_TEMP " + temperature + " /ZERO_TEMP " + zeroTemperature);
                Math.abs(temperature - zeroTemperature);

                if (machineModel == 2) {

                    float brix, tds;

                    brix    = Float.parseFloat(tdsBrix);
                    tds     = BaristaHelper.getTdsFromBrix(brix, temperature, zeroTemperature);

                    // Locale.US keeps '.' as the decimal separator, e.g. 1.3456 becomes "1.35".
                    // Records of other models stay as the original arrays from mRecords, so a
                    // caller that changes them changes the stored list.
                    record[2]  = String.format(Locale.US, "%.2f", tds);
                    validRecords.set(i, record);

                    Log.v(TAG, "/TDS " + tds + " /BRIX " + brix);
                }
            }
        }

        return validRecords;
    }

    /**
     * Sets the list to null rather than emptying it; getRecords reloads it, and the reload is
     * empty because the key has been removed.
     */
    public void deleteRecords () {

        mRecords = null;
        mPreferenceHelper.removeKey("pref_refractometer_records_last_update");
        mPreferenceHelper.removeKey("pref_refractometer_records");
    }

    //############################################################################################//

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The cast to LocalBinder requires the service to run in this process.
            mRefractometerService = ((RefractometerService.LocalBinder)service).getService();
            // initialize is always called; only when it fails and the model is not 0 is the user
            // asked to enable the Bluetooth adapter.
            if (
                    !mRefractometerService.initialize(mContext, mRefractometerDevice) &&
                            mModel != 0
            ) {
                Log.w(TAG, "RefractometerService initialization failed (!)");

                BluetoothHelper.requestAdapterEnable(mContext);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Runs when the service connection is lost; the null checks in this class then skip
            // device calls until a new connection arrives.
            mRefractometerService = null;
        }
    };

    //############################################################################################//

    // Maps a status string to its status code; 0 means a plain measurement value
    public static int getDataStatus (String dataValue) {

        // Candidates match by exact, case-sensitive equality: "OOO" gives 1 and so on up to "EEE"
        // giving 6. Any other string, numeric values included, gets -1 and falls to 0. A null
        // value throws in switchObjectToInt.
        switch (Refractometer.switchObjectToInt(
                dataValue,
                "OOO",
                "nnn",
                "LLL",
                "HHH",
                "AAA",
                "EEE"
        )) {
            case 0: { return 1; }
            case 1: { return 2; }
            case 2: { return 3; }
            case 3: { return 4; }
            case 4: { return 5; }
            case 5: { return 6; }
            default: return 0;
        }
    }

    /**
     * Returns the index of the first candidate equal to dataOption, or -1. Numbers are compared by
     * double value, so Integer 2 matches Long 2L, and every candidate must then be a Number or the
     * cast throws. Other objects are compared with equals().
     */
    private static int switchObjectToInt             (final Object dataOption, final Object... arglist) {

        if(dataOption instanceof Number) {

            double i = ((Number)dataOption).doubleValue();
            for(int iter = 0; iter < arglist.length; ++iter) {
                if(i == ((Number)arglist[iter]).doubleValue()) {
                    return iter;
                }
            }
        }else{

            for(int i = 0; i < arglist.length; ++i) {
                if(dataOption.equals(arglist[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Codes 1 and 2 give "LLL" and every other code gives "EEE". getDataStatus maps "LLL" to 3, so
     * the two methods do not invert each other.
     */
    public static String getErrorCode (int errorCode) {

        String code;
        switch (errorCode) {

            case 1 :
            case 2 : {

                code = "LLL";
                break;
            }
            default: {

                code = "EEE";
            }
        }
        return code;
    }
}
