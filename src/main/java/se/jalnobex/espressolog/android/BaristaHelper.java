/*
 * Static helpers that turn recorded session strings into shot analyses, and that format coffee
 * figures such as recipe ratios, TDS, roast age and caffeine estimates. A session string has four
 * "|"-separated fields: weight, flow, temperature and pressure. Each field is a ";" list whose
 * first two entries are skipped by the analyzers, and whose remaining entries are
 * "timestamp,value"; a field of "-" means no data. getBrewAnalysis and getPourOverAnalysis split
 * the string and pass it to a private analyzer. The analyzer finds the brew start and stop in the
 * flow series, detects spikes, crops the other series to the same sample indexes and fills an
 * Object[] whose slots are named by the ANALYSIS_* constants. Brew analysis also crops pressure
 * through getRangeForBoundaries, which compares pressure timing against the flow sample interval
 * from getSampleRateFromTimestampArray. The remaining methods are independent formatting and
 * conversion helpers built on CalendarHelper, ArrayHelper and CoffeeTypes.
 */
package se.jalnobex.espressolog.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.jalnobex.espressolog.android.ui.beans.CoffeeTypes;

public class BaristaHelper {

    private static final String TAG = BaristaHelper.class.getSimpleName();

    /**
     * Slot indexes into the Object[] returned by the analyzers. Slots 0–3 hold String[] series of
     * "timestamp,value" entries, slots 4 and 5 hold Long[] timestamps, and any of these may be
     * null.
     */
    public static final int ANALYSIS_DATA_WEIGHT = 0;
    public static final int ANALYSIS_DATA_FLOW = 1;
    public static final int ANALYSIS_DATA_TEMPERATURE = 2;
    public static final int ANALYSIS_DATA_PRESSURE = 3;
    public static final int ANALYSIS_DATA_RANGES = 4;
    public static final int ANALYSIS_DATA_SPIKES = 5;
    /**
     * Slots 6–12 hold boxed scalars: Float times and averages, an Integer spike count, and a
     * pressure average that is an Integer from pour-over analysis and a Float from brew analysis.
     */
    public static final int ANALYSIS_RES_FIRST_DROP = 6;
    public static final int ANALYSIS_RES_FLOW_TIME = 7;
    public static final int ANALYSIS_RES_FLOW_AVG = 8;
    public static final int ANALYSIS_RES_EXTRACTION_TIME = 9;
    public static final int ANALYSIS_RES_SPIKES = 10;
    public static final int ANALYSIS_RES_TEMPERATURE_AVG = 11;
    public static final int ANALYSIS_RES_PRESSURE_AVG = 12;
    /**
     * Only the 14-slot pour-over result has this index; the brew result array has 13 slots, so
     * reading index 13 from it throws.
     */
    public static final int ANALYSIS_DATA_POUR = 13;

    /**
     * Returns the ";"-split entries of one "|"-separated field, optionally cut down to the text
     * between the first occurrences of two timestamps. Returns null when the string has no "|" or
     * the chosen field is "-". Unlike the analyzers, this keeps the field's two leading entries
     * unless the crop starts after them.
     */
    public static String[] getSensorDataForValueType(int position, String s, Long[] range) {
        if (s.contains("|")) {
            String[] data = s.split("\\|");
            String dataPart = data[position];
            if (!dataPart.equals("-")) {
                if (range != null) {
                    // The crop is a plain text search: with range {1000, 2000} the result starts
                    // at the first "1000" in the field and ends just before the first "2000", so
                    // the entry holding the stop timestamp is excluded.
                    int startIndex = dataPart.indexOf(range[0].toString());
                    int stopIndex = dataPart.indexOf(range[1].toString());

                    Log.v(TAG, "/CROP_RANGE /START "+startIndex+" /STOP "+stopIndex);

                    // When either timestamp is missing, or the stop text comes before the start
                    // text, the field is left uncropped.
                    if (startIndex >= 0 && stopIndex > startIndex) {
                        dataPart = dataPart.substring(startIndex, stopIndex);
                    }
                }
                return dataPart.split(";");
            }
        }
        return null;
    }

    /**
     * Only the exact string "-|-|-|-" counts as having no data. Any other string is split on "|",
     * and the first three fields are read by index, so at least three fields must be present.
     */
    public static Object[] getPourOverAnalysis(Context context, String data, boolean calculateDrawdown) {
        if (!data.equals("-|-|-|-")) {
            return pourOverAnalysis(context, data.split("\\|"), calculateDrawdown);
        } else {
            return null;
        }
    }

    /**
     * Same contract as the pour-over entry point, except that brew analysis also reads a fourth
     * field for pressure.
     */
    public static Object[] getBrewAnalysis(Context context, String data, boolean hasTimeOffset, boolean calculateDrawdown) {
        if (!data.equals("-|-|-|-")) {
            return brewAnalysis(context, data.split("\\|"), hasTimeOffset, calculateDrawdown);
        } else {
            return null;
        }
    }

    /**
     * Finds a single brew range in the flow series, from the first rise in flow to the last
     * sample. It records the start of each pour as a separate timestamp, and returns null when the
     * detected start lies after the stop.
     */
    private static Object[] pourOverAnalysis(Context context, String[] dataFields, boolean calculateDrawdown) {
        Object[] analysisResults = new Object[14];
        float firstDropTime = 0; // Seconds to first drop.
        float flowTime = 0; // Actual duration of the resulting brew.
        float flowAvg = 0; // Average flowrate.
        float analysisTime = 0; // The full duration of the analysis, including first drop delay.
        int spikeCount = 0; // Number of spikes detected during flow.
        float temperatureAvg = 0;
        // Stored as an int, so the pressure slot of a pour-over result holds the Integer 0.
        int pressureAvg = 0; // No pressure data is collected during pour over sessions.
        List<Integer> spikeIndexes = new ArrayList<>();
        List<Integer> thresholdIndexes = new ArrayList<>();

        // Defaults in case no flow data is available.
        analysisResults[ANALYSIS_RES_FIRST_DROP] = firstDropTime;
        analysisResults[ANALYSIS_RES_FLOW_TIME] = flowTime;
        analysisResults[ANALYSIS_RES_FLOW_AVG] = flowAvg;
        analysisResults[ANALYSIS_RES_EXTRACTION_TIME] = analysisTime;
        analysisResults[ANALYSIS_RES_SPIKES] = spikeCount;

        // Timestamps for ranges and spikes.
        List<Long> spikeTimestamps = new ArrayList<>();
        List<Long> rangeTimestamps = new ArrayList<>();
        List<Long> pourTimestamps = new ArrayList<>();

        // copyOfRange from index 2 drops the two leading entries of each field; only the
        // "timestamp,value" samples remain.
        String[] weight = null;
        if (!dataFields[0].equals("-")) {
            String[] data = dataFields[0].split(";");
            weight = Arrays.copyOfRange(data, 2, data.length);
        }
        String[] flow = null;
        if (!dataFields[1].equals("-")) {
            String[] data = dataFields[1].split(";");
            flow = Arrays.copyOfRange(data, 2, data.length);
        }
        String[] temperature = null;
        if (!dataFields[2].equals("-")) {
            String[] data = dataFields[2].split(";");
            temperature = Arrays.copyOfRange(data, 2, data.length);
        }

        // rangeStart and rangeStop are indexes into the flow lists and are used as an inclusive
        // start and an exclusive end for sublists. The -1 millisecond values mean that the event
        // has not been seen yet.
        int rangeStart = 0;
        int rangeStop = 0;
        long startMs = -1;
        long stopMs = -1;
        long firstDropMs = -1;
        long flowMs = -1;

        Long[] rangeTimestampsLong = null;
        Long[] spikeTimestampsLong = null;
        Long[] pourTimestampsLong = null;

        String[] flowRanges = null;
        String[] weightRanges = null;
        String[] temperatureRanges = null;
        String[] pressureRanges = null;

        int valuesInitSize = 0;
        int valuesCorrectedSize = 0;

        // Process flow data (required for range and stats).
        if (flow != null) {
            ArrayList<Float> flowValues = new ArrayList<>();
            ArrayList<Long> flowTimestamps = new ArrayList<>();

            for (int i = 0; i < flow.length; i++) {
                // Each sample must be "timestamp,value"; a malformed entry makes parseLong or
                // parseFloat throw, which aborts the whole analysis.
                String[] parts = flow[i].split(",");
                flowTimestamps.add(Long.parseLong(parts[0]));
                flowValues.add(Float.parseFloat(parts[1]));
            }
            valuesInitSize = flowTimestamps.size();

            // Determine start and stop ranges for the brew.
            for (int i = 0; i < flowValues.size(); i++) {
                long flowTs = flowTimestamps.get(i);
                float flowF = flowValues.get(i);

                if (i == 0) {
                    // The first sample's timestamp is always the first pour mark, so later pour
                    // marks are measured against it.
                    pourTimestamps.add(flowTs);
                }

                // Handle multiple pours in one take.
                if (i > 0) {
                    // The start is the first sample with positive flow higher than the one before
                    // it. For values [0, 0, 0.4] the start is found at i=2: rangeStart becomes 1,
                    // startMs is the timestamp of sample 1, and firstDropMs is the timestamp of
                    // sample 2 minus that of sample 0.
                    if (startMs < 0) {
                        // Flow > 0 is considered the start.
                        if (flowF > 0 && flowValues.get(i - 1) < flowF) {
                            // First drop detected.
                            startMs = flowTimestamps.get(i - 1);
                            rangeStart = i - 1;
                            firstDropMs = flowTs - flowTimestamps.get(0);
                            Log.v(TAG, "/START " + rangeStart + " /TS " + flowTs);
                            rangeTimestamps.add(startMs);
                        }
                    } else {
                        float prevFlow = flowValues.get(i - 1);

                        // A drop to zero flow, or the last sample, is a possible stop.
                        if ((flowF == 0 && flowValues.get(i - 1) > flowF) || i == (flowValues.size() - 1)) {
                            // The two windows hold up to 20 samples from i onward and up to 20
                            // samples before i. For i=5 in 100 samples, next covers samples 5–24
                            // and prev covers samples 0–4.
                            int remaining = flowValues.size() - i;
                            int nextCount = remaining < 20 ? remaining : 20;
                            float avgNext = ArrayHelper.getFloatAverage(new ArrayList<>(flowValues.subList(i, i + nextCount)));

                            int prevCount = i < 20 ? i : 20;
                            float avgPrev = ArrayHelper.getFloatAverage(new ArrayList<>(flowValues.subList(i - prevCount, i)));

                            Log.v(TAG, "/REM " + remaining + " /AVG_P " + String.format("%.3f", avgPrev) + " /AVG_N " +
                                    String.format("%.3f", avgNext) + " /PREV " + prevFlow);

                            // rangeStop is set only at the last sample, so a pour-over range
                            // always runs to the end of the recording. Drops to zero in the middle
                            // of the recording only add pour marks.
                            if (i == (flowValues.size() - 1)) {
                                // The end has been reached.
                                rangeStop = i;
                            } else if ((avgPrev > 0.25 && avgNext < 0.1 && prevFlow > flowF && flowF == 0)) {
                                // This is likely a stop to pour out more water.
                                long pourStopTs = flowTimestamps.get(i - 1);
                                // A new mark is added only when the drop comes more than 5000 ms
                                // after the latest mark. The timestamp added is that of the zero
                                // sample, while the gap is measured from the sample before it.
                                long lastTs = pourTimestamps.get(pourTimestamps.size() - 1);
                                Log.v(TAG, "/POUR_STOP " + pourStopTs);
                                if (pourStopTs - lastTs > 5000) {
                                    pourTimestamps.add(flowTimestamps.get(i));
                                    Log.v(TAG, "/POUR_STOP_TS " + flowTimestamps.get(i));
                                }
                            }

                            // stopMs guards against a second stop; flowMs runs from the start
                            // sample to the last sample.
                            if (rangeStop > 0 && stopMs < 0) {
                                // Brew stop detected.
                                flowMs = flowTs - startMs;
                                stopMs = flowTs;
                                Log.v(TAG, "/STOP " + rangeStop + " /TS " + flowTs);
                                rangeTimestamps.add(flowTs);
                            }
                        }

                        // This check for rising flow runs on every sample after the start, so
                        // pours that begin after an earlier pause are found even when no stop was
                        // seen between them.
                        if (flowF > 0 && flowValues.get(i - 1) < flowF) {
                            int remaining = flowValues.size() - i;
                            int nextCount = remaining < 20 ? remaining : 20;
                            float avgNext = ArrayHelper.getFloatAverage(new ArrayList<>(flowValues.subList(i, i + nextCount)));

                            int prevCount = i < 20 ? i : 20;
                            float avgPrev = ArrayHelper.getFloatAverage(new ArrayList<>(flowValues.subList(i - prevCount, i)));

                            Log.v(TAG, "/REM " + remaining + " /AVG_P " + String.format("%.3f", avgPrev) + " /AVG_N " +
                                    String.format("%.3f", avgNext) + " /PREV " + prevFlow);

                             // The last sample has no following samples, so a rise there is never
                             // taken as a new pour.
                             if (i < flowValues.size() - 1) {
                                 if (avgPrev < 0.25 && avgNext > 0.75 && prevFlow < flowF && flowF > 0) {
                                     // Flow value jumps, likely a new pour.
                                     long pourStartTs = flowTimestamps.get(i - 1);
                                     long lastTs = pourTimestamps.get(pourTimestamps.size() - 1);
                                     Log.v(TAG, "/POUR_START " + pourStartTs);

                                     if (pourStartTs - lastTs > 5000) {
                                         pourTimestamps.add(flowTimestamps.get(i));
                                         Log.v(TAG, "/POUR_START_TS " + flowTimestamps.get(i));
                                     }
                                 }
                             }
                         }
                    }
                }

                // A spike is a sample more than 25% above both neighbours. For 2.0, 3.0, 2.0: 3.0
                // > 2.5 and 2.5 < 3.0, so it counts. The index and timestamp recorded are those of
                // the sample before the peak.
                if (i > 1 && i < flowValues.size() - 1) {
                    // Check for spikes.
                    float lastF = flowValues.get(i - 1);
                    float currF = flowValues.get(i);
                    float nextF = flowValues.get(i + 1);

                    if (currF > 1.25f * lastF && nextF * 1.25f < currF) {
                        // There was a sudden increase for the current value AND immediate decrease for the next value.
                        spikeIndexes.add(i - 1);
                        spikeTimestamps.add(flowTimestamps.get(i - 1));
                        Log.v(TAG, "/SPIKE "+currF+" /TS "+flowTimestamps.get(i-1));
                    }
                }

                // Indexes of samples with flow above 10 are collected here but do not affect any
                // result slot.
                if (flowF > 10) {
                    thresholdIndexes.add(i);
                }
            }

            // This happens when the only rise is at the last sample. rangeStart is then size−2,
            // and rangeStop stays 0 because the stop branch was never entered.
            if (rangeStart > rangeStop) {
                Log.w(TAG, "/RANGE_ERR /START "+rangeStart+" /STOP "+rangeStop);
                return null;
            }

            // Set analysis results.
            firstDropTime = firstDropMs / (float) 1000;
            // Without a detected start, firstDropMs stays −1, giving −0.001 s, which is clamped to
            // 0.
            if (Float.isNaN(firstDropTime) || Float.isInfinite(firstDropTime) || firstDropTime < 0) {
                firstDropTime = 0;
            }
            if (firstDropTime < 0) {
                firstDropTime = 0;
            }

            // The start delay plus the brew duration. For example, 3000 ms to first drop and 25000
            // ms of flow give 28.0 s. If either value is still −1, the sum can go negative and is
            // clamped to 0.
            analysisTime = (firstDropMs + flowMs) / (float) 1000;
            if (Float.isNaN(analysisTime) || Float.isInfinite(analysisTime) || analysisTime < 0) {
                analysisTime = 0;
            }

            flowTime = flowMs / (float) 1000;
            if (Float.isNaN(flowTime) || Float.isInfinite(flowTime) || flowTime < 0) {
                flowTime = 0;
            }
            if (flowTime < 0) {
                flowTime = 0;
            }

            // The average is taken over every flow sample, not just those inside the detected
            // range.
            flowAvg = ArrayHelper.getFloatAverage(flowValues);
            if (Float.isNaN(flowAvg) || Float.isInfinite(flowAvg) || flowAvg < 0) {
                flowAvg = 0;
            }
            if (flowAvg < 0) {
                flowAvg = 0;
            }

            if (Float.isNaN(analysisTime) || Float.isInfinite(analysisTime) || analysisTime < 0) {
                analysisTime = 0;
            }
            if (analysisTime < 0) {
                analysisTime = 0;
            }

            analysisResults[ANALYSIS_RES_FIRST_DROP] = firstDropTime;
            analysisResults[ANALYSIS_RES_FLOW_TIME] = flowTime;
            analysisResults[ANALYSIS_RES_FLOW_AVG] = flowAvg;
            analysisResults[ANALYSIS_RES_EXTRACTION_TIME] = analysisTime;
            analysisResults[ANALYSIS_RES_SPIKES] = spikeIndexes.size();

            ArrayList<Long> timestampsCorrected = null;
            ArrayList<Float> valuesCorrected = null;

            // With drawdown, the series keeps everything from the first sample. In both cases
            // rangeStop is exclusive, so the last sample is left out.
            if (calculateDrawdown) {
                valuesCorrected = new ArrayList<>(flowValues.subList(0, rangeStop));
                timestampsCorrected = new ArrayList<>(flowTimestamps.subList(0, rangeStop));
            } else {
                valuesCorrected = new ArrayList<>(flowValues.subList(rangeStart, rangeStop));
                timestampsCorrected = new ArrayList<>(flowTimestamps.subList(rangeStart, rangeStop));
            }
            valuesCorrectedSize = timestampsCorrected.size();

            Log.v(TAG, "/SIZE_INIT " + valuesInitSize + " /CORR " + valuesCorrectedSize);

            for (int idx = 0; idx < spikeIndexes.size(); idx++) {
            }

            for (int idx = 0; idx < thresholdIndexes.size(); idx++) {
            }


            // Weight is cut with flow indexes, which assumes the two series are sampled in step. A
            // weight series shorter than rangeStop leaves the weight slot null.
            if (weight != null && weight.length >= rangeStop) {
                weightRanges = Arrays.copyOfRange(weight, rangeStart, rangeStop);
            }

            // The result is null when the cropped flow list is empty, for example when no start
            // was found and both indexes are 0.
            flowRanges = getStringArrayFromTimestampValuePair(timestampsCorrected, valuesCorrected);
            rangeTimestampsLong = rangeTimestamps.toArray(new Long[rangeTimestamps.size()]);
            spikeTimestampsLong = spikeTimestamps.toArray(new Long[spikeTimestamps.size()]);
            pourTimestampsLong = pourTimestamps.toArray(new Long[pourTimestamps.size()]);
        }

        ArrayList<Float> temperatureValues = new ArrayList<>();
        if (temperature != null) {
            // With rangeStart 5, rangeStop 50 and 30 temperature samples, the third branch copies
            // samples 5–29. If rangeStart were 40, the second branch would copy all 30 samples.
            // When rangeStart equals the length, the copy is empty.
            if (temperature.length >= rangeStop) {
                temperatureRanges = Arrays.copyOfRange(temperature, rangeStart, rangeStop);
            } else if (rangeStart > temperature.length) {
                temperatureRanges = Arrays.copyOfRange(temperature, 0, temperature.length);
            } else {
                temperatureRanges = Arrays.copyOfRange(temperature, rangeStart, temperature.length);
            }

            // Set temperature average.
            for (int i = 0; i < temperatureRanges.length; i++) {
                String s = temperatureRanges[i];
                // Only the value half of each parsed pair is averaged; the timestamps are ignored.
                Pair<Long, Float> p = StringHelper.getPairFromString(",", s);
                temperatureValues.add(p.second);
            }
            temperatureAvg = ArrayHelper.getFloatAverage(temperatureValues);
            if (Float.isNaN(temperatureAvg) || Float.isInfinite(temperatureAvg)) {
                temperatureAvg = 0;
            }

            if (temperatureAvg < 0) {
                temperatureAvg = 0;
            }

        }
        // Without temperature data the average stays 0. Without flow data both indexes are 0, so
        // the first branch yields an empty copy.
        analysisResults[ANALYSIS_RES_TEMPERATURE_AVG] = temperatureAvg;
        analysisResults[ANALYSIS_RES_PRESSURE_AVG] = pressureAvg;

        analysisResults[ANALYSIS_DATA_WEIGHT] = weightRanges;

        analysisResults[ANALYSIS_DATA_FLOW] = flowRanges;
        analysisResults[ANALYSIS_DATA_TEMPERATURE] = temperatureRanges;
        analysisResults[ANALYSIS_DATA_PRESSURE] = pressureRanges;

        analysisResults[ANALYSIS_DATA_RANGES] = rangeTimestampsLong;
        analysisResults[ANALYSIS_DATA_SPIKES] = spikeTimestampsLong;

        analysisResults[ANALYSIS_DATA_POUR] = pourTimestampsLong;

        return analysisResults;
    }

    /**
     * Finds a brew range in the flow series and removes spikes from it. It also crops pressure to
     * the span where it rises past a stored limit, and may pad weight and flow with a lead-in that
     * covers the first-drop delay.
     */
    private static Object[] brewAnalysis(Context context, String[] dataFields, boolean hasTimeOffset, boolean calculateDrawdown) {

        // 13 slots, so there is no pour slot at index 13.
        Object[] analysisResults = new Object[13];

        float firstDropTime = 0; // Seconds to first drop.
        float flowTime = 0; // Actual duration of the resulting brew.
        float flowAvg = 0; // Average flowrate.
        float analysisTime = 0; // The full duration of the analysis, including first drop delay.
        int spikeCount = 0; // Number of spikes detected during flow.
        float temperatureAvg = 0; // Temperature during flow, optional.
        float pressureAvg = 0; // Pressure average during flow.
        List<Integer> spikeIndexes = new ArrayList<>();
        List<Integer> thresholdIndexes = new ArrayList<>();

        // Defaults in case no flow data is available.
        analysisResults[ANALYSIS_RES_FIRST_DROP] = firstDropTime;
        analysisResults[ANALYSIS_RES_FLOW_TIME] = flowTime;
        analysisResults[ANALYSIS_RES_FLOW_AVG] = flowAvg;
        analysisResults[ANALYSIS_RES_EXTRACTION_TIME] = analysisTime;
        analysisResults[ANALYSIS_RES_SPIKES] = spikeCount;

        // Timestamps for ranges and spikes.
        List<Long> spikeTimestamps = new ArrayList<>();
        List<Long> rangeTimestamps = new ArrayList<>();

        String[] weight = null;
        if (!dataFields[0].equals("-")) {
            String[] data = dataFields[0].split(";");
            weight = Arrays.copyOfRange(data, 2, data.length);
        }
        String[] flow = null;
        if (!dataFields[1].equals("-")) {
            String[] data = dataFields[1].split(";");
            flow = Arrays.copyOfRange(data, 2, data.length);
        }
        String[] temperature = null;
        if (!dataFields[2].equals("-")) {
            String[] data = dataFields[2].split(";");
            temperature = Arrays.copyOfRange(data, 2, data.length);
        }
        String[] pressure = null;
        // Unlike pour-over analysis, this reads index 3, so the data string must have four "|"
        // fields.
        if (!dataFields[3].equals("-")) {
            String[] data = dataFields[3].split(";");
            pressure = Arrays.copyOfRange(data, 2, data.length);
        }

        int rangeStart = 0; // The index for range start
        int rangeStop = 0; // The index for range stop
        // The average number of milliseconds between flow samples. It stays 0 without flow data,
        // and it is passed to getRangeForBoundaries as the reference for pressure timing.
        double sampleRate = 0;
        long startMs = -1;
        long stopMs = -1;
        long firstDropMs = -1;
        long flowMs = -1; // Official flowtime for the brew.

        Long[] rangeTimestampsLong = null;
        Long[] spikeTimestampsLong = null;


        String[] flowRanges = null;
        String[] weightRanges = null;
        String[] temperatureRanges = null;
        String[] pressureRanges = null;

        int valuesInitSize = 0;
        int valuesCorrectedSize = 0;

        // Process flow data (required for range and stats).
        if (flow != null) {
            Log.v(TAG, "/FLOW_DATA "+Arrays.toString(flow));

            ArrayList<Float> flowValues = new ArrayList<>();
            ArrayList<Long> flowTimestamps = new ArrayList<>();

            for (int i = 0; i < flow.length; i++) {
                String[] parts = flow[i].split(",");
                long ts = Long.parseLong(parts[0]);
                float fl = Float.parseFloat(parts[1]);
                flowTimestamps.add(ts);
                flowValues.add(fl);
            }
            valuesInitSize = flowTimestamps.size();

            // Get sample rate.
            sampleRate = getSampleRateFromTimestampArray(flowTimestamps);
            Log.i(TAG, "/SAMPLE_RATE /F "+String.format("%.0f ms", sampleRate));

            // Drop readings above 3 within the first two seconds.
            int maxThreshold = (int) (2000 / sampleRate);


            // maxThreshold is the number of samples in the first 2000 ms; at 100 ms per sample it
            // is 20. The i < size bound keeps the loop inside the list whatever count the division
            // gives.
            for (int i = 0; i < maxThreshold && i < flowValues.size(); i++) {
                if (flowValues.get(i) > 3) {
                    // Removing at i shifts the following sample into i, so i is stepped back to
                    // check that sample next. Timestamps and values are removed at the same index
                    // so the two lists stay aligned.
                    flowTimestamps.remove(i);
                    flowValues.remove(i);
                    i--;
                    // Decrementing maxThreshold with each removal keeps the window on the same
                    // original samples, because everything after the removed sample has moved one
                    // index down.
                    maxThreshold--;
                }
            }

            // Determine start and stop ranges for the brew.
            for (int i = 0; i < flowValues.size(); i++) {
                long flowTs = flowTimestamps.get(i);
                float flowF = flowValues.get(i);

                // Start detection matches the pour-over rule: the first rise to positive flow,
                // with the start placed on the sample before it.
                if (i > 0) {
                    if (startMs < 0) {
                        if (flowF > 0 && flowValues.get(i - 1) < flowF) {
                            startMs = flowTimestamps.get(i - 1);
                            rangeStart = i - 1;
                            firstDropMs = flowTs - flowTimestamps.get(0);
                            Log.v(TAG, "/START " + rangeStart + " /TS "+flowTs);
                            rangeTimestamps.add(startMs);
                        }
                    } else {
                        float prevFlow = flowValues.get(i - 1);

                        // A drop to zero flow, or the last sample, is a possible stop.
                        if (flowF == 0 && flowValues.get(i - 1) > flowF || i == (flowValues.size() - 1)) {

                                    // The comparison average covers every remaining sample from i
                                    // to the end, not a fixed window.
                                    int remaining = (flowValues.size() - i);
                            float avg = ArrayHelper.getFloatAverage(new ArrayList<>(flowValues.subList(i, i + remaining)));
                            Log.v(TAG, "/REM "+remaining+" /AVG "+String.format("%.3f", avg)+" /PREV "+prevFlow);

                            // A stop needs the rest of the recording to average well below the
                            // previous sample. For prevFlow 2.0 and avg 0.2: diff 1.8, mean 1.1,
                            // perc ≈ 164, which is above 50 and so counts as a stop.
                            if (avg <= prevFlow) {
                                float diff = (prevFlow - avg);
                                float perc = diff / ((prevFlow + avg) / 2) * 100;
                                // When prevFlow and avg are both 0, the division is 0/0 and gives
                                // NaN, which is treated as no drop.
                                if (Float.isNaN(perc)) {
                                    perc = 0;
                                }

                                Log.v(TAG, "/PERC_DIFF "+perc);

                                // Only the first qualifying drop is taken; later drops are checked
                                // and logged but ignored.
                                if (stopMs < 0 && perc > 50) {
                                    stopMs = flowTs;
                                    flowMs = stopMs - startMs;

                                    // Extend the range two samples past the stop when possible.
                                    rangeStop = (i == flowValues.size() - 1) ? i : ((flowValues.size() > i + 2) ? i + 2 : i);
                                    // With 100 samples, a stop at i=40 gives rangeStop 42, a stop
                                    // at i=98 gives 98 because sample 100 does not exist, and a
                                    // stop at the last sample gives 99.
                                    Log.v(TAG, "/STOP "+rangeStop+" /TS "+flowTs + " /VALUE "+flowF);
                                    rangeTimestamps.add(flowTs);
                                }
                           }
                        }
                    }
                }

                // Spikes use the same 25% neighbour rule as in pour-over analysis.
                if (i > 1 && i < flowValues.size() - 1) {
                    float lastF = flowValues.get(i - 1);
                    float currF = flowValues.get(i);
                    float nextF = flowValues.get(i + 1);

                    if (currF > 1.25f * lastF && nextF * 1.25f < currF) {
                        spikeIndexes.add(i - 1);
                        spikeTimestamps.add(flowTimestamps.get(i - 1));
                        Log.v(TAG, "/SPIKE "+currF+" /TS "+flowTimestamps.get(i-1));
                    }
                }

                if (flowF > 10) {
                    thresholdIndexes.add(i);
                }
            }

            // If the start is at i=1 and no drop ever exceeds 50%, both indexes are 0 and analysis
            // goes on with an empty range instead of returning null.
            if (rangeStart > rangeStop) {
                Log.w(TAG, "/RANGE_ERR /START "+rangeStart+" /STOP "+rangeStop);
                return null;
            }

            // Set analysis results.
            firstDropTime = firstDropMs / (float) 1000;
            if (Float.isNaN(firstDropTime) || Float.isInfinite(firstDropTime) || firstDropTime < 0) {
                firstDropTime = 0;
            }
            if (firstDropTime < 0) {
                firstDropTime = 0;
            }

             // If no stop was found, flowMs is still −1, so this time is one millisecond short and
             // flowTime below is clamped to 0.
             analysisTime = (firstDropMs + flowMs) / (float) 1000;
              if (Float.isNaN(analysisTime) || Float.isInfinite(analysisTime) || analysisTime < 0) {
                analysisTime = 0;
            }

             flowTime = flowMs / (float) 1000;
             if (Float.isNaN(flowTime) || Float.isInfinite(flowTime) || flowTime < 0) {
                 flowTime = 0;
             }
            if (flowTime < 0) {
                flowTime = 0;
            }

            // The average covers all flow samples that remain after the early readings were
            // removed, not only the brew range.
            flowAvg = ArrayHelper.getFloatAverage(flowValues);
            if (Float.isNaN(flowAvg) || Float.isInfinite(flowAvg) || flowAvg < 0) {
                flowAvg = 0;
            }
            if (flowAvg < 0) {
                flowAvg = 0;
            }
            
            if (Float.isNaN(analysisTime) || Float.isInfinite(analysisTime) || analysisTime < 0) {
                analysisTime = 0;
            }
            if (analysisTime < 0) {
                analysisTime = 0;
            }

            analysisResults[ANALYSIS_RES_FIRST_DROP] = firstDropTime;
            analysisResults[ANALYSIS_RES_FLOW_TIME] = flowTime;
            analysisResults[ANALYSIS_RES_FLOW_AVG] = flowAvg;
            analysisResults[ANALYSIS_RES_EXTRACTION_TIME] = analysisTime;
            analysisResults[ANALYSIS_RES_SPIKES] = spikeIndexes.size();

            ArrayList<Long> timestampsCorrected;
            ArrayList<Float> valuesCorrected;

            if (calculateDrawdown) {
                valuesCorrected = new ArrayList<>(flowValues.subList(0, rangeStop));
                timestampsCorrected = new ArrayList<>(flowTimestamps.subList(0, rangeStop));
            } else {
                valuesCorrected = new ArrayList<>(flowValues.subList(rangeStart, rangeStop));
                timestampsCorrected = new ArrayList<>(flowTimestamps.subList(rangeStart, rangeStop));
            }
            valuesCorrectedSize = timestampsCorrected.size();

            Log.v(TAG, "/SIZE_INIT " + valuesInitSize + " /CORR " + valuesCorrectedSize);

            // Remove spikes from dataset.
            for (int idx = 0; idx < spikeIndexes.size(); idx++) {
                // Spikes are matched by timestamp, so spikes that fall outside the cropped range
                // are not found and are skipped. Each match removes the value and the timestamp at
                // the same position.
                int spikePos = timestampsCorrected.indexOf(spikeTimestamps.get(idx));
                if (spikePos >= 0) {
                    valuesCorrected.remove(spikePos);
                    timestampsCorrected.remove(spikePos);
                }
            }

            for (int idx = 0; idx < thresholdIndexes.size(); idx++) {
            }


            if (weight != null && weight.length >= rangeStop) {
                weightRanges = Arrays.copyOfRange(weight, rangeStart, rangeStop);
            }

            flowRanges = getStringArrayFromTimestampValuePair(timestampsCorrected, valuesCorrected);
            rangeTimestampsLong = rangeTimestamps.toArray(new Long[rangeTimestamps.size()]);
            spikeTimestampsLong = spikeTimestamps.toArray(new Long[spikeTimestamps.size()]);
        }

        ArrayList<Float> temperatureValues = new ArrayList<>();
        if (temperature != null) {
            // Temperature is cropped the same way as in pour-over analysis.
            if (temperature.length >= rangeStop) {
                temperatureRanges = Arrays.copyOfRange(temperature, rangeStart, rangeStop);
            } else if (rangeStart > temperature.length) {
                temperatureRanges = Arrays.copyOfRange(temperature, 0, temperature.length);
            } else {
                temperatureRanges = Arrays.copyOfRange(temperature, rangeStart, temperature.length);
            }

            // Set temperature average.
            for (int i = 0; i < temperatureRanges.length; i++) {
                String s = temperatureRanges[i];
                Pair<Long, Float> p = StringHelper.getPairFromString(",", s);
                temperatureValues.add(p.second);
            }
            temperatureAvg = ArrayHelper.getFloatAverage(temperatureValues);
            if (Float.isNaN(temperatureAvg) || Float.isInfinite(temperatureAvg)) {
                temperatureAvg = 0;
            }

            if (temperatureAvg < 0) {
                temperatureAvg = 0;
            }

        }
        analysisResults[ANALYSIS_RES_TEMPERATURE_AVG] = temperatureAvg;

        ArrayList<Float> pressureValues = new ArrayList<>();
        if (pressure != null) {
            Log.v(TAG, "/PRESSURE_DATA "+Arrays.toString(pressure));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored integer is divided by 10, so 5 gives a limit of 0.5 and the default of 1
            // gives 0.1.
            float pressureLimit = prefs.getInt("pref_pressure_limit", 1) / (float) 10;
            // The same limit serves as both boundaries. sampleRate comes from the flow series and
            // is 0 when there was no flow data.
            Pair<Integer, Integer> rangeIdx = getRangeForBoundaries(pressureLimit, pressureLimit, pressure, sampleRate);
            Log.v(TAG, "/LIMIT "+pressureLimit+" /SIZE "+pressure.length+" /START "+rangeIdx.first+" /STOP "+rangeIdx.second);

            List<String> entries = new ArrayList<>(Arrays.asList(pressure));
            // The pair's second value is an exclusive end, so with the result (2, 7) entries 2–6
            // are kept.
            entries = entries.subList(rangeIdx.first, rangeIdx.second);

            pressureRanges = entries.toArray(new String[0]);

            // Get start and stop time for the pressure range.
            Pair<Long, Float> startPair = StringHelper.getPairFromString(",", entries.get(0));
            Pair<Long, Float> stopPair = StringHelper.getPairFromString(",", entries.get(entries.size() - 1));
            // These start and stop times are only logged.
            long start = startPair.first;
            long stop = stopPair.first;
            Log.v(TAG, "/PRESSURE /START "+start+" /STOP "+stop+" /DURATION "+(stop-start));

            // Pad weight and flow with a lead-in covering the first drop delay.
            if (hasTimeOffset && firstDropTime > 0 && flowRanges != null) {
                // The padding lives inside the pressure block, so it happens only when pressure
                // data exists. With the first flow at 10000 ms and firstDropTime 3.0, rangeMs is
                // 7000. The ten entries then run from "6991,-1.000000" to "7000,0.000000".
                Pair<Long, Float> firstFlow = StringHelper.getPairFromString(",", flowRanges[0]);
                long rangeMs = firstFlow.first - (long) (firstDropTime * 1000);
                String[] prepend = new String[10];
                for (int idx = prepend.length - 1; idx >= 0; idx--) {
                    // Entries are filled from the end backwards, so the timestamps rise by 1 ms
                    // toward the real data and only the earliest entry carries −1.
                    prepend[idx] = String.format(Locale.US, "%d,%f", rangeMs, idx == 0 ? -1.0f : 0.0f);
                    rangeMs--;
                }

                // Weight and flow get the same ten entries, which keeps their lead-ins aligned.
                weightRanges = ArrayHelper.arrayPrepend(weightRanges, prepend);
                flowRanges = ArrayHelper.arrayPrepend(flowRanges, prepend);
            }

            for (int i = 0; i < pressureRanges.length; i++) {
                String s = pressureRanges[i];
                Pair<Long, Float> p = StringHelper.getPairFromString(",", s);
                float value = p.second;
                pressureValues.add(value);
            }
            // The average covers only the cropped pressure entries.
            pressureAvg = ArrayHelper.getFloatAverage(pressureValues);
            if (Float.isNaN(pressureAvg) || Float.isInfinite(pressureAvg)) {
                pressureAvg = 0;
            }

            if (pressureAvg < 0) {
                pressureAvg = 0;
            }
        }
        // Without pressure data the slot holds the Float 0.
        analysisResults[ANALYSIS_RES_PRESSURE_AVG] = pressureAvg;

        analysisResults[ANALYSIS_DATA_WEIGHT] = weightRanges;

        analysisResults[ANALYSIS_DATA_FLOW] = flowRanges;
        analysisResults[ANALYSIS_DATA_TEMPERATURE] = temperatureRanges;
        analysisResults[ANALYSIS_DATA_PRESSURE] = pressureRanges;

        analysisResults[ANALYSIS_DATA_RANGES] = rangeTimestampsLong;
        analysisResults[ANALYSIS_DATA_SPIKES] = spikeTimestampsLong;

        return analysisResults;
    }

    /**
     * Returns a start index and an exclusive end index into candidates. The start is the sample
     * whose value is closest to minLimit, and the end is the first later drop below maxLimit. If
     * the candidates' sample interval differs from refRate by more than 100 ms, the whole span is
     * returned instead.
     */
    private static Pair<Integer, Integer> getRangeForBoundaries(float minLimit, float maxLimit, String[] candidates, double refRate) {
        // Set default response in case nothing can be found.
        Integer limitIndexStart = 0; // zero index start
        Integer limitIndexStop = 0;

        // Null or empty input gives (0, 0).
        if (candidates == null || candidates.length == 0) {
            return new Pair<>(limitIndexStart, limitIndexStop);
        }

        // These lists skip candidate 0, so list position j holds candidate j+1.
        ArrayList<Long> timestamps = new ArrayList<>();
        List<Float> values = new ArrayList<>();
        float smallestValue = Float.MAX_VALUE;

        // Set the first value as start-boundary (just incase)
        float smallestDifference = Math.abs(Float.parseFloat(candidates[0].split(",")[1]) - minLimit);

        // Set the closest data point matching our boundaries.
        for (int i = 1; i < candidates.length; i++) {
            String[] s = candidates[i].split(",");
            long aTime = Long.parseLong(s[0]);
            float value = Float.parseFloat(s[1]);

            // The smallest value is taken only from candidates 1–9.
            if (i < 10 && smallestValue > value) {
                smallestValue = value;
            }

            timestamps.add(aTime);
            values.add(value);

            // Get smallest difference towards boundry.
            float currentDifferrence = Math.abs(Float.parseFloat(candidates[i].split(",")[1]) - minLimit);
            // The strict < keeps the earliest of equally close candidates. Candidate 0 is the
            // baseline, and it stays the start if nothing is closer.
            if (currentDifferrence < smallestDifference) {
                smallestDifference = currentDifferrence;
                limitIndexStart = i;
            }
        }

        Log.v(TAG, "/MIN "+String.format("%.1f",smallestValue));

        // The +1 turns a list position back into a candidate index, because the lists start at
        // candidate 1.
        if (smallestValue > minLimit) {
            // The machine did not output a value close to min.
            // Use the index for the smallest value instead.
            limitIndexStart = values.indexOf(smallestValue) + 1;
        }

        double sampleRate = getSampleRateFromTimestampArray(timestamps);

        double diff = sampleRate - refRate;
        double absDiff = Math.abs(diff);
        Log.i(TAG, "/SAMPLE_RATE "+String.format("%.0f ms",sampleRate)+" /REF "+String.format("%.0f ms", refRate));
        Log.w(TAG, "/SAMPLE_RATE /DIFF "+String.format("%.0f ms",absDiff));

        // The whole-array fallback returns length−1, so the last candidate falls outside the
        // exclusive end. With refRate 0 and pressure sampled every 150 ms, this branch is taken.
        if (Math.abs(diff) > 100) {
            // The sample rate differs too much from the reference, return the whole array instead.
            return new Pair<>(0, candidates.length - 1);
        }

        // Set the last data point matching our boundaries.
        limitIndexStop = candidates.length;
        // For values [0.0, 0.2, 0.6, 3.0, 9.0, 8.5, 2.0, 0.3] and limit 0.5, the start is 2 (0.6
        // is closest) and the stop is 7, because 0.3 falls from 2.0 and is below 0.5.
        for (int i = limitIndexStart; i < candidates.length; i++) {
            // Stop at the first drop to a value under the limit.
            if (i > limitIndexStart) {
                String[] s = candidates[i].split(",");
                String[] s0 = candidates[i - 1].split(",");
                float value = Float.parseFloat(s[1]);
                float prev = Float.parseFloat(s0[1]);

                if (value < prev && value < maxLimit) {
                    // If no drop qualifies, the end stays at candidates.length and the range runs
                    // to the end.
                    limitIndexStop = i;
                    break;
                }
            }
        }

        if (limitIndexStop < limitIndexStart) {
            limitIndexStop = limitIndexStart;
        }

        return new Pair<>(limitIndexStart, limitIndexStop);
    }

    /**
     * Returns the average gap between consecutive timestamps. For [0, 100, 200, 310] the gaps are
     * 100, 100 and 110, which ArrayHelper.getLongAverage then averages.
     */
    public static double getSampleRateFromTimestampArray(ArrayList<Long> timestamps) {
        ArrayList<Long> d0 = new ArrayList<>();
        ArrayList<Long> d1 = new ArrayList<>();
        d1.add(0L); // Shifts the timestamps one step so d1.get(i) is the previous timestamp.
        for (int i = 0; i < timestamps.size(); i++) {
            d1.add(timestamps.get(i));
        }

        // d1.get(i) is timestamps[i−1], so each entry is one gap. With fewer than two timestamps
        // the list of gaps is empty.
        for (int i = 1; i < timestamps.size(); i++) {
            d0.add(timestamps.get(i) - d1.get(i));
        }
        return ArrayHelper.getLongAverage(d0);
    }

    /**
     * Formats pairs as "timestamp,value" with one decimal, using Locale.US so the decimal
     * separator is a dot. Returns null for an empty list; the values list must be at least as long
     * as the timestamps list.
     */
    private static String[] getStringArrayFromTimestampValuePair(ArrayList<Long> timestamps, ArrayList<Float> values) {
        String[] result = null;
        int size = timestamps.size();
        if (size > 0) {
            result = new String[size];
            for (int i = 0; i < size; i++) {
                result[i] = String.format(Locale.US, "%d,%.1f", timestamps.get(i), values.get(i));
            }
        }
        return result;
    }

    public static String getBrewRecipe(float dosage, float weight, String coffeeData, int unitId, boolean withUnit) {
        // Ten "0" fields are the default when coffeeData is null or has no comma.
        String[] coffeeFields = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
        if (coffeeData != null) {
            if (coffeeData.contains(",")) {
                coffeeFields = coffeeData.split(",");
            }

            // A "-" field is read as 0.
            for (int i = 0; i < coffeeFields.length; i++) {
                if (coffeeFields[i].equals("-")) {
                    coffeeFields[i] = "0";
                }
            }
        }

        String recipe = "";
        // unitId selects the figure; any id other than 0–3 returns an empty string.
        switch (unitId) {
            case 0: {
                // Dose over yield. For example, 18 / 36 = 0.5 is shown as "50". The cap at 9.9
                // limits the figure to 990.
                float ratio = dosage / weight;
                if (Float.isNaN(ratio) || Float.isInfinite(ratio)) {
                    ratio = 0;
                }
                if (ratio > 9.9f) {
                    ratio = 9.9f;
                }
                if (ratio < 0) {
                    ratio = 0;
                }
                float ebf = ratio * 100;
                // The default-locale format rounds to whole numbers.
                recipe = String.format("%.0f", ebf);
                if (withUnit) {
                    recipe += " % EBF";
                }
                break;
            }

            case 1: {
                // Yield over dose. For example, 36 / 18 = 2 is shown as "2 : 1". "%.0f" rounds, so
                // 40 / 16 = 2.5 is shown as "3".
                float ratio = weight / dosage;
                if (Float.isNaN(ratio) || Float.isInfinite(ratio)) {
                    ratio = 0;
                }
                if (ratio < 0) {
                    ratio = 0;
                }

                recipe = String.format("%.0f", ratio);
                if (withUnit) {
                    recipe += " : 1";
                }
                break;
            }

            case 2: {
                // Field 7 holds the figure shown as TDS; it must exist, so coffeeData needs at
                // least eight comma fields.
                float tds = Float.parseFloat(coffeeFields[7]);

                if (Float.isNaN(tds) || Float.isInfinite(tds)) {
                    tds = 0;
                }
                if (tds < 0) {
                    tds = 0;
                }

                recipe = String.format("%.1f", tds);
                if (withUnit) {
                    recipe += " % TDS";
                }

                break;
            }

            case 3: {
                float ext;
                // Yield times field 7 over dose. For example, 36 × 9.5 / 18 gives "19.0". A zero
                // dose gives infinity or NaN, which is shown as 0.
                ext = weight * Float.parseFloat(coffeeFields[7]) / dosage;

                if (Float.isNaN(ext) || Float.isInfinite(ext)) {
                    ext = 0;
                }
                if (ext < 0) {
                    ext = 0;
                }

                recipe = String.format("%.1f", ext);
                if (withUnit) {
                    recipe += " % EXT";
                }

                break;
            }
        }

        return recipe;
    }

    /**
     * Converts a Brix reading to TDS by scaling with 0.85, after an optional polynomial correction
     * applied when both extra readings are given. Returns −1 when any reading is outside 0–25.
     */
    public static float getTdsFromBrix(float brix, Float scanSolids, Float serratedScore) {
        float tds = 0f;

        float cBrix = 0;
        if (scanSolids != null && serratedScore != null) {
            // The extra readings are checked before brix, so an invalid extra reading returns −1
            // even when brix is valid.
            if (scanSolids < 0 || scanSolids > 25 ||
                    serratedScore < 0 || serratedScore > 25) {
                // Invalid range.
                return -1f;
            }

            // Degree 4 polynomial correction.
            float x = scanSolids - serratedScore + 20;
            // With equal readings x is 20, and the terms sum to about −0.004, so the correction
            // barely shifts brix.
            cBrix = (float) ((float) ((float) (-0.4647f + -0.03971f * x + Math.pow(x, 2) * 0.004668999928981066)
                    + Math.pow(x, 3) * -9.287000284530222e-05) + Math.pow(x, 4) * 8.151999963956769e-07);
        }

        if (brix < 0 || brix > 25) {
            // Invalid range.
            return -1f;
        }

        // Convert to TDS.
        tds = ((brix + cBrix) * 0.85f);

        // Without correction, brix 10 gives 10 × 0.85 = 8.5.
        return tds;
    }


    /**
     * Reads one comma-separated field as a float, treating "-" as 0. An index past the last field
     * throws.
     */
    public static float getAnalysisItem(String result, int index) {
        String[] fields = result.split(",");

        Log.v(TAG, "getAnalysisItem() - item="+index+" data="+Arrays.toString(fields));

        return !fields[index].equals("-") ? Float.parseFloat(fields[index]) : 0;
    }

    /**
     * String.split drops trailing empty fields, so "a,b,," comes back as "a,b" with the one field
     * replaced; an index past the remaining fields throws.
     */
    public static String setAnalysisItem(String result, int index, String value) {
        String[] fields = result.split(",");
        fields[index] = value;
        return TextUtils.join(",", fields);
    }

    /**
     * Formats a "yyyy-MM-dd" roast date as "MMM d, yyyy" in the default locale. It can append a
     * time-ago text and returns fallback when the date is "-".
     */
    public static String getCoffeeRoastDate(String timestamp, String fallback, boolean showTimeAgo) {
        if (timestamp.equals("-")) {
            return fallback;
        }

        String formatIn = "yyyy-MM-dd";

        Date date = CalendarHelper.dateFromString(timestamp, formatIn);
        // now is in milliseconds; then comes from CalendarHelper, and both are handed to
        // getTimeAgo.
        long now = System.currentTimeMillis();
        long then = CalendarHelper.getTimestampFromDateString(timestamp, 0, 0, 0);

        String formatOut = "MMM d, yyyy";
        if (!showTimeAgo) {
            return new SimpleDateFormat(formatOut).format(date);
        } else {
            // The two parts are joined by a bullet character with a space on each side.
            return new SimpleDateFormat(formatOut).format(date) + " \u2022 " + CalendarHelper.getTimeAgo(now, then);
        }
    }

    /**
     * Passes the difference between now and the roast timestamp to
     * CalendarHelper.secondsToCoffeeAge; "-" gives an empty string.
     */
    public static String getCoffeeAge(String timestamp, Long now) {
        if (timestamp.equals("-")) {
            return "";
        }

        long rTime = CalendarHelper.getTimestampFromDateString(timestamp, 0, 0, 0);

        long age = now - rTime;

        return CalendarHelper.secondsToCoffeeAge(age);
    }

    /**
     * Integer division of the age by timeFormat. For example, a span of 172800 with timeFormat
     * 86400 gives 2; timeFormat must not be 0, or the long division throws.
     */
    public static long getCoffeeAge(String timestamp, Long now, int timeFormat) {
        if (timestamp.equals("-")) {
            return 0;
        }

        long then = CalendarHelper.getTimestampFromDateString(timestamp, 0, 0, 0);
        long span = (now - then);

        return span / timeFormat;
    }

    /**
     * Like getCoffeeAge, but the age goes to secondsToShortCoffeeAge together with the comparison
     * text.
     */
    public static String getShortCoffeeAge(String timestamp, Long now, String comparison) {
        if (timestamp.equals("-")) {
            return "";
        }

        long rTime = CalendarHelper.getTimestampFromDateString(timestamp, 0, 0, 0);
        long age = now - rTime;

        return CalendarHelper.secondsToShortCoffeeAge(age, comparison);
    }

    /**
     * "-" gives "?"; otherwise the age is formatted by CalendarHelper.secondsToHRF.
     */
    public static String getTimeSinceRoastDate(String timestamp, Long now) {
        if (timestamp.equals("-")) {
            return "?";
        }

        String formatIn = "yyyy-MM-dd";
        CalendarHelper.dateFromString(timestamp, formatIn);

        long then = CalendarHelper.getTimestampFromDateString(timestamp, 0, 0, 0);

        long age = now - then;

        return CalendarHelper.secondsToHRF(age);
    }

    /**
     * Builds a three-level flavour lookup: each inner descriptor maps to a map from middle
     * descriptors to their outer descriptor arrays. HashMap keeps no order, and verbose only adds
     * logging.
     */
    public static Map<String, Map<String, String[]>> loadCoffeeFlavourMap(boolean verbose) {
        Map<String, Map<String, String[]>> map = new HashMap<>();

        for (int i = 0; i < CoffeeTypes.COFFEE_TASTE_DESCRIPTORS_INNER.length; i++) {
            String descInner = CoffeeTypes.COFFEE_TASTE_DESCRIPTORS_INNER[i];
            if (verbose) Log.w(TAG, "" + descInner);

            Map<String, String[]> mapMiddle = new HashMap<>();

            // MIDDLE[i] and OUTER[i][j] are read in step with INNER[i], so the three arrays must
            // be parallel.
            String[] descMiddle = CoffeeTypes.COFFEE_TASTE_DESCRIPTORS_MIDDLE[i];
            for (int j = 0; j < descMiddle.length; j++) {
                String descM = descMiddle[j];
                if (verbose) Log.i(TAG, "- " + descM);

                String[] descOuter = CoffeeTypes.COFFEE_TASTE_DESCRIPTORS_OUTER[i][j];
                for (int k = 0; k < descOuter.length; k++) {
                    String descO = descOuter[k];
                    if (verbose) Log.v(TAG, "  - " + descO);
                }
                // A repeated middle or inner descriptor overwrites the earlier entry.
                mapMiddle.put(descM, descOuter);
            }
            map.put(descInner, mapMiddle);
        }

        return map;
    }

    /**
     * Estimates caffeine from the dose and an extraction percentage, using a factor chosen by
     * format. Any format other than 3 or 9 gives a factor of 0 and so a result of 0.
     */
    public static float getCaffeineLevel(float dose, float ext, int format) {
        // Estimates based on dose and EXT(%).

        float extFactor = 0.00f;
        switch (format) {
            case 3:
                extFactor = 4.2f;
                break;

            case 9:
                extFactor = 0.69f;
                break;
        }

        // The extracted part is weighted by 1.83 times the factor, while the retained part uses
        // the factor alone.
        float solvents = 1.83f;

        // Caffeine retained in the grounds plus caffeine extracted.
        float caffeineRetained = (dose * ((100 - ext) / 100) * extFactor);
        float caffeineSolvent = (ext / 100 * dose * (solvents * extFactor));
        // For dose 18, ext 20 and format 3: retained 18 × 0.8 × 4.2 = 60.48, plus extracted 0.2 ×
        // 18 × 1.83 × 4.2 ≈ 27.67, for a total of ≈ 88.15.
        float totalCaffeine = caffeineRetained + caffeineSolvent;

        return totalCaffeine;
    }

}
