package se.jalnobex.espressolog.android.thermometer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;

/**
 * Singleton object for Bluetooth Thermometer
 */
public class Thermometer {
    public static final String PLACE_HOLDER_NA = "N/A";
    private static final String TAG = "Thermometer";
    private int mRSSI;
    private ThermometerService mThermometerService = null;
    private Context mContext;
    /**
     * The one current instance, read by getInstance(). Constructing a new Thermometer replaces it,
     * and release() clears it, so callers must expect null.
     */
    private static volatile Thermometer mTempDevice;
    /**
     * Every string field starts as N/A and its setter maps null to N/A, so these getters never
     * return null.
     */
    private String mThermistorModel = "USP11491", mSerial = PLACE_HOLDER_NA, mName = PLACE_HOLDER_NA,
            mAddress = PLACE_HOLDER_NA, mFirmware = PLACE_HOLDER_NA;
    private float mBatteryCharge = 0.0f;
    private float mBatteryVoltage = 0.0f;
    private float mResistance = 0.0f;
    private float mTemperature = 0.0f;
    /**
     * Selects only the output unit. mTemperature is always held in Celsius, and getTemperature()
     * converts when this is 1.
     */
    private int mUnit = 0;
    private String mUnitLabel = "\u00B0C";
    private int mModel;
    private float mOffset = 0.0f;
    private float mTarget = 93.0f;
    private float mBoilingPoint = 100.0f;
    private int mDataRate = 0;
    private long mSamplingDuration, mSamplingStartTimestamp;
    private boolean mAutoRecording = false;
    private int mWindowSize = 10;
    private PreferenceHelper mPreferenceHelper;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Binding completes asynchronously, so mThermometerService stays null until this
            // callback runs. Methods that dereference it need getService() to be true first.
            mThermometerService = ((ThermometerService.LocalBinder) service).getService();
            // Passes the static current instance, which is whichever Thermometer was constructed
            // most recently when the connection arrives.
            if (!mThermometerService.initialize(mContext, mTempDevice)) {
                Log.w(TAG, "ThermometerService initialization failed (!)");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Nulling here makes isConnected() and getService() report false once the service goes
            // away.
            mThermometerService = null;
        }

    };

    /**
     * Constructor of Thermometer
     *
     * @param context of current activity
     */
    public Thermometer(Context context) {
        if (mTempDevice != null) {
            mTempDevice.release();
        }
        mContext = context;
        // From this point getInstance() returns the new object.
        mTempDevice = this;
        Intent gattServiceIntent = new Intent(mContext, ThermometerService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later
        // through mServiceConnection.
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mPreferenceHelper = new PreferenceHelper(mContext);
        // Read once at construction. getAutoRecording() returns this field, which
        // setAutoRecording() updates.
        mAutoRecording = mPreferenceHelper.getBoolean("pref_thermometer_shot_auto_recording", false);
    }

    /**
     * To release the single_instance and bindService
     */
    private void release() {
        try {
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {
            // Ignore, this is not a real issue
        }
        mContext = null;
        // After release, getInstance() returns null until another Thermometer is constructed.
        mTempDevice = null;
    }

    /**
     * To return instance of this Thermometer object
     *
     * @return Thermometer Object
     */
    public static Thermometer getInstance() {
        return mTempDevice;
    }

    /**
     * To resolve the serialization problem for singleton object
     *
     * @return Thermometer Object
     */
    protected Thermometer readResolve() {
        // The split seconds when a deserializing is happening
        // we make sure that we will return the correct instance of this object
        // to the class method
        return getInstance();
    }

    /**
     * To get Signal strength of the bluetooth connectivity
     *
     * @return RSSI value
     */
    public int getRSSI() {
        return mRSSI;
    }

    /**
     * To set the Signal strength of the bluetooth connectivity
     *
     * @param rssi value
     */
    public void setRSSI(int rssi) {
        mRSSI = rssi;
    }

    /**
     * To get current device name
     *
     * @return name string or N/A
     */
    public String getName() {
        return mName;
    }

    /**
     * To set device name
     *
     * @param name set name
     */
    public void setName(String name) {
        mName = name == null ? PLACE_HOLDER_NA : name;
    }

    /**
     * To get device mac address
     *
     * @return MAC address string or N/A
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * To set device mac address
     *
     * @param address set address
     */
    public void setAddress(String address) {
        mAddress = address == null ? PLACE_HOLDER_NA : address;
    }

    /**
     * Get device model last set by setModel()
     *
     * @return model
     */
    public int getModel() {
        return mModel;
    }

    /**
     * get thermistor model
     */
    public String getThermistorModel() {
        return mThermistorModel;
    }

    /**
     * To set device model number
     *
     * @param model set model
     */
    public void setModel(int model) {
        mModel = model;
        if (mThermometerService != null) {
            mThermometerService.setModel(model);
        }
    }

    /**
     * To get current device serial number
     *
     * @return serial string or N/A
     */
    public String getSerial() {
        return mSerial;
    }

    /**
     * To set device serial number
     *
     * @param serial set serial number
     */
    public void setSerial(String serial) {
        mSerial = serial == null ? PLACE_HOLDER_NA : serial;
    }

    /**
     * To get current device firmware version
     *
     * @return firmware string or N/A
     */
    public String getFirmware() {
        return mFirmware;
    }

    /**
     * To set device firmware version
     *
     * @param firmware set firmware version
     */
    public void setFirmware(String firmware) {
        mFirmware = firmware == null ? PLACE_HOLDER_NA : firmware;
    }

    /**
     * @param decimals 0 = XX, 1 = XX.X, 2 = XX.XX
     * @return temperature rounded to the given number of decimals
     */
    public float getTemperature(int decimals) {
        float temperature = mTemperature;
        // Any unit other than 1 is treated as Celsius.
        if (mUnit == 1) {
            temperature = celsiusToFahrenheit(temperature);
        }
        // Rounds by formatting and parsing back. For example, 93.456 with decimals 1 gives "93.5"
        // and then 93.5f.
        return Float.parseFloat(String.format(Locale.US, "%." + decimals + "f", temperature));
    }

    /**
     * To set current temperature
     */
    public void setTemperature(final float temperature) {
        mTemperature = temperature;
    }

    /**
     * To get Thermistor Resistance ohm
     *
     * @return resistance
     */
    public float getResistance() {
        return mResistance;
    }

    /**
     * To set Thermistor Resistance in ohm
     *
     * @param resistance ohm
     */
    public void setResistance(final float resistance) {
        mResistance = resistance;
    }

    /**
     * To get current temperature unit
     *
     * @return unit label string
     */
    public String getUnit() {
        return mUnitLabel;
    }

    /**
     * To get current temperature unit index
     *
     * @return unit index: 0=Celsius, 1=Fahrenheit
     */
    public int getUnitIndex() {
        return mUnit;
    }

    /**
     * To set temperature unit index
     *
     * @param unit index: 0=Celsius, 1=Fahrenheit
     */
    public void setUnit(int unit) {
        mUnit = unit;
    }

    /**
     * To get battery charge
     *
     * @return battery charge in percentage
     */
    public float getBatteryCharge() {
        return mBatteryCharge;
    }

    /**
     * To get formatted battery charge info
     *
     * @return string
     */
    public String getBatteryChargeInfo() {
        // Needs a bound service. A charge of 87.6 gives "88 %".
        return mThermometerService.isConnected() ? String.format("%.0f %%", mBatteryCharge) : PLACE_HOLDER_NA;
    }

    /**
     * To get formatted battery replacement info
     *
     * @return string
     */
    public String getBatteryReplacementInfo() {
        long valueReplaced = mPreferenceHelper.getLong("pref_thermometer_battery_replaced", 0);
        // 0 is the default when no replacement has been recorded, shown as "Never".
        if (valueReplaced > 0) {
            return CalendarHelper.getTimeAgo(System.currentTimeMillis(), valueReplaced);
        } else {
            return "Never";
        }
    }

    /**
     * To get battery voltage
     *
     * @return battery voltage
     */
    public float getBatteryVoltage() {
        return mBatteryVoltage;
    }

    /**
     * To set battery charge percentage
     */
    public void setBatteryCharge(final float charge) {
        mBatteryCharge = charge;
    }

    /**
     * To set battery charge voltage
     */
    public void setBatteryVoltage(final float voltage) {
        mBatteryVoltage = voltage;
    }

    /**
     * To set timestamp when the sampling is started
     *
     * @param timeInMilis epoch millisonds of the sampling start
     */
    public void setSamplingStart(final long timeInMilis) {
        mSamplingStartTimestamp = timeInMilis;
    }

    /**
     * To return the shot sampling duration
     *
     * @return sampling duration in whole seconds
     */
    public long getSamplingDuration() {
        // A start timestamp of 0 means sampling has not started. Integer division truncates, so
        // 12,900 ms elapsed gives 12 s.
        if (mSamplingStartTimestamp > 0) {
            // Convert to seconds
            return (System.currentTimeMillis() - mSamplingStartTimestamp) / 1000;
        }
        return 0;
    }

    /**
     * Temperature setpoint to be used for alerts.
     *
     * @return target temperature
     */
    public float getTarget() {
        return mTarget;
    }

    /**
     * Temperature setpoint to be used for alerts.
     *
     * @param target temperature
     */
    public void setTarget(float target) {
        mTarget = target;
    }

    /**
     * Temperature offset to be used in calibration.
     *
     * @return offset temperature
     */
    public float getOffset() {
        return mOffset;
    }

    /**
     * Temperature offset to be used in calibration.
     *
     * @param offset temperature
     */
    public void setOffset(float offset) {
        mOffset = offset;
    }

    /**
     * Boiling point to be used in elevation calibration.
     *
     * @return boiling point
     */
    public float getBoilingPoint() {
        return mBoilingPoint;
    }

    /**
     * To set and save temperature boiling point for calibration profile
     *
     * @param boilingPoint for altitude
     */
    public void setBoilingPoint(float boilingPoint) {
        mBoilingPoint = boilingPoint;
        // The full value stays in memory but the preference keeps two decimals, so 98.456 is saved
        // as "98.46".
        mPreferenceHelper.putString("pref_boiling_point", String.format("%.2f", boilingPoint));
    }

    /**
     * Temperature update speed rate.
     *
     * @return rate
     */
    public int getDataRate() {
        return mDataRate;
    }

    /**
     * Start bluetooth thermometer
     */
    public void connect() {
        // The handler runs on the main looper, so scanInit(0) runs on the main thread 650 ms
        // later. The service must be bound by then.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mThermometerService != null) {
                    mThermometerService.scanInit(0);
                }
            }
        }, 650);
    }

    /**
     * To Get Connection State
     *
     * @return connection state enumerated value
     */
    public int getConnectionState() {
        return mThermometerService.getConnectionState();
    }

    /**
     * To check whether the thermometer is connected
     *
     * @return true if connected
     */
    public boolean isConnected() {
        // Also false while the service is not yet bound.
        return mThermometerService != null && mThermometerService.isConnected();
    }

    /**
     * To check whether a scan is in progress
     *
     * @return true if scanning
     */
    public boolean isScanning() {
        return mThermometerService.isScanning();
    }

    /**
     * To set the auto shot recording flag
     *
     * @param autoRecording enabled
     */
    public void setAutoRecording(boolean autoRecording) {
        mAutoRecording = autoRecording;
    }

    /**
     * To get the auto shot recording flag
     *
     * @return autoRecording
     */
    public boolean getAutoRecording() {
        return mAutoRecording;
    }

    /**
     * To get the thermometer support flag
     *
     * @return support enabled|disabled
     */
    public boolean getSupport() {
        return mPreferenceHelper.getBoolean("pref_thermometer_support", false);
    }

    /**
     * To check whether the thermometer service is bound
     *
     * @return true if the service is available
     */
    public boolean getService() {
        // Returns whether the service binder has arrived, not the service itself.
        return mThermometerService != null;
    }

    /**
     * Disconnect current bluetooth connection
     */
    public void disconnect() {
        mThermometerService.disconnect();
    }

    /**
     * Disconnect and release current binding to bluetooth service
     */
    public void destroy() {
        // Disconnect only happens when the service is bound. The instance and the binding are
        // always released.
        if (mThermometerService != null) {
            mThermometerService.disconnect();
        }
        release();
    }

    /**
     * To get device settings for queueing
     *
     * @return array of queues to be applied to the device using GATT
     */
    public Queue<byte[]> getDeviceSettings() {
        // A new queue is built on each call, so the caller can drain it. The entries are consumed
        // in insertion order.
        final Queue<byte[]> resultQueue = new LinkedList<>();
        resultQueue.add(new byte[]{0x00, 0x01});
        resultQueue.add(new byte[]{0x01, 0x00});
        resultQueue.add(new byte[]{0x02, 0x08});
        resultQueue.add(new byte[]{0x03, 0x04});
        resultQueue.add(new byte[]{(byte) 0x80, 0x0C});

        return resultQueue;
    }

    /**
     * To get stored coefficients for this device
     */
    public float[] getCoefficients() {
        // Float.MAX_VALUE marks a coefficient that is not stored. The default string
        // "3.4028234e38" parses to that same value.
        float[] coefficients = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        // Float.valueOf throws NumberFormatException if the stored string is not a number.
        coefficients[0] = Float.valueOf(mPreferenceHelper.getString("pref_coeff_value_1", "3.4028234e38"));
        coefficients[1] = Float.valueOf(mPreferenceHelper.getString("pref_coeff_value_2", "3.4028234e38"));
        coefficients[2] = Float.valueOf(mPreferenceHelper.getString("pref_coeff_value_3", "3.4028234e38"));
        coefficients[3] = Float.valueOf(mPreferenceHelper.getString("pref_coeff_value_4", "3.4028234e38"));
        // Only the first three coefficients decide whether to fall back to the file. The fallback
        // returns null when the file does not exist.
        if (coefficients[0] == Float.MAX_VALUE && coefficients[1] == Float.MAX_VALUE && coefficients[2] == Float.MAX_VALUE) {
            // No values loaded, try to load from file
            coefficients = loadThermistorDataFromTextFile(mThermistorModel);
        }
        return coefficients;
    }

    /**
     * To load coefficients for the given thermistor model from its properties file
     * and store them in the preferences
     *
     * @return coefficients, or null if the file does not exist
     */
    private float[] loadThermistorDataFromTextFile(String model) {
        String thermistorModel = "";
        int linesToRead = 17;
        float[] coeffs = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        String[] text = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""}; // Keep track of all lines
        File file;
        FileInputStream fis = null;

        String fileName = "thermistorProperties_" + model + ".txt";
        StringBuilder sb = new StringBuilder();
        sb.append(mContext.getExternalFilesDir(null).getAbsolutePath());
        sb.append("/Hardware/");
        sb.append(fileName);
        String filePath = sb.toString();
        Log.v(TAG, "filePath = " + filePath);
        try {
            file = new File(filePath);
            // Check if model specific file exists
            if (!file.exists()) {
                // File not found
                return null;
            } else {
                // Initialize input stream
                fis = new FileInputStream(file);
                // Read from file
                BufferedReader r = new BufferedReader(new InputStreamReader(fis));
                String result = "";
                int linescounter = 1;
                // Loop all lines
                while ((result = r.readLine()) != null) {
                    Log.v(TAG, "Line " + linescounter + ": " + result);
                    // Add line into string array
                    text[linescounter - 1] = result;
                    // Clean up string
                    if (linescounter == linesToRead) {
                        // Expects an integer after "Editable,". A non-integer throws
                        // NumberFormatException, which the IOException handler does not catch.
                        int editable = Integer.parseInt(result.replace("Editable,", ""));
                        Log.i(TAG, "Editable = " + (editable != 0 ? "YES" : "NO"));
                    } else
                        switch (linescounter) {
                            case 1: // Model
                                thermistorModel = result.replace("Model,", "");
                                break;
                            case 2: // Manufacturer
                                result.replace("Manufacturer,", "");
                                break;
                            case 3: // Curve
                                result.replace("Curve,", "");
                                break;
                            case 4: // Range
                                result.replace("Range,", "");
                                break;
                            case 5: // Alpha
                                result.replace("Alpha,", "");
                                break;
                            case 6: // Beta
                                result.replace("Beta,", "");
                                break;
                            case 7:
                            case 8:
                            case 9:
                            case 10: // Lines 7-10 hold the coefficients
                                Log.v(TAG, "Model " + model + " = " + thermistorModel);
                                // Check if data match set model number
                                if (model.equals(thermistorModel)) {

                                    // Set coeff number
                                    int coeffNumber = linescounter - 6;
                                    // Split line into SubItems
                                    String[] beta = result.split(",");
                                    // Loop all data items after split and extract
                                    // only the coefficient value
                                    for (int k = 1; k < 4; k++) {
                                        // Only the fourth comma-separated field is used.
                                        // "X,Y,Z,0.0012" yields 0.0012, and a line with fewer than
                                        // four fields throws ArrayIndexOutOfBoundsException.
                                        if (k == 3) {
                                            coeffs[coeffNumber - 1] = Float.parseFloat(beta[k]);
                                            // Stores the raw text, so the next getCoefficients()
                                            // reads it from preferences instead of the file.
                                            mPreferenceHelper.putString("pref_coeff_value_" + (coeffNumber), beta[k]);
                                        }
                                    }
                                }
                                break;
                            default:
                                // Not data we are interested in, do nothing
                                break;
                        }
                    // Increase line count
                    linescounter++;
                }
            }
        } catch (IOException e) {
            // Error while reading File
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // Ignore close failure
                }
            }
        }
        // Coefficients that were not found stay Float.MAX_VALUE. After an IOException, whatever
        // was read before it is returned.
        return coeffs;
    }

    /**
     * To get Battery icon resource
     *
     * @return current battery icon
     */
    public int getBatteryIcon() {
        // device_battery Icon
        int battery = Math.round(mBatteryCharge / 10.0f) * 10;

        // The charge is first rounded to the nearest ten. 84.9 becomes 80 and gets the 80 icon,
        // while 85 becomes 90 and gets the 90 icon.
        if (battery > 90) {
            return R.drawable.ic_battery_100_24dp;
        } else if (battery > 80) {
            return R.drawable.ic_battery_90_24dp;
        } else if (battery > 70) {
            return R.drawable.ic_battery_80_24dp;
        } else if (battery > 60) {
            return R.drawable.ic_battery_70_24dp;
        } else if (battery > 50) {
            return R.drawable.ic_battery_60_24dp;
        } else if (battery > 40) {
            return R.drawable.ic_battery_50_24dp;
        } else if (battery > 30) {
            return R.drawable.ic_battery_40_24dp;
        } else if (battery > 20) {
            return R.drawable.ic_battery_30_24dp;
        } else if (battery > 10) {
            return R.drawable.ic_battery_20_24dp;
        } else if (battery > 0) { // Between 0 & 10
            return R.drawable.ic_battery_10_24dp;
        }
        // Else battery is 0
        return R.drawable.ic_battery_0_24dp;
    }

    /**
     * Convert C to F
     *
     * @param celsius temperature
     * @return fahrenheit
     */
    private float celsiusToFahrenheit(float celsius) {
        // For example, 93 °C gives 199.4 °F.
        return celsius * 1.8f + 32.0f;
    }


}
