/*
 * Keeps one process-wide record of a pressure transducer: its identity strings, battery, latest
 * and smoothed pressure and temperature, unit and sampling timing. Constructing an instance makes
 * it the shared instance returned by getInstance, releases any earlier one and binds
 * SenstatService. Once the binding completes, the connection callback initializes the service with
 * the context and the shared instance. Values passed to setPressure and setTemperature are each
 * pushed into their own sliding window, and the window mean is stored. Methods that forward to the
 * service, such as disconnect or getConnectionState, need the binding to have completed, and
 * destroy disconnects, unbinds and clears the shared instance.
 */
package se.jalnobex.espressolog.android.senstat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import se.jalnobex.espressolog.android.ArrayHelper;
import se.jalnobex.espressolog.android.BluetoothHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.StringHelper;
import se.jalnobex.espressolog.android.ui.history.LogTypes;

public class Senstat {
    private static final String TAG = Senstat.class.getSimpleName();
    /**
     * Stands in for identity strings that are unknown; the setters store it whenever they are
     * given null, so those getters never return null.
     */
    public static final String PLACE_HOLDER_NA = "N/A";

    //////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////

    private static volatile Senstat mSenstatDevice;
    /**
     * Set only by the service connection callback; it is null before binding completes and after
     * the service disconnects, which the null-checking methods report as not connected or not
     * scanning.
     */
    private SenstatService mSenstatService = null;

    private int mRSSI;

    private String mSerial = PLACE_HOLDER_NA; // Sensor serial
    private String mName = PLACE_HOLDER_NA; // BGC broadcast name
    private String mAddress = PLACE_HOLDER_NA; // BGC MAC address
    private String mFirmware = PLACE_HOLDER_NA; // BGC firmware

    private float mBattery = 0;
    private float mTemperature = 0;
    private float mAvgTemperature = 0;
    private float mPressure = 0;
    private float mAvgPressure = 0;
    /**
     * Index into SenstatTypes.PRESSURE_UNITS; setUnit keeps it in step with mUnitLabel.
     */
    private int mUnit = SenstatTypes.PRESSURE_UNIT_BAR;
    private String mUnitLabel = SenstatTypes.PRESSURE_UNITS[SenstatTypes.PRESSURE_UNIT_BAR];
    /**
     * Milliseconds since the epoch; 0 means sampling has not started, which getSamplingDuration
     * reports as 0.
     */
    private long mSamplingStartTimestamp;
    /**
     * Holds -1 after construction and after reset; setDataRate forwards to the service without
     * changing this field.
     */
    public int mDataRate = -1;
    /**
     * Seeded from the stored preference; getAutoRecording reads the preference, not this field.
     */
    private boolean mAutoRecording = false;

    private int mModel;
    private boolean mReady;

    /**
     * Each pair holds a millisecond timestamp and a float sample; only the sample is read back,
     * through its string form.
     */
    ArrayList<Pair> mAvgPressureWindowValues = new ArrayList<>();
    ArrayList<Pair> mAvgTemperatureWindowValues = new ArrayList<>();
    private int mWindowSize = 10; // Number of samples in the average

    private PreferenceHelper mPreferenceHelper;
    private Context mContext;

    //////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////

    public Senstat(Context context) {
        // Only one instance stays live: the previous one is unbound and loses its context before
        // this one takes its place.
        if (mSenstatDevice != null) {
            mSenstatDevice.release();
        }

        mContext = context;
        mSenstatDevice = this;
        mPreferenceHelper = new PreferenceHelper(mContext);

        mAutoRecording = mPreferenceHelper.getBoolean("pref_transducer_shot_auto_recording", false);
        mModel = mPreferenceHelper.getInt("pref_transducer_model", 0);

        // Bind listener to Senstat service
        Intent gattServiceIntent = new Intent(mContext, SenstatService.class);
        // mSenstatService stays null until onServiceConnected runs, which happens asynchronously
        // after this call returns.
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    //////////////////////////////////////////////////
    // Bluetooth
    //////////////////////////////////////////////////

    private void release() {
        // unbindService throws when the connection is not registered, so the error is swallowed to
        // let release run on any instance.
        try {
            mContext.unbindService(mServiceConnection);
        } catch (Exception err) {
            // Do nothing
        }
        mContext = null;
        // After this, getInstance returns null until another Senstat is constructed.
        mSenstatDevice = null;
    }

    public static Senstat getInstance() {
        return mSenstatDevice;
    }


    /**
     * Uses the Java serialization hook name and returns the shared instance rather than this
     * object.
     */
    protected Senstat readResolve() {
        return getInstance();
    }

    //////////////////////////////////////////////////
    // Getters/ Setters
    //////////////////////////////////////////////////

    public int getRSSI() {
        return mRSSI;
    }

    public void setRSSI(int RSSI) {
        mRSSI = RSSI;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name == null ? PLACE_HOLDER_NA : name;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String MAC) {
        mAddress = MAC == null ? PLACE_HOLDER_NA : MAC;
    }

    public int getModel() {
        return mModel;
    }

    public void setModel(int model) {
        mModel = model;
        // The model reaches the service only when it is bound; otherwise only the local field
        // changes.
        if (mSenstatService != null) {
            mSenstatService.setModel(model);
        }
    }

    public String getModelName() {
        // mModel must be a valid index into LogTypes.SOURCE_NAMES, or the lookup throws.
        return LogTypes.SOURCE_NAMES[mModel];
    }

    public String getSerial() {
        return mSerial;
    }

    public void setSerial(String serial) {
        mSerial = serial == null ? PLACE_HOLDER_NA : serial;
    }

    public String getFirmware() {
        return mFirmware;
    }

    public void setFirmware(String firmware) {
        mFirmware = firmware == null ? PLACE_HOLDER_NA : firmware;
    }

    public void setAvgWindowSize(int size) {
        // Takes effect on the next reading; a smaller size trims each window to size + 1 entries
        // when the next value is added.
        mWindowSize = size;
    }

    public float getAvgTemperature(int dp) {
        // Passes the stored mean through StringHelper with dp and the en-US tag, then parses the
        // text back; any string Float.parseFloat rejects yields 0.
        String s = StringHelper.getLocalizedFloatString(mAvgTemperature, dp, "en-US");
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return 0.0f;
        }
    }

    public float getTemperature() {
        return mTemperature;
    }

    public void setTemperature(float temperature) {
        mTemperature = temperature;

        // The helper's return replaces the mean, so a reading at or below 0.1, or a window not yet
        // full, sets the average back to 0.
        mAvgTemperature = getAvgTemperature(temperature, mWindowSize);
    }

    public float getAvgPressure(int dp) {
        // Same rounding path as getAvgTemperature(int), applied to the pressure mean.
        String s = StringHelper.getLocalizedFloatString(mAvgPressure, dp, "en-US");
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return 0.0f;
        }
    }

    public float getPressure() {
        return mPressure;
    }

    public void setPressure(float pressure) {
        mPressure = pressure;

        mAvgPressure = getAvgPressure(pressure, mWindowSize);
    }

    public String getUnit() {
        return mUnitLabel;
    }

    public int getUnitIndex() {
        return mUnit;
    }

    public void setUnit(int unit) {
        mUnit = unit;
        // unit must be 0 to 6, matching the PRESSURE_UNIT_* indices, or the array lookup throws.
        mUnitLabel = SenstatTypes.PRESSURE_UNITS[unit];
    }

    public float getBattery() {
        return mBattery;
    }

    public String getBatteryInfo() {
        // Needs a bound service; the battery is shown with no decimals and a percent sign, or the
        // placeholder when not connected.
        return (mSenstatService.isConnected()) ? String.format("%.0f %%", mBattery) : PLACE_HOLDER_NA;
    }

    public void setBattery(float battery) {
        mBattery = battery;
    }

    public void setSamplingStart(long timestamp) {
        mSamplingStartTimestamp = timestamp;
    }

    public long getSamplingDuration() {
        // Whole seconds since setSamplingStart, truncated: a start at 10000 ms read at 25500 ms
        // gives 15.
        return mSamplingStartTimestamp > 0 ? (System.currentTimeMillis() - mSamplingStartTimestamp) / 1000 : 0;
    }

    public int getDataRate() {
        return mDataRate;
    }

    public void setDataRate(int rate) {
        // Only model index 12 forwards a rate, the same index getDeviceSettings builds settings
        // for; this path needs a bound service.
        if (mModel == 12) {
            mSenstatService.setDataRate(rate);
        }
    }

    public int getConnectionState() {
        return mSenstatService.getConnectionState();
    }

    public boolean isConnected() {
        return mSenstatService != null && mSenstatService.isConnected();
    }

    public boolean isScanning() {
        return mSenstatService != null && mSenstatService.isScanning();
    }

    public void setAutoRecording(boolean value) {
        mAutoRecording = value;
    }

    public boolean getAutoRecording() {
        // Reads the stored preference on every call rather than the mAutoRecording field.
        return mPreferenceHelper.getBoolean("pref_transducer_shot_auto_recording", false);
    }

    public boolean getSupport() {
        return mPreferenceHelper.getBoolean("pref_transducer_support", false);
    }

    public boolean getService() {
        return mSenstatService != null;
    }

    public long getShutDownTimer() {
        return mSenstatService.getShutDownTimer();
    }

    //////////////////////////////////////////////////
    // Connect / disconnect
    //////////////////////////////////////////////////

    public void disconnect() {
        // Needs a bound service; unlike destroy, it keeps the binding and the shared instance.
        mSenstatService.disconnect();
    }

    public void reset() {
        // Clears only name, address and data rate; serial, firmware, readings and averaging
        // windows are kept.
        mName = PLACE_HOLDER_NA;
        mAddress = PLACE_HOLDER_NA;
        mDataRate = -1;
    }

    public void destroy() {
        // Without a bound service, the disconnect is skipped.
        if (mSenstatService != null) {
            mSenstatService.disconnect();
        }
        // Unbinding comes last, so the service's disconnect is issued while the binding still
        // holds.
        release();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast only works for the binder SenstatService returns from its own binding.
            mSenstatService = ((SenstatService.LocalBinder) service).getService();

            // initialize receives the shared instance, which is this object unless a newer Senstat
            // replaced it before binding finished.
            if (!mSenstatService.initialize(mContext, mSenstatDevice)) {
                // Only ask for Bluetooth when a transducer model is selected
                if (mModel != 0) {
                    Log.w(TAG, "SenstatService initialization failed (!)");
                    BluetoothHelper.requestAdapterEnable(mContext);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes isConnected, isScanning and getService return false
            // until the service binds again.
            mSenstatService = null;
        }
    };


    //////////////////////////////////////////////////
    // Helpers
    //////////////////////////////////////////////////

    // Returns 0 until the window is filled or when the value is at or below 0.1
    private float getAvgPressure(float value, int sampleSize) {
        // The window holds (timestamp, value) pairs. Once it holds more than sampleSize entries
        // and the value exceeds 0.1, the previous sampleSize values are averaged and the oldest
        // entry is dropped. The current value is added afterwards, so it counts only from the next
        // call. With sampleSize 10, the window fills to 11 entries over 11 calls, and the 12th
        // call returns the mean of samples 2 to 11. After each add, the oldest entries are dropped
        // so that at most sampleSize + 1 remain.
        final int windowSize = mAvgPressureWindowValues.size();
        // sum doubles as the return value and stays 0 when no average is computed.
        float sum = 0;
        if ((windowSize > sampleSize) && (value > 0.1f)) {
            int startIndex = windowSize - sampleSize;
            for (int i = startIndex; i < windowSize; i++) {
                // Each sample is recovered by turning the pair's second element into text and
                // parsing it.
                sum += Float.parseFloat(mAvgPressureWindowValues.get(i).second.toString());
            }

            // The loop covers exactly sampleSize entries, so dividing by sampleSize gives their
            // mean.
            sum /= sampleSize;
            mAvgPressure = sum;
            if (!mAvgPressureWindowValues.isEmpty()) {
                mAvgPressureWindowValues.remove(0);
            }
        }
        long now = System.currentTimeMillis();
        mAvgPressureWindowValues.add(new Pair(now, value));
        while (mAvgPressureWindowValues.size() > sampleSize + 1) {
            mAvgPressureWindowValues.remove(0);
        }

        return sum;
    }

    // Returns 0 until the window is filled or when the value is at or below 0.1
    private float getAvgTemperature(float value, int sampleSize) {
        // Same sliding-window rule as the pressure helper but on its own list, so the two averages
        // fill and reset independently; with size 10, the 12th call gives the first nonzero
        // average if its reading exceeds 0.1.
        final int windowSize = mAvgTemperatureWindowValues.size();
        float sum = 0;
        if ((windowSize > sampleSize) && (value > 0.1f)) {
            int startIndex = windowSize - sampleSize;
            for (int i = startIndex; i < windowSize; i++) {
                sum += Float.parseFloat(mAvgTemperatureWindowValues.get(i).second.toString());
            }

            sum /= sampleSize;
            mAvgTemperature = sum;
            if (!mAvgTemperatureWindowValues.isEmpty()) {
                mAvgTemperatureWindowValues.remove(0);
            }
        }
        long now = System.currentTimeMillis();
        mAvgTemperatureWindowValues.add(new Pair(now, value));
        while (mAvgTemperatureWindowValues.size() > sampleSize + 1) {
            mAvgTemperatureWindowValues.remove(0);
        }

        return sum;
    }

    public Queue<byte[]> getDeviceSettings(int modelIndex) {
        // Builds the byte writes for a model; every model index other than 12 gets an empty queue.
        Queue<byte[]> settings = new LinkedList<>();

        switch (modelIndex) {
            case 12: {

                // Data rate in ms, default = 100 ms
                int dataRate = mPreferenceHelper.getInt("pref_transducer_data_rate", 100);
                // A stored rate of 0 or below adds no entry, so the queue comes back empty.
                if (dataRate > 0) {
                    // The interval, 100 ms by default, becomes one queued write through
                    // ArrayHelper.intToByteReverseArray.
                    byte[] bytes = ArrayHelper.intToByteReverseArray(dataRate);
                    settings.add(bytes);
                }
            }
            break;

            default:
                // Nothing to initialize
        }

        return settings;
    }

    public int getBatteryIcon() {
        // Rounds to the nearest ten first: 87 gives round(8.7) * 10 = 90 and the 90 icon, 95 gives
        // 100 and the full icon, and 4 gives 0 and the empty icon.
        int batteryInt = Math.round(mBattery / 10.0f) * 10;
        int resId;

        if (batteryInt > 90) {
            resId = R.drawable.ic_battery_100_24dp;
        } else if (batteryInt > 80) {
            resId = R.drawable.ic_battery_90_24dp;
        } else if (batteryInt > 70) {
            resId = R.drawable.ic_battery_80_24dp;
        } else if (batteryInt > 60) {
            resId = R.drawable.ic_battery_70_24dp;
        } else if (batteryInt > 50) {
            resId = R.drawable.ic_battery_60_24dp;
        } else if (batteryInt > 40) {
            resId = R.drawable.ic_battery_50_24dp;
        } else if (batteryInt > 30) {
            resId = R.drawable.ic_battery_40_24dp;
        } else if (batteryInt > 20) {
            resId = R.drawable.ic_battery_30_24dp;
        } else if (batteryInt > 10) {
            resId = R.drawable.ic_battery_20_24dp;
        } else if (batteryInt > 0) {
            // Only a rounded value of 10 lands here, since rounding yields multiples of ten; 5
            // becomes round(0.5) * 10 = 10.
            resId = R.drawable.ic_battery_10_24dp;
        } else {
            resId = R.drawable.ic_battery_0_24dp;
        }

        return resId;
    }

}
