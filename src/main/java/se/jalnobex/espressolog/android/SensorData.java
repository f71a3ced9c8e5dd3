/*
 * Holds one recording of four sensor series (weight, flow, temperature and pressure, selected by
 * type codes 0 to 3) as parallel timestamp and value lists, and hands them out as raw lists, pairs
 * or "timestamp,value" strings. Each constructor call publishes the new object in a static field
 * that getInstance returns. clear either empties every series or keeps a trailing window measured
 * on the weight timestamps; it copies that window into separate tail lists, which the getTail
 * methods and getTailData read. Per-sensor source indices choose the names shown from
 * LogTypes.SOURCE_NAMES. mIsBusy is raised at the start of clear and lowered at its end.
 */
package se.jalnobex.espressolog.android;

import android.content.Context;
import android.util.Log;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import se.jalnobex.espressolog.android.ui.history.LogTypes;

public class SensorData {

    private static final String TAG = SensorData.class.getSimpleName();
    /**
     * Latest constructed instance; the constructor sets it, and release and destroy set it back to
     * null.
     */
    private static volatile SensorData mSensorData;

    /**
     * Runs on the new object inside the constructor before both fields are reassigned, so the
     * earlier instance keeps its own context and lists and only loses its place in the static
     * field.
     */
    private void release() {
        mContext = null;
        mSensorData = null;
    }

    private Context mContext;
    private boolean mIsBusy;
    /**
     * Each series is a pair of parallel lists: timestamp i belongs to value i. addValue appends to
     * both lists together, and clear replaces both together, which keeps their lengths equal.
     */
    private ArrayList<Long> mTimestampsWeight;
    private ArrayList<Float> mWeight;
    private ArrayList<Long> mTimestampsFlow;
    private ArrayList<Float> mFlow;
    private ArrayList<Long> mTimestampsTemperature;
    private ArrayList<Float> mTemperature;
    private ArrayList<Long> mTimestampsPressure;
    private ArrayList<Float> mPressure;

    /**
     * Tail lists stay null until the first clear call that keeps a window, so getTailData,
     * clearTail and clear all check them for null first.
     */
    private ArrayList<Long> mTailTimestampsWeight;
    private ArrayList<Float> mTailWeight;
    private ArrayList<Long> mTailTimestampsFlow;
    private ArrayList<Float> mTailFlow;
    private ArrayList<Long> mTailTimestampsTemperature;
    private ArrayList<Float> mTailTemperature;
    private ArrayList<Long> mTailTimestampsPressure;
    private ArrayList<Float> mTailPressure;

    /**
     * Indices into LogTypes.SOURCE_NAMES. The scale index serves both weight and flow, so
     * setSource and getSourceName treat types 0 and 1 alike.
     */
    private int mScaleDataSource;
    private int mThermometerDataSource;
    private int mTransducerDataSource;

    /**
     * s, th and tr are the starting source indices for scale, thermometer and transducer. The main
     * series start empty and the tail lists stay null.
     */
    public SensorData (Context context,
                       int s, int th, int tr) {
        if (mSensorData != null) {
            release();
        }
        mContext = context;
        mSensorData = this;
        mIsBusy = false;
        mTimestampsWeight = new ArrayList<>();
        mWeight = new ArrayList<>();
        mTimestampsFlow = new ArrayList<>();
        mFlow = new ArrayList<>();
        mTimestampsTemperature = new ArrayList<>();
        mTemperature = new ArrayList<>();
        mTimestampsPressure = new ArrayList<>();
        mPressure = new ArrayList<>();
        mScaleDataSource = s;
        mThermometerDataSource = th;
        mTransducerDataSource = tr;
    }

    public static SensorData getInstance() {
        return mSensorData;
    }

    /**
     * When deserialization invokes it, it returns the current global instance in place of the
     * newly read object.
     */
    protected SensorData readResolve() {
        return getInstance();
    }

    /**
     * Works through the global instance and not through this object, so getInstance must be
     * non-null when it is called. clear(0) empties every series and any tail before the static
     * reference is dropped.
     */
    public void destroy() {
        SensorData.getInstance().clear(0);
        SensorData.mSensorData = null;
    }

    // Types: 0 = weight, 1 = flow, 2 = temperature, 3 = pressure
    public void addValue(int type, long ts, float value) {
        // Unknown type codes are ignored without error. That includes 6 and 7, which windowReady
        // accepts.
        switch (type) {
            case 0:
                mTimestampsWeight.add(ts);
                mWeight.add(value);
                break;
            case 1:
                mTimestampsFlow.add(ts);
                mFlow.add(value);
                break;
            case 2:
                mTimestampsTemperature.add(ts);
                mTemperature.add(value);
                break;
            case 3:
                mTimestampsPressure.add(ts);
                mPressure.add(value);
                break;
        }
    }

    /**
     * Returns 0 when the series is empty or the type is unknown, so a real maximum of 0 looks the
     * same as no data. An all-negative series still returns its negative maximum.
     */
    public float getMaxValue(int type) {
        switch (type) {
            case 0:
                if (mWeight.size() > 0)
                    return Collections.max(mWeight);
                break;
            case 1:
                if (mFlow.size() > 0)
                    return Collections.max(mFlow);
                break;
            case 2:
                if (mTemperature.size() > 0)
                    return Collections.max(mTemperature);
                break;
            case 3:
                if (mPressure.size() > 0)
                    return Collections.max(mPressure);
                break;
            default:
                return 0;
        }
        return 0;
    }

    /**
     * True whenever the sample count is a multiple of windowSize, including when there are no
     * samples yet. For example, with windowSize 5 a flow count of 10 gives true and 11 gives
     * false. windowSize must be non-zero for types 0 to 3, because int % 0 throws
     * ArithmeticException.
     */
    public boolean windowReady(int type, int windowSize) {
        // Types 6 and 7 follow the flow samples
        if (type == 6 || type == 7)
            type = 1;
        switch (type) {
            case 0:
                return mTimestampsWeight.size() % windowSize == 0;
            case 1:
                return mTimestampsFlow.size() % windowSize == 0;
            case 2:
                return mTimestampsTemperature.size() % windowSize == 0;
            case 3:
                return mTimestampsPressure.size() % windowSize == 0;
            default:
                return false;
        }

    }

    /**
     * Reads the flag that clear sets while it rebuilds the lists.
     */
    public boolean isBusy() {
        return this.mIsBusy;
    }

    /**
     * Counts the timestamp lists, which always match their value lists in length.
     */
    public int getSize(int type) {
        switch (type) {
            case 0:
                return mTimestampsWeight.size();
            case 1:
                return mTimestampsFlow.size();
            case 2:
                return mTimestampsTemperature.size();
            case 3:
                return mTimestampsPressure.size();
            default:
                return 0;
        }
    }

    /**
     * Types 0 and 1 both write the scale source. Unknown types change nothing.
     */
    public void setSource(int type, int pos) {
        switch (type) {
            case 0:
                mScaleDataSource = pos;
                break;
            case 1:
                mScaleDataSource = pos;
                break;
            case 2:
                mThermometerDataSource = pos;
                break;
            case 3:
                mTransducerDataSource = pos;
                break;
            default:
                break;
        }
    }

    /**
     * Returns "-" for a series with no samples, even when a source is set. Otherwise the stored
     * index must lie within SOURCE_NAMES.
     */
    public String getSourceName(int type) {
        switch (type) {
            case 0: {
                if (mTimestampsWeight.isEmpty()) return "-";
                return LogTypes.SOURCE_NAMES[mScaleDataSource];
            }
            case 1: {
                if (mTimestampsFlow.isEmpty()) return "-";
                return LogTypes.SOURCE_NAMES[mScaleDataSource];
            }
            case 2: {
                if (mTimestampsTemperature.isEmpty()) return "-";
                return LogTypes.SOURCE_NAMES[mThermometerDataSource];
            }
            case 3: {
                if (mTimestampsPressure.isEmpty()) return "-";
                return LogTypes.SOURCE_NAMES[mTransducerDataSource];
            }
            default:
                return "-";
        }
    }

    /**
     * Returns the live tail list and not a copy, so clearTail empties what a caller already holds.
     * Returns null before the first clear that keeps a window, and for unknown types.
     */
    public ArrayList<Long> getTailTimestamps(int type) {
        switch (type) {
            case 0:
                return mTailTimestampsWeight;
            case 1:
                return mTailTimestampsFlow;
            case 2:
                return mTailTimestampsTemperature;
            case 3:
                return mTailTimestampsPressure;
            default:
                return null;
        }
    }
    /**
     * Same null rules as getTailTimestamps. The returned list is index-aligned with it.
     */
    public ArrayList<Float> getTailValues(int type) {
        switch (type) {
            case 0:
                return mTailWeight;
            case 1:
                return mTailFlow;
            case 2:
                return mTailTemperature;
            case 3:
                return mTailPressure;
            default:
                return null;
        }
    }

    /**
     * Builds fresh pairs from the tail lists and indexes the values by the timestamp count, which
     * works because clear fills both tail lists from equal-length slices.
     */
    public ArrayList<Pair<Long, Float>> getTailData(int type) {
        ArrayList<Pair<Long, Float>> tailDataList = new ArrayList<>();
        switch (type) {
            case 0:
                if(mTailTimestampsWeight != null) {
                    for (int i = 0; i < mTailTimestampsWeight.size(); i++) {
                        tailDataList.add(new Pair<>(mTailTimestampsWeight.get(i), mTailWeight.get(i)));
                    }
                }
                break;
            case 1:
                if(mTailTimestampsFlow != null) {
                    for (int i = 0; i < mTailTimestampsFlow.size(); i++) {
                        tailDataList.add(new Pair<>(mTailTimestampsFlow.get(i), mTailFlow.get(i)));
                    }
                }
                break;
            case 2:
                if(mTailTimestampsTemperature != null) {
                    for (int i = 0; i < mTailTimestampsTemperature.size(); i++) {
                        tailDataList.add(new Pair<>(mTailTimestampsTemperature.get(i), mTailTemperature.get(i)));
                    }
                }
                break;
            case 3:
                if(mTailTimestampsPressure != null) {
                    for (int i = 0; i < mTailTimestampsPressure.size(); i++) {
                        tailDataList.add(new Pair<>(mTailTimestampsPressure.get(i), mTailPressure.get(i)));
                    }
                }
                break;
        }
        return tailDataList; // NOTE: If type is other than known, returns empty (zero size) list
    }
    /**
     * Returns null when the series is empty or the type is unknown. With withLogType the array
     * grows by two entries: slot 0 holds the source index as text, slot 1 holds the source name,
     * and the samples follow. For example, 3 samples give 5 entries.
     */
    public String[] getValues(int type, boolean withLogType) {
        String[] samples = getStringArray(type);
        if (samples == null) return null;

        Log.v(TAG, "samples = " + Arrays.toString(samples));

        if (!withLogType) return samples;

        String[] sensorDataArray = new String[samples.length + 2];
        // Shifts the samples to start at slot 2, which leaves the first two slots free for the
        // header.
        System.arraycopy(samples, 0, sensorDataArray, 2, samples.length);
        switch (type) {
            case 0:
                sensorDataArray[0] = String.format("%d", mScaleDataSource);
                sensorDataArray[1] = getSourceName(type);
                break;
            case 1:
                sensorDataArray[0] = String.format("%d", mScaleDataSource);
                sensorDataArray[1] = getSourceName(type);
                break;
            case 2:
                // When the transducer source is 12, the thermometer source field is overwritten
                // with 12. The change persists, so the name in slot 1 and later getSourceName and
                // getValues calls use it as well.
                if (mTransducerDataSource == 12)
                    mThermometerDataSource = 12;
                sensorDataArray[0] = String.format("%d", mThermometerDataSource);
                sensorDataArray[1] = getSourceName(type);
                break;
            case 3:
                sensorDataArray[0] = String.format("%d", mTransducerDataSource);
                sensorDataArray[1] = getSourceName(type);
                break;
        }
        return sensorDataArray;
    }

    /**
     * Returns null, not an empty array, for an empty series or an unknown type. getValues relies
     * on that to return null itself.
     */
    private String[] getStringArray(int type) {
        switch (type) {
            case 0: {
                int size = mTimestampsWeight.size();
                if (size > 0) {
                    String[] strings_array = new String[size];
                    for (int i = 0; i < size; i++) {
                        // Each entry is "timestamp,value" with one decimal, so 1200 and 18.26 give
                        // "1200,18.3" with a point as the decimal mark in every locale.
                        strings_array[i] = String.format(Locale.US, "%d,%.1f", mTimestampsWeight.get(i), mWeight.get(i));
                    }
                    return strings_array;
                }
                break;
            }
            case 1: {
                int size = mTimestampsFlow.size();
                if (size > 0) {
                    String[] strings_array = new String[size];
                    for (int i = 0; i < size; i++) {
                        // Same "timestamp,value" format as the weight case.
                        strings_array[i] = String.format(Locale.US, "%d,%.1f", mTimestampsFlow.get(i), mFlow.get(i));
                    }
                    return strings_array;
                }
                break;
            }
            case 2: {
                int size = mTimestampsTemperature.size();
                if (size > 0) {
                    String[] strings_array = new String[size];
                    for (int i = 0; i < size; i++) {
                        strings_array[i] = String.format(Locale.US, "%d,%.1f", mTimestampsTemperature.get(i), mTemperature.get(i));
                    }
                    return strings_array;
                }
                break;
            }
            case 3: {
                int size = mTimestampsPressure.size();
                if (size > 0) {
                    String[] strings_array = new String[size];
                    for (int i = 0; i < size; i++) {
                        strings_array[i] = String.format(Locale.US, "%d,%.1f", mTimestampsPressure.get(i), mPressure.get(i));
                    }
                    return strings_array;
                }
                break;
            }
        }
        return null;
    }

    /**
     * Returns null for an empty series or an unknown type, unlike getTailData, which returns an
     * empty list in those cases.
     */
    public ArrayList<Pair<Long, Float>> getPairArray(int type) {
        switch (type) {
            case 0: {
                int size = mTimestampsWeight.size();
                if (size > 0) {
                    ArrayList<Pair<Long, Float>> pairs_array = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        pairs_array.add(new Pair<>(mTimestampsWeight.get(i), mWeight.get(i)));
                    }
                    return pairs_array;
                }
                break;
            }
            case 1: {
                int size = mTimestampsFlow.size();
                if (size > 0) {
                    ArrayList<Pair<Long, Float>> pairs_array = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        pairs_array.add(new Pair<>(mTimestampsFlow.get(i), mFlow.get(i)));
                    }
                    return pairs_array;
                }
                break;
            }
            case 2: {
                int size = mTimestampsTemperature.size();
                if (size > 0) {
                    ArrayList<Pair<Long, Float>> pairs_array = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        pairs_array.add(new Pair<>(mTimestampsTemperature.get(i), mTemperature.get(i)));
                    }
                    return pairs_array;
                }
                break;
            }
            case 3: {
                int size = mTimestampsPressure.size();
                if (size > 0) {
                    ArrayList<Pair<Long, Float>> pairs_array = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        pairs_array.add(new Pair<>(mTimestampsPressure.get(i), mPressure.get(i)));
                    }
                    return pairs_array;
                }
                break;
            }
        }
        return null;
    }

    /**
     * Empties the tail lists in place and leaves the main series untouched. A tail that was never
     * created is skipped.
     */
    public void clearTail(int type) {
        switch (type) {
            case 0: {
                if (mTailTimestampsWeight != null) {
                    mTailTimestampsWeight.clear();
                    mTailWeight.clear();
                }
                break;
            }
            case 1: {
                if (mTailTimestampsFlow != null) {
                    mTailTimestampsFlow.clear();
                    mTailFlow.clear();
                }
                break;
            }
            case 2: {
                if (mTailTimestampsTemperature != null) {
                    mTailTimestampsTemperature.clear();
                    mTailTemperature.clear();
                }
                break;
            }
            case 3: {
                if (mTailTimestampsPressure != null) {
                    mTailTimestampsPressure.clear();
                    mTailPressure.clear();
                }
                break;
            }
        }
    }

    /**
     * length is measured in the same units as the timestamps. When length is 0 or less, or there
     * are no weight samples, every series and tail is emptied. Otherwise each series keeps only
     * its last samples, with the count taken from the weight series.
     */
    public void clear(int length) {
        Log.v(TAG, "/TAIL /LENGTH " + length);
        mIsBusy = true;

        // Count the weight samples within the provided length plus a 450 ms margin
        int tailSize = 0;
        // Walks backwards from the newest weight sample and counts each sample before testing it,
        // so the first sample older than length + 450 is still kept. For example, timestamps 0,
        // 100, ..., 1000 with length 300 give a limit of 750, and the walk stops at 200 with a
        // count of 9, keeping 200 to 1000.
        if ((length > 0) && (mTimestampsWeight.size() > 0)) {
            long lastTimestamp = mTimestampsWeight.get(mTimestampsWeight.size()-1);
            for (int i = (mTimestampsWeight.size()-1); i >=0 ; i--) {
                tailSize++;
                if ((lastTimestamp - mTimestampsWeight.get(i)) > (length + 450)) {
                    break;
                }
            }
        }
        Log.v(TAG, "/TAIL /SIZE " + tailSize);
        // The weight count is applied to the other series as a plain number of samples, capped at
        // each series' size, and not recomputed from their own timestamps.
        if (tailSize > 0) {
            int weightTailSize = tailSize;
            if (mTimestampsWeight.size() < weightTailSize) {
                weightTailSize = mTimestampsWeight.size();
            }
            // The window is copied out of subList, and the tail lists and the main lists each get
            // their own copy, so later addValue calls do not grow the tail.
            ArrayList<Long> tts = new ArrayList<>(mTimestampsWeight.subList(Math.max(mTimestampsWeight.size() - weightTailSize, 0), mTimestampsWeight.size()));
            ArrayList<Float> tw = new ArrayList<>(mWeight.subList(Math.max(mWeight.size() - weightTailSize, 0), mWeight.size()));
            mTailTimestampsWeight = new ArrayList<>(tts);
            mTailWeight = new ArrayList<>(tw);
            mTimestampsWeight = new ArrayList<>(tts);
            mWeight = new ArrayList<>(tw);

            int flowTailSize = tailSize;
            if (mTimestampsFlow.size() < flowTailSize) {
                flowTailSize = mTimestampsFlow.size();
            }
            // Flow takes the same number of newest samples as weight, or all of its samples when
            // it has fewer.
            ArrayList<Long> ttsf = new ArrayList<>(mTimestampsFlow.subList(Math.max(mTimestampsFlow.size() - flowTailSize, 0), mTimestampsFlow.size()));
            ArrayList<Float> tf = new ArrayList<>(mFlow.subList(Math.max(mFlow.size() - flowTailSize, 0), mFlow.size()));
            mTailTimestampsFlow = new ArrayList<>(ttsf);
            mTailFlow = new ArrayList<>(tf);
            mTimestampsFlow = new ArrayList<>(ttsf);
            mFlow = new ArrayList<>(tf);

            int temperatureTailSize = tailSize;
            if (mTimestampsTemperature.size() < temperatureTailSize) {
                temperatureTailSize = mTimestampsTemperature.size();
            }
            // Temperature follows the same count rule as flow.
            ArrayList<Long> ttst = new ArrayList<>(mTimestampsTemperature.subList(Math.max(mTimestampsTemperature.size() - temperatureTailSize, 0), mTimestampsTemperature.size()));
            ArrayList<Float> tt = new ArrayList<>(mTemperature.subList(Math.max(mTemperature.size() - temperatureTailSize, 0), mTemperature.size()));
            mTailTimestampsTemperature = new ArrayList<>(ttst);
            mTailTemperature = new ArrayList<>(tt);
            mTimestampsTemperature = new ArrayList<>(ttst);
            mTemperature = new ArrayList<>(tt);

            // Pressure caps tailSize itself, which is safe because the variable is not used
            // afterwards.
            if (mTimestampsPressure.size() < tailSize) {
                tailSize = mTimestampsPressure.size();
            }
            ArrayList<Long> ttsp = new ArrayList<>(mTimestampsPressure.subList(Math.max(mTimestampsPressure.size() - tailSize, 0), mTimestampsPressure.size()));
            ArrayList<Float> tp = new ArrayList<>(mPressure.subList(Math.max(mPressure.size() - tailSize, 0), mPressure.size()));
            mTailTimestampsPressure = new ArrayList<>(ttsp);
            mTailPressure = new ArrayList<>(tp);
            mTimestampsPressure = new ArrayList<>(ttsp);
            mPressure = new ArrayList<>(tp);

        } else {
            // The main lists are cleared in place, so any list obtained from them earlier also
            // becomes empty.
            mTimestampsWeight.clear();
            mWeight.clear();
            mTimestampsFlow.clear();
            mFlow.clear();
            mTimestampsTemperature.clear();
            mTemperature.clear();
            mTimestampsPressure.clear();
            mPressure.clear();
            // Tails are cleared only if an earlier clear created them.
            if (mTailTimestampsWeight != null) {
                mTailTimestampsWeight.clear();
                mTailWeight.clear();
            }
            if (mTailTimestampsFlow != null) {
                mTailTimestampsFlow.clear();
                mTailFlow.clear();
            }
            if (mTailTimestampsTemperature != null) {
                mTailTimestampsTemperature.clear();
                mTailTemperature.clear();
            }
            if (mTailTimestampsPressure != null) {
                mTailTimestampsPressure.clear();
                mTailPressure.clear();
            }
        }
        // Lowered only after every list has been replaced or cleared, so isBusy reports false only
        // once the series are consistent again.
        mIsBusy = false;
    }
}
