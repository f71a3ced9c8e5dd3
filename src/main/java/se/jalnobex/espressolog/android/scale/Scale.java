/*
 * Holds the live state of one scale (identity, battery, power, weight, flow and timer) and passes
 * commands to a bound ScaleService. Building a Scale releases any earlier instance, becomes the
 * static instance that getInstance returns, reads preferences and starts binding the service. The
 * binding is asynchronous, so mScaleService stays null until onServiceConnected runs; methods that
 * use it without a null check need the service bound. Each weight reading goes through setWeight,
 * which feeds three time-stamped sliding windows to derive a smoothed weight, a flow rate and a
 * smoothed flow.
 */
package se.jalnobex.espressolog.android.scale;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.ApplicationTypes;
import se.jalnobex.espressolog.android.ArrayHelper;
import se.jalnobex.espressolog.android.BluetoothHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.StringHelper;
import se.jalnobex.espressolog.android.ui.history.LogTypes;

public class Scale {
    private static final String TAG = Scale.class.getSimpleName();

    /**
     * Timer state codes; setTimerState stores any int it is given without checking it against
     * these.
     */
    public static final byte TIMER_STATE_RUNNUNG = 1;
    public static final byte TIMER_STATE_PAUSED = 2;
    public static final byte TIMER_STATE_STOPPED = 0;

    /**
     * Used by every string identity setter when given null, and restored by reset, so getters
     * never return null.
     */
    public static final String PLACE_HOLDER_NA = "N/A";


    private int mModel;
    private PreferenceHelper mPreferenceHelper;
    private Context mContext;
    private ScaleService mScaleService = null;

    private String mSerial = PLACE_HOLDER_NA;
    private String mName = PLACE_HOLDER_NA;
    private String mAddress = PLACE_HOLDER_NA;
    private String mFirmware = PLACE_HOLDER_NA;
    private float mBattery = 0f;
    /**
     * Index into ApplicationTypes.POWER_TYPES, read by getPowerInfo, so it must stay within that
     * array's bounds.
     */
    private int mPower = 0;
    private float mWeight = 0;
    private float mFlow = 0;
    private float mAvgWeight = 0f;
    private float mAvgFlow = 0f;
    private String mUnit = "g";
    private int mRSSI;
    private boolean mAutoRecording = false;
    private boolean mReady;

    // extra weight params
    private float mBrewDose = 0f;
    private float mBrewYield = 0f;

    // device data rate
    public int mDataRate = -1;

    // stateful timer properties
    private int mTimerState;
    private int mTimerMin;
    private int mTimerSec;
    private int mTimerMillis;

    // rolling tare command counter (wraps after 255)
    public int mTareCounter = 0;

    // timestamps
    private long mSamplingStartTimestamp = 0;
    private long mBrewStartTimestamp = 0;
    private long mBrewStopTimestamp = 0;

    /**
     * Each entry is a Pair of (System.currentTimeMillis() stamp, value); the raw Pair type means
     * values are read back by parsing toString().
     */
    ArrayList<Pair> mFlowWindowValues = new ArrayList<Pair>();
    ArrayList<Pair> mAvgWeightWindowValues = new ArrayList<Pair>();
    ArrayList<Pair> mAvgFlowWindowValues = new ArrayList<Pair>();

    /**
     * Window length shared by all three averaging windows; a full window holds one more entry than
     * this.
     */
    private int mWindowSize = 10;

    /**
     * Singleton instance
     */
    private static volatile Scale mScaleDevice;

    /**
     * The earlier instance is released before this one is stored, because release clears the
     * static field; doing it afterwards would leave getInstance returning null.
     */
    public Scale(Context context) {
        if (mScaleDevice != null) {
            mScaleDevice.release();
        }
        mContext = context;
        mScaleDevice = this;

        mPreferenceHelper = new PreferenceHelper(mContext);

        mAutoRecording = mPreferenceHelper.getBoolean("pref_scale_shot_auto_recording", false);

        // Model 13 is the default when the preference is absent; it is the only model that sets
        // the window size here, keeping it at 10.
        mModel = mPreferenceHelper.getInt("pref_scale_model", 13);
        switch (mModel) {
            case 13:
                mWindowSize = 10;
                break;
        }

        Intent gattServiceIntent = new Intent(mContext, ScaleService.class);
        // The binding completes later in onServiceConnected, so the service is not usable when the
        // constructor returns.
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * unbindService throws if this connection is not bound, so the exception is swallowed to let
     * release run more than once.
     */
    private void release() {
        try {
            mContext.unbindService(mServiceConnection);
        } catch (Exception ignored) {
        }
        mContext = null;
        mScaleDevice = null;
    }

    public static Scale getInstance() {
        return mScaleDevice;
    }

    protected Scale readResolve() {
        return getInstance();
    }

    public int getRSSI() {
        return mRSSI;
    }

    public void setRSSI(int rssi) {
        mRSSI = rssi;
    }

    public String getName() {
        return mName;
    }

    /**
     * A null name is stored as the placeholder, not as null.
     */
    public void setName(String name) {
        mName = name == null ? PLACE_HOLDER_NA : name;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address == null ? PLACE_HOLDER_NA : address;
    }

    public int getModel() {
        return mModel;
    }

    /**
     * The new model reaches the service only if it is already bound; otherwise only the local
     * field changes.
     */
    public void setModel(int model) {
        mModel = model;
        if (mScaleService != null)
            mScaleService.setModel(mModel);
    }


    public String getModelName() {
        // mModel is used directly as an array index, so it must be a valid index into
        // LogTypes.SOURCE_NAMES.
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

    public float getBrewDose() {

        return mBrewDose;
    }

    public void setBrewDose(float dose) {
        mBrewDose = dose;
    }


    public float getBrewYield() {
        return mBrewYield;
    }

    public void setBrewYield(float yield_) {
        mBrewYield = yield_;
    }


    public void setAvgWindowSize(int size) {
        mWindowSize = size;
    }


    /**
     * Rounds by formatting to the given number of decimals with the en-US locale, so the separator
     * is one Float.parseFloat accepts; an unparsable result yields 0. getAvgWeight, getFlow and
     * getWeight below round the same way.
     */
    public float getAvgFlow(int digits) {
        String str = StringHelper.getLocalizedFloatString(mAvgFlow, digits, "en-US");
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public float getAvgWeight(int digits) {
        String str = StringHelper.getLocalizedFloatString(mAvgWeight, digits, "en-US");
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public float getFlow(int digits) {
        String str = StringHelper.getLocalizedFloatString(mFlow, digits, "en-US");
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public float getWeight(int digits) {
        String str = StringHelper.getLocalizedFloatString(mWeight, digits, "en-US");
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * The order matters: the smoothed weight first, then the flow rate from the raw weight, then
     * the smoothed flow from that new flow. When getFlowRate's averaging branch runs it also
     * overwrites mAvgWeight with the mean of its own window, so the value left afterwards comes
     * from the later call.
     */
    public void setWeight(float value) {
        int sz = mAvgWeightWindowValues.size();
        mWeight = value;
        mAvgWeight = getAvgWeight(value, mWindowSize);
        mFlow = getFlowRate(mWeight, mWindowSize);
        mAvgFlow = getAvgFlow(mFlow, mWindowSize);
    }

    public String getUnit() {
        return mUnit;
    }

    public float getBattery() {
        return mBattery;
    }

    /**
     * Needs the service bound; when connected, a battery of 87.6 formats as "88 %".
     */
    public String getBatteryInfo() {
        String info = PLACE_HOLDER_NA;
        if (mScaleService.isConnected()) {
            info = String.format("%.0f %%", mBattery);
        }
        return info;
    }


    public void setBattery(float value) {
        mBattery = value;
    }

    public void setBrewStart(long timestamp) {
        mBrewStartTimestamp = timestamp;
    }

    public long getBrewStart() {
        return mBrewStartTimestamp;
    }

    public void setBrewStop(long timestamp) {
        mBrewStopTimestamp = timestamp;
    }

    public long getBrewStop() {
        return mBrewStopTimestamp;
    }

    public void setPower(int value) {
        mPower = value;
    }

    public int getPower() {
        return mPower;
    }

    public String getPowerInfo() {
        return ApplicationTypes.POWER_TYPES[mPower];
    }

    public void setSamplingStart(long timestamp) {
        mSamplingStartTimestamp = timestamp;
    }

    public long getSamplingStart() {
        return mSamplingStartTimestamp;
    }

    public long getSamplingDuration() {
        // Whole seconds since sampling started, or 0 if no start was recorded; a start 10,500 ms
        // ago gives 10 through long division.
        return mSamplingStartTimestamp > 0 ? ((System.currentTimeMillis() - mSamplingStartTimestamp) / 1000) : 0;
    }

    public int getDataRate() {
        return mDataRate;
    }

    /**
     * Passes the request to the service unchanged; the service must be bound.
     */
    public void timer(int request) {
        mScaleService.sendTimerCommand(request);
    }

    public void setTimerState(int state) {
        mTimerState = state;
    }

    public int getTimerState() {
        return mTimerState;
    }

    public void setTimer(int min, int sec, int ms) {
        mTimerMin = min;
        mTimerSec = sec;
        mTimerMillis = ms;
    }

    private int getTimerMin() {
        return mTimerMin;
    }

    private int getTimerSec() {
        return mTimerSec;
    }

    public int getTimerValue() {
        // Total timer value in milliseconds: 1 min, 5 s, 250 ms gives 60000 + 5000 + 250 = 65250.
        return mTimerMin * 60000 + mTimerSec * 1000 + mTimerMillis;
    }

    public String getTimer() {
        // Milliseconds are dropped and both fields zero-padded: 1 min 5 s gives "01:05".
        String str = String.format("%02d:%02d", mTimerMin, mTimerSec);
        Log.v(TAG, "timer = " + str);
        return str;
    }

    public void sendCommand(byte[] cmd) {
        // Model 13 uses one service send method, models 14 and 15 share another, and any other
        // model sends nothing.
        switch (mModel) {
            case 13:
                mScaleService.sendDecentCommand(cmd);
                break;
            case 14:
            case 15:
                mScaleService.sendAcaia2021CustomCommand(cmd);
                break;
        }
    }

    public void sendAcaiaMessage(int message_type, byte[] payload, int payload_ln) {
        if (mScaleService != null) {
            mScaleService.sendAcaiaMessage(message_type, payload, payload_ln);
        }
    }

    public void sound() {
        mScaleService.sound();
    }

    /**
     * The service tares first; listeners then receive a sensor event with code 17 only when asked
     * for.
     */
    public void tare(boolean showEventMessage) {
        mScaleService.tare();
        if (showEventMessage) {
            EventBus.getDefault().post(new ApplicationEvent.OnSensorEvent(17));
        }
    }

    /**
     * The counter runs 1 to 255 and then wraps: at 255 the increment gives 256, which resets it to
     * 0.
     */
    public int incTareCounter() {
        if (++mTareCounter > 255) {
            mTareCounter = 0;
        }
        return mTareCounter;
    }

    public void clearTareCounter() {
        mTareCounter = 0;
    }

    /**
     * Starts scanning for the scale after a short delay
     */
    public void connect() {
        // The service is checked when the delayed task runs, 650 ms later on the main thread,
        // since it may have been bound or lost by then.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mScaleService != null) {
                    mScaleService.scanInit(0);
                }
            }
        }, 650);
    }

    public int getConnectionState() {
        return mScaleService.getConnectionState();
    }

    public int getGattStatus() {
        // Returns -1 as the status when the service is not bound.
        return mScaleService != null ? mScaleService.getGattStatus() : -1;
    }

    public boolean isConnected() {
        return mScaleService != null ? mScaleService.isConnected() : false;
    }

    public boolean isScanning() {
        return mScaleService != null ? mScaleService.isScanning() : false;
    }

    /**
     * Unlike mAutoRecording, which is read once in the constructor, these getters read preferences
     * on each call, so changes apply at once.
     */
    public boolean getTimerEnabled() {
        return mPreferenceHelper.getBoolean("pref_scale_timer_enabled", false);
    }

    public boolean getAutoRecording() {
        return mPreferenceHelper.getBoolean("pref_scale_shot_auto_recording", false);
    }

    public boolean getAutoTare() {
        return mPreferenceHelper.getBoolean("pref_scale_auto_tare_enabled", false);
    }

    public boolean getSupport() {
        return mPreferenceHelper.getBoolean("pref_scale_support", false);
    }


    public boolean getService() {
        return mScaleService != null ? true : false;
    }


    public long getShutDownTimer() {
        return mScaleService.getShutDownTimer();
    }

    public void disconnect() {
        mScaleService.disconnect();
    }

    /**
     * Only name and address go back to the placeholder; serial, firmware, battery and readings
     * keep their values.
     */
    public void reset() {
        mName = PLACE_HOLDER_NA;
        mAddress = PLACE_HOLDER_NA;
    }


    /**
     * The scale is disconnected first when the service is bound. The service is unbound in every
     * case.
     */
    public void destroy() {
        if (mScaleService != null) {
            mScaleService.disconnect();
        }
        // After release, getInstance returns null until a new Scale is built.
        release();
    }

    /**
     * Returns 0 until the window holds more than maxWindowSize entries. With size 10, the call
     * that finds 11 stored entries and a value above 0.1 averages the last 10 stored values (not
     * the new one), drops the oldest and appends the new one, keeping 11 entries. At or below 0.1
     * with a full window it only drops the oldest and returns 0.
     */
    private float getAvgWeight(float newValue, int maxWindowSize) {
        float result = 0f;
        int i = 0;
        long t = System.currentTimeMillis();
        int sz = mAvgWeightWindowValues.size();

        if (sz > maxWindowSize && newValue > 0.1f) {
            float sum = 0f;
            for (i = sz - maxWindowSize; i < sz; i++) {
                sum += Float.parseFloat(mAvgWeightWindowValues.get(i).second.toString());
            }
            result = sum / maxWindowSize;
            mAvgWeight = result;
            if (!mAvgWeightWindowValues.isEmpty()) {
                mAvgWeightWindowValues.remove(0);
            }
        } else if (sz > maxWindowSize) {
            mAvgWeightWindowValues.remove(0);
        }
        mAvgWeightWindowValues.add(new Pair(t, newValue));
        return result;
    }

    private float getAvgFlow(float newValue, int maxWindowSize) {
        float result = 0f;
        int i = 0;
        long t = System.currentTimeMillis();
        int sz = mAvgFlowWindowValues.size();

        // Same scheme as getAvgWeight, with a threshold of 0.05 for flow values.
        if (sz > maxWindowSize && newValue > 0.05f) {
            float sum = 0f;
            for (i = sz - maxWindowSize; i < sz; i++) {
                sum += Float.parseFloat(mAvgFlowWindowValues.get(i).second.toString());
            }
            result = sum / maxWindowSize;
            mAvgFlow = result;
            if (!mAvgFlowWindowValues.isEmpty()) {
                mAvgFlowWindowValues.remove(0);
            }
        } else if (sz > maxWindowSize) {
            mAvgFlowWindowValues.remove(0);
        }
        mAvgFlowWindowValues.add(new Pair(t, newValue));
        return result;
    }

    /**
     * Once the window is full and the new weight exceeds 0.25, it averages the last maxWindowSize
     * stored weights. If the new weight's floor is not below the average's floor, flow is the rise
     * from the oldest to the newest stored weight divided by the seconds between their stamps, but
     * only when that rise exceeds 0.2. Example: 10.0 g at t and 15.0 g at t+2500 ms gives 5.0 /
     * 2.5 = 2.0 per second. A new weight far below the average, such as 3.2 against 18.4, clears
     * the window instead.
     */
    private float getFlowRate(float newValue, int maxWindowSize) {
        float result = 0f;
        float avg = 0f;

        int i = 0;
        long t = System.currentTimeMillis();
        int sz = mFlowWindowValues.size();

        if (sz > maxWindowSize && newValue > 0.25f) {
            float sum = 0f;
            for (i = sz - maxWindowSize; i < sz; i++) {
                sum += Float.parseFloat(mFlowWindowValues.get(i).second.toString());
            }
            avg = sum / maxWindowSize;
            mAvgWeight = avg;
            if (Math.floor(newValue) >= Math.floor(avg)) {
                float first_val = Float.parseFloat(mFlowWindowValues.get(sz - maxWindowSize).second.toString());
                float last_val = Float.parseFloat(mFlowWindowValues.get(sz - 1).second.toString());
                float delta_val = (last_val - first_val);

                long first_stamp = Long.parseLong(mFlowWindowValues.get(sz - maxWindowSize).first.toString());
                long last_stamp = Long.parseLong(mFlowWindowValues.get(sz - 1).first.toString());
                long delta_stamp = (last_stamp - first_stamp);

                if (delta_val > 0.2) {
                    result = (delta_val) / (delta_stamp / 1000f);
                    Log.i(TAG, String.format("EVENT - flow=%.1f delta_weight=%.1f avg_weight=%.1f time=%.3f",
                            result, delta_val, avg, delta_stamp / 1000f));
                }
            } else {
                mFlowWindowValues.clear();
            }
            // The window may have just been cleared, so removing the oldest entry is guarded.
            if (!mFlowWindowValues.isEmpty()) {
                mFlowWindowValues.remove(0);
            }
        } else if (sz > maxWindowSize) {
            mFlowWindowValues.remove(0);
        }
        // The new reading is always appended, so after a clear the window restarts from this
        // value.
        mFlowWindowValues.add(new Pair<>(t, newValue));
        return result;
    }


    /**
     * Returns the commands to send, in queue order, for the given model; models other than 17 and
     * 13 get an empty queue.
     */
    public Queue<byte[]> getDeviceSettings(int model) {

        Queue<byte[]> msgs = new LinkedList<>();
        switch (model) {
            case 17:
                msgs.add(ScaleTypes.DFT_CMD_ENABLE_AUTO_NOTIF);
                msgs.add(ScaleTypes.DFT_CMD_UNIT_TO_GRAMS);
                break;
            case 13:
                boolean enabledLeds = mPreferenceHelper.getBoolean("pref_decent_leds_disabled", true);
                byte[] cmd = new byte[]{0x03, (byte) 0x0F, 0x00, 0x00, 0x00, 0x00, 0x00};
                // The last byte of the 7-byte command is filled with ArrayHelper.getXOR(cmd, 6)
                // before it is queued.
                cmd[6] = (byte) ArrayHelper.getXOR(cmd, 6);
                msgs.add(cmd);
                // Raised directly, without the wrap to 0 that incTareCounter applies.
                mTareCounter++;
                // Despite the variable name, it holds pref_decent_leds_disabled, which defaults to
                // true; when true, a second command with 0x0A as its second byte is queued.
                if (enabledLeds) {
                    byte[] ledOffCmd = new byte[]{0x03, (byte) 0x0A, 0x00, 0x00, 0x00, 0x00, 0x00};
                    ledOffCmd[6] = (byte) ArrayHelper.getXOR(ledOffCmd, 6);
                    msgs.add(ledOffCmd);
                }
                break;
        }
        return msgs;
    }

    public int getBatteryIcon() {
        // Rounds the battery to the nearest ten before choosing an icon: 87.6 gives round(8.76) =
        // 9, so 90, which selects the 90 icon; 95 rounds to 100; 4.9 gives 0, the empty icon; 5
        // gives 10, the 10 icon.
        int bat_int = Math.round(mBattery / 10) * 10;
        int r = R.drawable.ic_battery_0_24dp;
        if (bat_int > 90) {
            r = R.drawable.ic_battery_100_24dp;
        } else if (bat_int > 80) {
            r = R.drawable.ic_battery_90_24dp;
        } else if (bat_int > 70) {
            r = R.drawable.ic_battery_80_24dp;
        } else if (bat_int > 60) {
            r = R.drawable.ic_battery_70_24dp;
        } else if (bat_int > 50) {
            r = R.drawable.ic_battery_60_24dp;
        } else if (bat_int > 40) {
            r = R.drawable.ic_battery_50_24dp;
        } else if (bat_int > 30) {
            r = R.drawable.ic_battery_40_24dp;
        } else if (bat_int > 20) {
            r = R.drawable.ic_battery_30_24dp;
        } else if (bat_int > 10) {
            r = R.drawable.ic_battery_20_24dp;
        } else if (bat_int > 0) {
            r = R.drawable.ic_battery_10_24dp;
        }
        return r;
    }

    /**
     * Scale service connection handling
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to ScaleService.LocalBinder, so this works only with a service
            // running in the same process.
            mScaleService = ((ScaleService.LocalBinder) service).getService();
            if (!mScaleService.initialize(mContext, mScaleDevice)) {
                // When initialization fails, the Bluetooth adapter prompt is shown for any model
                // except 0.
                if (mModel != 0) {
                    Log.w(TAG, "ScaleService initialization failed (!)");
                    BluetoothHelper.requestAdapterEnable(mContext);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // From here on, the null-checked accessors return their defaults (-1 or false) until
            // the service binds again.
            mScaleService = null;
        }
    };
}
