/*
 * Runs the brew screen: it reads the selected coffee's reference dose, yield, time and recipe,
 * builds the timer and scale dials, and then reacts to EventBus events from the scale, thermometer
 * and pressure devices. While idle, scale samples arm main-looper Handler runnables that, after
 * configurable delays, set the brew dose, auto-tare the scale or start the timer. Once a brew
 * starts, mTimerUpdateRunnable ticks every second and may stop the brew when the weight settles.
 * startTimer stamps mTimerStartTimestamp and resetAllValues sets it back to 0, and the button and
 * manual events test it for 0 to choose between starting and stopping. A stop either opens the log
 * screen through an activity-result launcher or saves a log row directly, and the reset path then
 * returns the dials and labels to their idle values.
 */
package se.jalnobex.espressolog.android.ui.timer;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.util.Pair;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.ApplicationTypes;
import se.jalnobex.espressolog.android.ArrayHelper;
import se.jalnobex.espressolog.android.BaristaHelper;
import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.CameraActivity;
import se.jalnobex.espressolog.android.CircleSeekBar;
import se.jalnobex.espressolog.android.NotificationHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.SensorData;
import se.jalnobex.espressolog.android.SoundHelper;
import se.jalnobex.espressolog.android.StringHelper;
import se.jalnobex.espressolog.android.TextFileWriter;
import se.jalnobex.espressolog.android.WebService;
import se.jalnobex.espressolog.android.scale.Scale;
import se.jalnobex.espressolog.android.senstat.Senstat;
import se.jalnobex.espressolog.android.thermometer.Thermometer;
import se.jalnobex.espressolog.android.timebox.Timebox;
import se.jalnobex.espressolog.android.ui.AlertPopup;
import se.jalnobex.espressolog.android.ui.CustomNumberPickerDialogFragment;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.LiveLineChart;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.extractions.ExtractionsActivity;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;
import se.jalnobex.espressolog.android.ui.history.LogActivity;
import se.jalnobex.espressolog.android.ui.history.LogTypes;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

/**
 * The timer fragment contains the brew timer and other displays used during brewing.
 */
public class TimerFragment extends Fragment {

    private static final String TAG = "TimerFragment";

    /**
     * Device objects obtained through getInstance in onCreateView; the scale, pressure and
     * thermometer objects get their model index from preferences there, and every weight, flow,
     * pressure and temperature read in this fragment goes through them.
     */
    private Timebox mTimeboxDevice;
    private Senstat mSenstatDevice;
    private Thermometer mTempDevice;
    private Scale mScaleDevice;

    private PreferenceHelper mPreferenceHelper;
    private NotificationHelper mNotificationHelper;
    private SoundHelper mSoundHelper;

    private AlertPopup mAlertPopup;
    /**
     * mExtractionNotes collects a text trail for the brew (EVENT_TIMER, EVENT_DOSE, raw weight
     * lines) and is closed in stopTimer; mDoseNotes is created, written with one comma-separated
     * row of reference dose, actual dose and difference, and closed again for each dose change.
     */
    private TextFileWriter mExtractionNotes, mDoseNotes;
    private LogsDatabase mLogsDatabase;
    private CoffeeDatabase mCoffeeDatabase;
    private GrindersDatabase mGrindersDatabase;

    private View mRootView;
    private WebService mWebService;

    /**
     * Four separate main-looper Handlers keep the delayed jobs apart, so a single removeCallbacks
     * cancels one job without touching the others: the one-second tick, the start/stop/dose
     * timeouts, the auto-tare delay and the Timebox sync loop. All of them run their runnables on
     * the UI thread.
     */
    private Handler mTimerUpdateHandler = new Handler(Looper.getMainLooper());
    private Handler mTimeoutHandler = new Handler(Looper.getMainLooper());
    private Handler mTareDelayHandler = new Handler(Looper.getMainLooper());
    private Handler mTimeboxHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept in a field so the global-layout callback can unregister itself once the background has
     * a non-zero size.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mTimerBackgroundLayoutChangeListener;

    // The round timer seekbar:
    private CircleSeekBar mTimerSeekBar;
    // The round scale (gauge / flow mode) seekbar:
    private CircleSeekBar mScaleSeekBar;
    // Bottom-left text in the timer seekbar:
    private TextView mTimerSeekBarBottomLeftText;
    // Top-left text in the timer seekbar:
    private TextView mTimerSeekBarTopLeftText;
    // Top-right text in the timer seekbar:
    private TextView mTimerSeekBarTopRightText;

    // Coffee card text views:
    private TextView mChartValue1Text, mChartValue2Text, mChartValue3Text, mChartValue4Text, mChartValue5Text;

    private FloatingActionButton mFloatingButton;
    /**
     * Non-null while a number picker dialog opened from this fragment is showing; scale samples
     * push the live weight into it, and each picker result callback sets it back to null.
     */
    private CustomNumberPickerDialogFragment mNumberPicker;

    private LiveLineChart mScaleChart;
    private SensorData mSensorData;

    private Menu mToolbarMenu;

    /* Value shown in the top-left text view (sensor):
     * 0 = Temperature
     * 1 = Pressure
     */
    private int mTimerSeekBarTopTextValueType = 1;

    /**
     * Coffee and grinder rows loaded from their databases as Object arrays and read by fixed
     * index; for the coffee, index 13 feeds the reference dose, 15 the reference yield, 18 the
     * reference brew time and 10 the roast date.
     */
    private Object[] mCoffee, mGrinder;

    private int  mCoffeeId, mGrinderId;

    // Coffee specific
    private float mRefBrewDose, mRefBrewYield, mRefBrewTime, mRefBrewRecipe;

    /**
     * mShopMode makes the reference dose the starting brew dose after every reset;
     * mPourOverModeEnabled is re-read from preferences in several places (startTimer, the pickers,
     * coffee events), so its cached value can change during a session.
     */
    private boolean mShotNotification, mShopMode, mPourOverModeEnabled;

    private int mScaleDisplayState = 0;

    // Shot Recorder settings:
    private int mTimerStartDelay, mTimerStopDelay,
    mDoseSetDelay,
    mBeepInterval = 0,
    mDisplayFormat = 0,         // Displayed brew unit
    mScaleModel,
    mThermometerModel,
    mTransducerModel,
    mAutoTareDelay,
    mWindowSize;

    /**
     * Thresholds filled by getShotRecorderSettings plus the live brew dose and yield.
     * mLastScaleWeight starts at -1 so the first tick of a brew has no previous weight to match.
     * The int settings above use mixed units: start and dose delays in ms, stop delay in tick
     * counts, auto-tare delay in seconds.
     */
    private float mFlowMin, mFlowLimit, mScaleTareThreshold, mPressureLimit, mDoseSetDeviation, mScaleDrift,
    mBrewDose = 0,
    mBrewYield = 0,
    mLastScaleWeight = -1;

    /**
     * Counts one-second ticks in a row in which the weight stayed inside the drift band; it is
     * compared with mTimerStopDelay to stop a brew automatically.
     */
    private int mScaleWeightEqualSec = 0;

    // Start timestamp of the current brew (0 if the timer isn't running):
    private long mTimerStartTimestamp    = 0;

    // Correction between start timer trigger and scale timer:
    private long mTimerToScaleTimerCorrection = 0;

    // Hold timer and brew dose state variables:
    private boolean mSeekBarEnabled = false,
    mShouldBeep               = false, // Timer count-down beep state
    mTimerManualStart = false,
    mTimerHasTimeCap = false,
    mBrewDoseTimeoutRunnableIsRunning = false,
    mTimerStartTimeoutRunnableIsRunning = false,
    mTimerStopTimeoutRunnableIsRunning = false,
    mAutoTareTimeoutRunnableIsRunning = false;

    /**
     * Countdown target in seconds; while it is 0, timeLeft in the tick equals the elapsed seconds,
     * e.g. 65 s after start gives 65.
     */
    private long mTimerTimeCap = 0;

    /**
     * Timer dial position, 0 to 59, taken from elapsed seconds modulo 60, or a countdown inside
     * the custom beep interval when one is set.
     */
    private int mSeekBarValue             = 0;

    /**
     * System time at which the start timeout was armed; later samples subtract it to show the
     * seconds left before the auto-start fires.
     */
    private long mTimerStartTimeoutRunnableStart = 0;

    /**
     * Pour-over counters: the number of times the average flow rose above twice mFlowMin and the
     * number of times it then fell below mFlowMin; the first stop can start the bloom timer.
     */
    private int mFlowStartCount = 0,
    mFlowStopCount = 0;

    /**
     * System time when the bloom timer started, 0 while it is not running; the tick shows the
     * elapsed bloom time from it.
     */
    private long mBloomTimerStart = 0;

    /**
     * Weight captured when the auto-tare delay was armed; the runnable subtracts it from the
     * weight at fire time just to log the change.
     */
    private float mLastStableWeight = -1;

    // Flow state used for the pour over flow detection:
    private boolean mFlowStarted = false;

    /**
     * Updates and synchronizes the connected Timebox.
     */
    private Runnable mTimeboxUpdateRunnable = new Runnable() {
        @Override
        public void run() {

            // Abort if the activity is not active:
            if (getActivity() == null) {
                // Returning without re-posting ends the sync loop once the fragment is no longer
                // attached to an activity.
                return;
            }

            // Checked on every pass, so a Timebox that connects after the loop started begins
            // receiving the scale weight on the next 650 ms pass.
            if (mTimeboxDevice.isConnected()){
                // Syncs the timebox weight values with the ones from the scale:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        float tareWeight = mScaleDevice.getWeight(1);
                        mTimeboxDevice.setDigits(0, tareWeight);
                    }
                });
            }
            // The loop re-posts itself whether or not the Timebox is connected; removeCallbacks in
            // the sensor action-4 branch, or a detached fragment, ends it.
            mTimeboxHandler.postDelayed(this, 650);
        }
    };

    /**
     * Updates the views and values on the timer seek bar (also brew phase synchronizing sound).
     */
    private Runnable mTimerUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Elapsed whole seconds since the start timestamp, which startTimer may have
            // back-dated; e.g. a start 65 400 ms ago gives 65.
            long now = System.currentTimeMillis();
            long diff = (now - mTimerStartTimestamp)/1000l;

            // With no time cap, timeLeft is the elapsed seconds, so 65 s puts the dial at 65 % 60
            // = 5.
            float timeLeft = Math.abs((float) mTimerTimeCap - diff);
            mSeekBarValue = (int) (timeLeft)%60;

            // With a custom interval the dial counts down within each interval instead: interval 2
            // min and 65 s elapsed give timerVal 65 % 120 = 65 and a dial value of 120 - 65 = 55.
            if (mBeepInterval > 0) {
                int timerVal = (int)diff%(mBeepInterval*60);
                float timeVal = Math.abs(mBeepInterval*60 - timerVal);
                mSeekBarValue = (int) timeVal;
            }

            // In pour-over mode the top-right label gets the total elapsed time as a short time
            // string.
            if (mPourOverModeEnabled) {
                mTimerSeekBarTopRightText.setText(StringHelper.secondsToShortTimeString((int) timeLeft) + " ");
            }

            // Centre of the timer dial shows the seconds within the current minute; with a null
            // format and title, updateTextViewWithValue prints -- for exactly 0, so 60 s and 120 s
            // show -- as well.
            updateTextViewWithValue(R.id.timer_seekbar_value, null, Math.abs(timeLeft%60), 0, null);

            // Difference to the reference time: reference 28 s shows 3 s at 25 s elapsed and +3 s
            // at 31 s, the plus sign marking overrun.
            float ts = mRefBrewTime-timeLeft;
            setTimerSeekBarTopRightText(String.format("%s%.0f s", (ts < 0) ? "+" : "", Math.abs(ts)), R.drawable.ic_timer_24dp);

            // Dial, beep, auto-stop and bloom work runs only while a brew is active; the re-post
            // at the end still happens either way.
            if (mSeekBarEnabled) {
                // Update the timer view value:
                if (mTimerHasTimeCap) {
                    mTimerSeekBar.setCurProcess((int)timeLeft);
                } else {
                    mTimerSeekBar.setCurProcess(mSeekBarValue);
                }

                // mShouldBeep beeps when the dial wraps to 0; with a custom interval the sync beep
                // comes one tick earlier, at value 1.
                if (mShouldBeep) {
                    if (mSeekBarValue == 0) { mSoundHelper.beepWithDuration(1500, 1000, 3); }
                } else if (mBeepInterval > 0) { // The timer runs with a custom tempo != 60 seconds
                    if (mSeekBarValue == 1) {
                        // Syncing alert (high-tone) beep:
                        mSoundHelper.beepWithDuration(1500, 1000, 3);
                    }
                }

                // Weight-based auto-stop applies only to brews that were not started by hand and
                // only while a scale is connected.
                if (mScaleDevice.isConnected() && !mTimerManualStart) {
                    float scaleWeight = mScaleDevice.getWeight(1);

                    // Any exact change in weight resets the idle counter before the drift test, so
                    // a small move inside the drift band still counts as steady but restarts the
                    // run at 1.
                    if (mLastScaleWeight != scaleWeight) { mScaleWeightEqualSec = 0; }

                    /*
                     * Check if the scale weight has stopped changing.
                     * If so, compare the current weight with the previous one to see if the shot is finished.
                     */
                    boolean stopped = ((scaleWeight < (mLastScaleWeight+mScaleDrift)) &&
                                       (scaleWeight > (mLastScaleWeight-mScaleDrift)));

                    // Shot done, check if timeout is triggered:
                    if (stopped) {

                        // The counter has to exceed mTimerStopDelay: with a delay of 3 the stop
                        // fires on the fifth steady tick in a row, the last four reading exactly
                        // the first one's weight, and only if the scale reports auto recording.
                        if ((mScaleWeightEqualSec > mTimerStopDelay) && mScaleDevice.getAutoRecording()) {

                            // The stop is posted to the UI thread and the tick returns without
                            // re-posting, so the loop ends here; stopTimer also removes any queued
                            // tick.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopTimer(false);
                                    updateFloatingButtonDrawable();
                                }
                            });
                            // Stop the handler:
                            return;
                        } else {

                            // Log this idle state event:
                            mExtractionNotes.append(String.format(" EVENT_TIMER /IDLE_TIMEOUT /T %d /W1 %.1f /W2 %.1f",
                            mScaleWeightEqualSec, scaleWeight, mLastScaleWeight), true);
                        }

                        // Increment the idle/equal weight counter (ss):
                        mScaleWeightEqualSec++;
                    }

                    // Zero and negative readings do not replace the stored weight, so the
                    // comparison base keeps the last positive reading.
                    if (scaleWeight > 0) {
                        mLastScaleWeight = scaleWeight;
                    }

                    Log.v(TAG, "Last weight: " + mLastScaleWeight + " = " + scaleWeight + " (" + mScaleWeightEqualSec + " ms)");
                }

                // Bloom time updates only while exactly one pour has started; after a second pour
                // starts the label keeps its last value.
                if (mBloomTimerStart > 0) {

                    if (mFlowStartCount == 1) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String bloomTime = StringHelper.secondsToShortTimeString((int)((now-mBloomTimerStart)/1000));
                                mTimerSeekBarTopLeftText.setText(bloomTime);
                            }
                        });
                    }
                }
            }
            // The next tick is scheduled 1000 ms from here; diff is recomputed from the wall clock
            // each time, so small scheduling delays don't accumulate in the shown time.
            mTimerUpdateHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Processes the auto tare delay timeout.
     */
    private Runnable mAutoTareTimeoutRunnable =  new Runnable() {
        @Override
        public void run() {

            // Skipped entirely without a scale connection; the running flag is still cleared at
            // the end so the next eligible sample can arm the delay again.
            if (mScaleDevice.isConnected()) {
                float weight = mScaleDevice.getWeight(1);
                float weightChange = (weight - mLastStableWeight);
                // Eligibility is checked again at fire time, so a weight that fell back under the
                // threshold during the delay does not tare.
                boolean isEligible = getTareActionForWeight(weight);

                if (isEligible) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mScaleDevice.tare(true); // Trigger auto tare action
                        }
                    });
                }

                // The weight change is logged for diagnosis only; it does not take part in the
                // tare decision.
                Log.w(TAG, "tareTimeoutRunnable() - weight=" + weight + " change=" + weightChange + " tare=" + ((isEligible) ? "yes" : "no"));

                // Log this tare action:
                mExtractionNotes.append(String.format(" EVENT_AUTO_TARE /WEIGHT %.1f /CHANGE %.1f", weight, weightChange), true);
            }

            // Reset the runnable state variable:
            mAutoTareTimeoutRunnableIsRunning = false;
        }
    };

    /**
     * Processes the start timer delay timeout.
     */
    private Runnable mTimerStartTimeoutRunnable =  new Runnable() {
        @Override
        public void run() {

            // Runs mTimerStartDelay ms after the flow first entered the start window; the average
            // flow must still lie strictly between mFlowMin and mFlowLimit, 0.1 and 3 mL/s with
            // default preferences.
            float flowValue = mScaleDevice.getAvgFlow(1);

            if (flowValue > mFlowMin && flowValue < mFlowLimit){

                // Remove the Auto Tare runnable (if running):
                mTareDelayHandler.removeCallbacks(mAutoTareTimeoutRunnable);

                // The scale timer reading stored when the delay was armed is passed as a
                // back-dating correction; startTimer discards values above 5.
                mExtractionNotes.append(String.format(" EVENT_TIMER /START /T_CORR %d /F_AVG %.1f", mTimerToScaleTimerCorrection, flowValue), true);
                // On this path the running flag and correction are cleared by startTimer's call to
                // resetAllValues.
                startTimer(false, mTimerToScaleTimerCorrection);

                updateFloatingButtonDrawable();

            } else {
                // Declare the runnable as inactive after it stopped running:
                mTimeoutHandler.removeCallbacks(mTimerStartTimeoutRunnable);
                // When the flow has left the window the attempt is dropped: clearing the flag lets
                // the next sample inside the window re-arm a full delay, and the stored correction
                // is discarded.
                mTimerStartTimeoutRunnableIsRunning = false;
                mTimerToScaleTimerCorrection = 0;
            }
        }
    };

    /**
     * Processes the stop timer delay timeout.
     */
    private Runnable mTimerStopTimeoutRunnable =  new Runnable() {
        @Override
        public void run() {
            float flowValue = mScaleDevice.getAvgFlow(1);

            // Stops only on an average flow of exactly 0.
            if (flowValue == 0) {

                long diff = (System.currentTimeMillis() - mTimerStartTimestamp)/1000;

                // Brews shorter than 10 s are not stopped here; a zero flow that early is logged
                // as INVALID_STOP.
                if (diff > 10) {
                        stopTimer(false);
                        updateFloatingButtonDrawable();
                } else {
                    mExtractionNotes.append(String.format(" EVENT_TIMER /INVALID_STOP /D %d", diff), true);
                }
            }

            mTimerStopTimeoutRunnableIsRunning = false;
        }
    };

    /**
     * Runs when the log screen opened by a manual stop returns, whatever its result; it performs
     * the same sequence as resetAll, ending the tick loop and restoring the idle dials and labels.
     */
    private ActivityResultLauncher<Intent> mLogActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Log.v(TAG, "REQUEST_LOG_CREATE");

                    mTimerUpdateHandler.removeCallbacks(mTimerUpdateRunnable);
                    mSeekBarEnabled = false;
                    mRootView.findViewById(R.id.chart_background).setVisibility(View.INVISIBLE);
                    mRootView.findViewById(R.id.seekbar_value_left_indicator).setVisibility(View.INVISIBLE);
                    resetAllValues(true);
                    resetTextViews();

                    // Shop mode keeps the reference dose as the starting dose for the next brew;
                    // otherwise the dose is 0 until set again.
                    mBrewDose = (mShopMode) ? mRefBrewDose : 0;
                    mBrewYield = 0;
                }
            });

    /**
     * Runnable for the timeout of a changed brew dose (coffee weight).
     */
    private Runnable mBrewDoseTimeoutRunnable =  new Runnable() {
        @Override
        public void run() {

            // Evaluated mDoseSetDelay ms after the average weight entered the dose window; the
            // window is open at both ends, so reference 18 g with deviation 0.3 g accepts 17.7 < w
            // < 18.3.
            float weight = mScaleDevice.getAvgWeight(1);
            boolean isWithinRange = (weight > mRefBrewDose - mDoseSetDeviation &&
                                     weight < mRefBrewDose + mDoseSetDeviation);

            if (isWithinRange){

                // Remove the Auto Tare runnable (if running):
                mTareDelayHandler.removeCallbacks(mAutoTareTimeoutRunnable);

                // Reference dose to current dose deviation (absolute value):
                float wasCloser = roundToDecimals(1, Math.abs(mBrewDose - mRefBrewDose));
                // Both deviations are rounded to 0.1 g half-even before comparing, so float noise
                // below that precision cannot count as a closer reading.
                float isCloser = roundToDecimals(1, Math.abs(mRefBrewDose - weight));

                /*
                 * Only accept this measurement if it is closer to the
                 * reference dose and the current (accepted)
                 * brew dose value differs from the new measurement
                 */
                boolean showMessage = ((isCloser < wasCloser) && (mBrewDose != weight));

                // The comparison is logged whether or not the reading is taken.
                mExtractionNotes.append(String.format(" DOSE /R_DIFF %.1f /W_DIFF %.1f /CLOSER %s",
                isCloser, wasCloser,
                (showMessage ? "YES" : "NO")), true);

                /*
                 * If <code>mBrewDose<code> equals 0
                 * (happens if no previous values are available)
                 */
                if (mBrewDose == 0 || showMessage){

                    // A first reading (dose 0) is taken as is; later ones only when closer, e.g.
                    // reference 18.0 and current 18.3 give wasCloser 0.3, and a new 18.1 gives
                    // isCloser 0.1 and replaces it.
                    mBrewDose = weight;
                    updateTextViewWithValue(R.id.seekbar_value_left, "%.0f", weight, mRefBrewDose, "Coffee Dose");

                    // Two beeps confirm the captured dose, where the brew-finished and sync
                    // signals use three.
                    mSoundHelper.beepWithDuration(1500, 1000, 2);

                    // Process the event:
                    mExtractionNotes.append(String.format(" EVENT_DOSE /AUTO %.1f", weight), true);

                    // Adds a comma-separated row of reference dose, measured dose and difference,
                    // formatted with Locale.US so the decimal separator is a point in every
                    // locale.
                    mDoseNotes = new TextFileWriter(getContext(), "dose_notes.txt", null, true);
                    mDoseNotes.append(String.format(Locale.US, ",%.1f,%.1f,%.1f", mRefBrewDose, weight, (weight)-mRefBrewDose), true);
                    mDoseNotes.close();

                    mRootView.findViewById(R.id.seekbar_value_left_indicator).setVisibility(View.VISIBLE);

                    // The scale object receives the dose as well, and the Timebox shows it when
                    // connected.
                    mScaleDevice.setBrewDose(weight);

                    if (mTimeboxDevice.isConnected()) {
                        mTimeboxDevice.setDigits(0, mBrewDose);
                    }

                    // Broadcasts sensor action 14 with info {weight, false}; this fragment's own
                    // action-14 handler then tares the scale and refreshes the dose label unless a
                    // brew is running.
                    ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(1, 14);
                    event.setInfo(new Object[]{weight, false});
                    EventBus.getDefault().post(event);
                }
            }
            // Cleared on every outcome so the next in-range sample can arm a new check.
            mBrewDoseTimeoutRunnableIsRunning = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Everything below depends on mRootView, which the event handlers and helper methods read;
        // it is set before any listener is created.
        View view = inflater.inflate(R.layout.fragment_timer, container, false);
        mRootView = view;

        // The provider only keeps the toolbar menu reference and consumes no menu items; it is
        // tied to the view lifecycle and active from RESUMED.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                mToolbarMenu = menu;
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        mLogsDatabase = new LogsDatabase(getContext());
        mCoffeeDatabase = new CoffeeDatabase(getContext());
        mGrindersDatabase = new GrindersDatabase(getContext());
        mWebService = new WebService(getActivity());
        mNotificationHelper = new NotificationHelper(getContext());
        mPreferenceHelper = new PreferenceHelper(getContext());

        mSoundHelper = new SoundHelper(getContext());

        // Registered here and unregistered in onDestroyView; the @Subscribe handlers below read
        // views through mRootView, which is already set at this point.
        EventBus.getDefault().register(this);

        // Shot recorder settings:
        mShotNotification = mPreferenceHelper.getBoolean("pref_shot_notification", false);

        // Get the currently selected coffee:
        mCoffeeId = mPreferenceHelper.getInt("pref_selected_coffee_id", 1);
        // Coffee row for the id stored in preferences, with 1 as the default id.
        mCoffee = mCoffeeDatabase.getCoffee(mCoffeeId);

        mPourOverModeEnabled = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);
        // Display format 1 for pour-over and 0 for espresso; it selects the unit label in
        // LogTypes.DISPLAY_FORMAT_UNITS and the recipe form passed to BaristaHelper.
        mDisplayFormat = (mPourOverModeEnabled) ? 1 : 0;
        mShopMode = mPreferenceHelper.getBoolean("pref_shop_mode", true);

        // Save the current (reference) brew parameters:
        float coffeeDose = Float.parseFloat(mCoffee[13].toString());
        float coffeeYield = Float.parseFloat(mCoffee[15].toString());

        float brewTime = Float.parseFloat(mCoffee[18].toString()); // Reference brew time
        // The recipe is derived from the reference dose and yield as a string and converted back
        // to a float, with 0.0f passed as the default to StringHelper.getNumericFloatValue.
        float brewRecipe = StringHelper.getNumericFloatValue(BaristaHelper.getBrewRecipe(coffeeDose, coffeeYield, null, mDisplayFormat, false), 0.0f); // Brew recipe (position depending on brew method)

        // mRefBrewRecipe works as a percentage in espresso mode, where yield = dose / (recipe /
        // 100), so 18 g at 50 gives 36 g, and as a multiplier in pour-over mode, where yield =
        // dose * recipe, so 15 g at 16 gives 240 g.
        mRefBrewDose = coffeeDose;
        mRefBrewYield = coffeeYield;
        mRefBrewTime = brewTime;
        mRefBrewRecipe = brewRecipe;

        // Get the currently selected grinder:
        mGrinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);
        // Grinder row for the id stored in preferences; getLastGrinderSetting reloads it when the
        // card is refreshed.
        mGrinder = mGrindersDatabase.getGrinder(mGrinderId);

        mTimerSeekBar = view.findViewById(R.id.timerSeekbar);
        // Both dials are driven from code; their change listeners do nothing.
        mTimerSeekBar.setOnSeekBarChangeListener(new CircleSeekBar.OnSeekBarChangeListener() {

            public void onChanged(CircleSeekBar seekbar, int curValue) { }

        });

        mScaleSeekBar = view.findViewById(R.id.scaleSeekbar);
        mScaleSeekBar.setOnSeekBarChangeListener(new CircleSeekBar.OnSeekBarChangeListener() {

            public void onChanged(CircleSeekBar seekbar, int curValue) { }

        });

        // Tapping the weight label offers a tare button when the scale is connected and a
        // connection hint otherwise.
        TextView bottomLeftText = view.findViewById(R.id.timer_seekbar_value_bottom_left);
        bottomLeftText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                    	if (mScaleDevice.isConnected()) {
                        	showDeviceTarePopup();
                        } else {
                        	showDeviceErrorPopup();
                        }
                    }
                });
            }
        });
        mTimerSeekBarBottomLeftText = bottomLeftText;

        // Tapping the top-left label switches between pressure and temperature from the pressure
        // device, but only when no separate thermometer model is selected (model 0).
        TextView topLeftText = view.findViewById(R.id.timer_seekbar_value_top_left);
        topLeftText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        // Abort if a thermometer module is selected:
                        if (mTempDevice.getModel() != 0) {
                            // With a thermometer model selected the label stays on the thermometer
                            // reading set by the temperature samples.
                            return;
                        }
                        final float pressure, temp;

                        pressure = mSenstatDevice.getPressure();
                        temp = mSenstatDevice.getTemperature();
                        final String unit = mSenstatDevice.getUnit();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each tap shows the other reading and stores the new type: type 0
                                // shows pressure and becomes 1, type 1 shows temperature and
                                // becomes 0, and later pressure samples keep the label on that
                                // type.
                                switch (mTimerSeekBarTopTextValueType) {
                                case 0:
                                	setTimerSeekBarTopLeftText(mTimerSeekBarTopLeftText, String.format("%.1f %s", pressure, unit), R.color.textColorPrimary, View.VISIBLE);
                                	mTimerSeekBarTopTextValueType = 1;
                                	break;

                                case 1:
                                	setTimerSeekBarTopLeftText(mTimerSeekBarTopLeftText, String.format("%.1f \u00B0C", temp), R.color.textColorPrimary, View.VISIBLE);

                                	mTimerSeekBarTopTextValueType = 0;
                                    break;
                                }
                            }
                        });
                    }
                });
            }
        });
        mTimerSeekBarTopLeftText = topLeftText;

        // Tapping the top-right label opens the reset popup.
        TextView topRightText = mRootView.findViewById(R.id.timer_seekbar_value_top_right);
        topRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionsPopup();
            }
        });
        mTimerSeekBarTopRightText = topRightText;

        // Tapping the coffee image opens the camera screen for the current coffee id.
        ImageView coffeeImage = view.findViewById(R.id.card_image);
        coffeeImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getContext(), CameraActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("EXTRA_COFFEE_ID", mCoffeeId);
                        startActivity(intent);
                    }
                });
            }
        });

        // Both the coffee name and the producer label open the extraction list for this coffee,
        // passing the roast date from row index 10.
        TextView cardTextValue1 = view.findViewById(R.id.card_value_1);
        cardTextValue1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String roastDate = mCoffee[10].toString();

                        Intent intent = new Intent(getContext(), ExtractionsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("EXTRA_COFFEE_ID", mCoffeeId);
                        intent.putExtra("EXTRA_COFFEE_ROAST_DATE", roastDate);

                        startActivity(intent);
                    }
                });
            }
        });
        mChartValue1Text = cardTextValue1;

        TextView cardTextValue2 = view.findViewById(R.id.card_value_2);
        cardTextValue2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String roastDate = mCoffee[10].toString();

                Intent intent = new Intent(getContext(), ExtractionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("EXTRA_COFFEE_ID", mCoffeeId);
                intent.putExtra("EXTRA_COFFEE_ROAST_DATE", roastDate);

                startActivity(intent);
            }
        });
        mChartValue2Text = cardTextValue2;

        TextView cardTextValue3 = view.findViewById(R.id.card_value_3);
        cardTextValue3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
        mChartValue3Text = cardTextValue3;

        TextView cardTextValue4 = view.findViewById(R.id.card_value_4);
        cardTextValue4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
        mChartValue4Text = cardTextValue4;

        // The timer dial spans 60 steps, one per second of a minute.
        mTimerSeekBar.setValueType(1);
        mTimerSeekBar.setRequestCode(0);
        mTimerSeekBar.setMaxProcess(60);
        mTimerSeekBar.setCurProcess(0);
        mTimerSeekBar.setUnreachedColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));

        mScaleSeekBar.setValueType(1);
        mScaleSeekBar.setRequestCode(1);
        // The scale dial maximum is the reference dose truncated to whole grams, e.g. 18.5 g gives
        // 18.
        mScaleSeekBar.setMaxProcess((int)coffeeDose);
        mScaleSeekBar.setCurProcess(0);
        mScaleSeekBar.setUnreachedColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));

        // Labels are filled from the reference values loaded above, so this has to follow their
        // assignment.
        resetTextViews();

        // The button toggles on mTimerStartTimestamp: 0 starts a manual brew, any other value
        // stops it and opens the log screen.
        final FloatingActionButton fab = view.findViewById(R.id.timer_seekbar_value_bottom_right);
        if (fab != null) {
            mFloatingButton = fab;
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (mTimerStartTimestamp == 0) {
                                startTimer(true, 0);
                            } else {
                                stopTimer(true);
                            }
                            updateFloatingButtonDrawable();
                        }
                    });
                }
            });
        }

        // Relocate the views on screen:
        updateLayoutForScreen();

        // A fresh notes writer for the extraction trail; stopTimer closes it.
        mExtractionNotes = new TextFileWriter(getContext(), null, null, false);

        mScaleDevice = Scale.getInstance();

        // Scale model 13 is the default when no preference is stored; the same index selects the
        // SensorData source for the weight and flow series below.
        int selectedScaleModel = mPreferenceHelper.getInt("pref_scale_model", 13);
        mScaleDevice.setModel(selectedScaleModel);
        mScaleModel = selectedScaleModel;

        mSenstatDevice = Senstat.getInstance();
        int selectedTransducerModel = mPreferenceHelper.getInt("pref_transducer_model", 0);
        mSenstatDevice.setModel(selectedTransducerModel);
        mTransducerModel = selectedTransducerModel;

        mTempDevice = Thermometer.getInstance();
        int selectedThermometerModel = mPreferenceHelper.getInt("pref_thermometer_model", 0);
        mTempDevice.setModel(selectedThermometerModel);
        mThermometerModel = selectedThermometerModel;

        mTimeboxDevice = Timebox.getInstance();

        // Passed to SensorData.windowReady before each live chart value is added.
        mWindowSize = 3;

        mScaleChart = new LiveLineChart(getActivity(), view, R.id.scale_chart);
        // 30 000 ms visible window for espresso; startTimer switches to 90 000 ms in pour-over
        // mode.
        mScaleChart.setVisibleXRange(30000);
        mScaleChart.setScaleable(false);
        mScaleChart.setConfiguration(0);
        mScaleChart.setViewMode(3);
        mScaleChart.setShowHighlightPoint(true);
        mScaleChart.setValueType(1);
        mScaleChart.setColorSet(0);

        mSensorData = SensorData.getInstance();
        // Set the default data source modes (raw data):
        mSensorData.setSource(0, selectedScaleModel);
        // Series 0 and 1 (weight and flow, as added by the scale sample handler) take the scale
        // model as source, series 3 (pressure) the transducer model.
        mSensorData.setSource(1, selectedScaleModel);
        mSensorData.setSource(3, selectedTransducerModel);

        setScaleSeekbarText("0.0 g", 0);

        // Pour-over mode starts the top-left label as a 00:00 bloom timer instead of a sensor
        // reading.
        if (!mPourOverModeEnabled) {
            setTimerSeekBarTopLeftText(topLeftText, null, R.color.textColorPrimary, View.VISIBLE);
        } else {
            // Reset the timer label to report bloom time:
            initTimerSeekBarCornerText(topLeftText, R.drawable.ic_timer_bloom_24dp, 3, "00:00", R.color.textColorPrimary, View.VISIBLE);
        }
        // Must run after the scale object is fetched, because shop mode pushes the reference dose
        // to it.
        getShotRecorderSettings();

        // Fills the card from mCoffee, so it follows the coffee row being loaded.
        updateCoffeeCard();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Checks if auto tare is eligible for the specified weight.
     *
     * @param weight The current scale weight (used to calculate tare threshold).
     * @return <code>true</code> if tare is allowed,
     * <code>false</code> otherwise.
     */
    private boolean getTareActionForWeight(float weight) {
        // Eligible when the weight exceeds the threshold (150 g by default) or, once a dose is
        // set, when its magnitude does: threshold 150, dose 18 and weight -160 give true, while
        // without a dose -160 gives false.
        return (weight > mScaleTareThreshold ||
                (mBrewDose > 0 && Math.abs(weight) > mScaleTareThreshold));
    }

    /**
     * Starts the timer.
     * @param isManual <code>true</code> if the timer was started manually,
     * <code>false</code> otherwise.
     * @param scaleTimerToSystemCorrection Correction between the timer value received
     *                                     from the scale and system time (<code>System.currentTimeMillis()</code>).
     */
    public void startTimer(boolean isManual, long scaleTimerToSystemCorrection) {

        // Logged at warning level so starts and their corrections can be followed in logcat.
        Log.w(TAG, "startTimer() - manual=" + ((isManual) ? "true" : "false") + " correction=" + scaleTimerToSystemCorrection);

        // Stop the timeout runnable in case manual start was triggered:
        if (mSeekBarEnabled) {
            // A start during a running brew only cancels a pending auto-start and keeps the
            // existing start timestamp.
            mTimeoutHandler.removeCallbacks(mTimerStartTimeoutRunnable);
            mTimerStartTimeoutRunnableIsRunning = false;
            mTimerToScaleTimerCorrection = 0;
            return;
        }

        // Re-read on each start, so a mode change in the settings applies from the next brew.
        mPourOverModeEnabled = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);

        if (mPourOverModeEnabled) {
            // Pour-over uses a 90 s chart window and brew method 9, espresso 30 s and method 3;
            // saveLog writes the same 9 and 3 codes to the log.
            mScaleChart.setVisibleXRange(90000);
            mScaleChart.setBrewMethod(9);
            mDisplayFormat = 1;
        } else {
            mScaleChart.setVisibleXRange(30000);
            mScaleChart.setBrewMethod(3);
            mDisplayFormat = 0;
        }

        // resetAllValues(false) clears the timeouts and sensor data but may reload the previous
        // data tail into the chart; it also sets mTimerStartTimestamp to 0, so the new timestamp
        // has to be written after it.
        resetAllValues(false);
        // Set after the reset so the first tick already runs the brew work.
        mSeekBarEnabled = true;

        mTimerManualStart = isManual;

        // Back-dating is accepted up to a value of 5; larger corrections fall back to 0.
        if (scaleTimerToSystemCorrection > 5) {
            // Ignore the correction in case the value is unexpected:
            scaleTimerToSystemCorrection = 0;
        }

        // The correction is subtracted from the current time in ms, e.g. 3 moves the start 3 ms
        // back.
        long startTimestamp = System.currentTimeMillis()-scaleTimerToSystemCorrection;
        mTimerStartTimestamp = startTimestamp;

        // The scale and the transducer both get the same start stamp, so their samples share one
        // time base.
        mScaleDevice.setBrewStart(startTimestamp);

        // Posted without delay, so the first tick runs right after this start.
        mTimerUpdateHandler.post(mTimerUpdateRunnable);

        // Enable chart display:
        mScaleDevice.setSamplingStart(startTimestamp);
        // The chart background appears only when a scale is connected.
        if (mScaleDevice.isConnected()) {
            mRootView.findViewById(R.id.chart_background).setVisibility(View.VISIBLE);
        }
        // (Re-)enable the transducer data chart:
        mSenstatDevice.setSamplingStart(startTimestamp);
        if (mSenstatDevice.isConnected()) {
            mSenstatDevice.getModel();
        }

        // Notify listeners:
        EventBus.getDefault().post(new ApplicationEvent.OnTimerEvent(3));
    }

    /**
     * Stops the current brew timer. A manual stop opens the log activity,
     * otherwise the log is saved directly.
     */
    public void stopTimer(boolean isManual) {

        // Clearing the flag before removing the tick leaves no path in which the tick loop
        // continues brew work after a stop.
        mSeekBarEnabled = false;
        mTimerUpdateHandler.removeCallbacks(mTimerUpdateRunnable);

        // Duration is taken before the log or saving work, from the same start timestamp sent to
        // the log screen.
        long logDuration = System.currentTimeMillis() - mTimerStartTimestamp;
        // Final yield is the last weight stored by the sample handler.
        mExtractionNotes.append(String.format(" EVENT_TIMER /STOP /Y %.1f", mBrewYield), true);
        mExtractionNotes.close();

        // Extras carry the start timestamp, duration, dose and yield so the log screen can create
        // the entry.
        Intent intent = new Intent (getActivity(), LogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("EXTRA_LOG_REQUEST_INSERT", true);
        intent.putExtra("EXTRA_LOG_TIMESTAMP", mTimerStartTimestamp);
        intent.putExtra("EXTRA_LOG_DURATION", logDuration);
        intent.putExtra("EXTRA_LOG_BREW_DOSE", mBrewDose);
        intent.putExtra("EXTRA_LOG_BREW_YIELD", mBrewYield);

        mScaleDevice.setSamplingStart(-1);

        mScaleDevice.isConnected();
        // Shop mode hands the reference dose back to the scale for the next brew; otherwise -1 is
        // passed.
        mScaleDevice.setBrewDose((mShopMode) ? mRefBrewDose : -1);

        mRootView.findViewById(R.id.seekbar_value_left_indicator).setVisibility(View.INVISIBLE);

        mSenstatDevice.setSamplingStart(-1);
        // The scale dial returns to its idle maximum, the reference dose in whole grams.
        mScaleSeekBar.setMaxProcess((int)mRefBrewDose);

        // Notify listeners:
        EventBus.getDefault().post(new ApplicationEvent.OnTimerEvent(1));

        // Update the Timebox display:
        if (mTimeboxDevice.isConnected()) {
            // Timebox shows a plain cup image after each stop.
            mTimeboxDevice.setImage(R.drawable.timebox_pixelart_cup_plain);
        }

        // A manual stop lets the user edit the entry on the log screen, whose result callback
        // resets the screen; an automatic stop saves the log directly.
        if (isManual) {
            mLogActivityResultLauncher.launch(intent);
        } else {
            saveLog();
        }
    }

    /**
     * Saves a new log using data from
     * the current brew session.
     */
    private void saveLog() {

        // Duration here is recomputed from the start timestamp, so it is slightly later than the
        // value stopTimer measured.
        long duration = System.currentTimeMillis()-mTimerStartTimestamp;

        /*
         * Abort the log saving if the brew extraction duration
         * is less than 10 seconds
         */
        if (duration < 10000) {
            // Brews shorter than 10 s are discarded and the screen reset, with no log row written.
            resetAll();
            return;
        }

        // Formats the start time with the default locale's digits, e.g. 2000-01-01 07:30:05 style.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(CalendarHelper.dateFromJavaTimestamp(mTimerStartTimestamp));

        // Falls back to the coffee's reference dose and yield when no live value was captured.
        float defaultBrewDose = Float.parseFloat(mCoffee[13].toString()),
              defaultBrewYield = Float.parseFloat(mCoffee[15].toString());

        // Get pour over brew method state:
        boolean isPourOver = (defaultBrewYield > 150);
        // A reference yield above 150 g marks the brew as pour-over for the log and the analysis,
        // independent of the mode preference.
        float brewDose = (mBrewDose > 0) ? mBrewDose : defaultBrewDose,
              brewYield = (mBrewYield > 0) ? mBrewYield : defaultBrewYield;
        double brewTemperature = 93.0; // Default brew temperature

        // Ids are read from preferences again rather than from mCoffeeId and mGrinderId.
        int coffeeId = mPreferenceHelper.getInt("pref_selected_coffee_id", 1);
        int grinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);

        Object[] coffee = mCoffeeDatabase.getCoffee(coffeeId);

        // Only logged; the log row uses the start timestamp, not this id.
        Long nextId = mLogsDatabase.lastInsertedValueFromColumnInTable("log_id", "logs");

        Log.v(TAG, "Last inserted Id = " + nextId);

        // Get last grinder setting for the current coffee:
        Object[] lastGrinderSetting = mLogsDatabase.getLastGrinderSettingForCoffee(grinderId, coffeeId);

        Log.v(TAG, "Last grinder setting = " + Arrays.toString(lastGrinderSetting));

        // The last setting row for this grinder and coffee supplies the whole step, the fraction
        // and the grind time in s.
        int grinderSetting = Integer.parseInt(lastGrinderSetting[0].toString()),
            grinderFractionSetting = Integer.parseInt(lastGrinderSetting[1].toString());
        float grinderTimeSetting = Float.parseFloat(lastGrinderSetting[2].toString());

        // Seven scores default to 3; a comma-separated list at coffee index 8 overrides them, and
        // that list needs at least seven entries.
        int[] selectedScores = new int[]{3,3,3,3,3,3,3}; // Default score at 3 stars
        String coffeeScores = coffee[8].toString();

        if (coffeeScores.contains(",")) {
            String[] cScores = coffeeScores.split(",");
            for (int i = 0; i < 7; i++) {
                selectedScores[i] = Integer.parseInt(cScores[i]);
            }
        }

        String coffeeRoastDate = coffee[10].toString();

        // Each series is read from SensorData; a null result marks that series as missing.
        String[] weightValues = mSensorData.getValues(0, true);
        String[] flowValues = mSensorData.getValues(1, true);
        String[] tempValues = mSensorData.getValues(2, true);
        String[] transducerValues = mSensorData.getValues(3, true);

        // Four series joined by | in the order weight, flow, temperature, pressure, with - for a
        // missing one, e.g. only weight and flow give "w|f|-|-".
        String senstat_data_formatted = ((weightValues != null) ? ArrayHelper.stringArrayToString(weightValues) : "-") +
                                        "|" +
                                        ((flowValues != null) ? ArrayHelper.stringArrayToString(flowValues) : "-") +
                                        "|" +
                                        ((tempValues != null) ? ArrayHelper.stringArrayToString(tempValues) : "-") +
                                        "|" +
                                        ((transducerValues != null) ? ArrayHelper.stringArrayToString(transducerValues) : "-");

        Log.v(TAG, "sensor_data=" + senstat_data_formatted);

        // Pour-over brews use the pour-over analysis, espresso the brew analysis; either may
        // return null.
        Object[] analysis = (isPourOver) ? BaristaHelper.getPourOverAnalysis(getContext(), senstat_data_formatted, true) :
                                            BaristaHelper.getBrewAnalysis(getContext(), senstat_data_formatted, false, false);
        String metaData = null;

        if (analysis != null) {

            Log.v(TAG, "Analysis");
            Log.v(TAG, String.format("%.1f s pre-infusion", analysis[6]));
            Log.v(TAG, String.format("%.1f s flow", analysis[7]));
            Log.v(TAG, String.format("%.1f s extraction", analysis[9]));
            Log.v(TAG, String.format("%d spikes", analysis[10]));

            // analysis[7], logged as flow seconds, must be positive; the log duration then becomes
            // that flow time in ms, e.g. 24.5 gives 24 500.
            if ((Float.parseFloat(analysis[7].toString()) * 1000) > 0) {
                metaData = "";
                duration = (long)(Float.parseFloat(analysis[7].toString()) * 1000);
                // Copies analysis entries 6 to 12, seven values with - for null, and appends two -
                // placeholders, giving nine comma-separated fields.
                for (int i = 6; i < 13; i++) {
                    if (analysis[i] == null) {
                        metaData += "-,";
                    } else {
                        metaData += analysis[i].toString() + ",";
                    }
                }

                metaData += "-,";
                metaData += "-";
            }
        }

        // Without usable analysis data a placeholder string of dashes is stored instead.
        if (metaData == null) { metaData = "-,-,-,-,-,-,-,-,-,-"; } // Log doesn't contain any extraction analysis data

        // The values are positional, so inserting or moving one shifts every later column of the
        // saved row; fixed entries such as "2,2,2,2,2" are constant defaults.
        Object[] logValues = new Object[]{
        	mTimerStartTimestamp,
            timestamp,                          // The timestamp for this log entry
            0,
            isPourOver ? 9 : 3,                 // Brew method
            brewDose,                           // The dose weight in grams
            0,
            brewYield,                          // The brew yield weight in grams
            brewTemperature,                    // The brew temperature
            0,
            duration,                           // The brew duration in ms
            "-",
            coffeeId,                           // The coffee bean id
            coffeeRoastDate,                    // The roast date for this bean
            isPourOver ? 9 : 1,
            grinderId,                          // The grinder id
            grinderSetting,                     // The grind setting
            grinderFractionSetting,             // The grind fraction
            grinderTimeSetting,                 // The grind time in s
            selectedScores[0],
            selectedScores[1],
            selectedScores[2],
            selectedScores[3],
            selectedScores[4],
            selectedScores[5],
            selectedScores[6],
            "2,2,2,2,2",
            "2,2,2,2,2",
            "2,2,2,2,2",
            "0,0,0,0,0",
            "-",               // No notes available
            "-",
            metaData,
            senstat_data_formatted,             // Sample data
            "-"
        };


        // The start timestamp serves as notification id (truncated to int) and as its payload.
        long id = mTimerStartTimestamp;
        ApplicationEvent.OnTimerEvent event = new ApplicationEvent.OnTimerEvent(6);

        String contentTitle = null;
        String contentText = null;

        // Title and text are only built with analysis data; otherwise the notification gets null
        // title and text and the event no info.
        if (analysis != null) {

            String brewName = coffee[1].toString();

            contentTitle = (brewName.equals("-")) ? "Unknown beans" : brewName;
            contentText = BaristaHelper.getBrewRecipe(brewDose, brewYield, null, 0, true) + "  \u2022  ";
            // Shows analysis values 6 and 9 joined by an arrow, then value 7 in seconds.
            contentText += String.format("%.0f \u279E %.0f  |  %.0f s", analysis[6], analysis[9], analysis[7]);

            event.setInfo(metaData.split(","));
        }

        // Save log to the database:
        mLogsDatabase.saveLog(logValues);

        // Upload log to the WebService:
        mWebService.upload(0, logValues);

        // Create a notification (shot notification option is enabled in the settings)
        if (mShotNotification) {
            // Posted only when the shot notification preference is on.
            mNotificationHelper.postNotification((int) id, null, null, contentTitle, contentText, 1, id);
        }
        // Timer action 6 is posted after the row is saved and uploaded.
        EventBus.getDefault().post(event);
    }

    /**
     * Resets all values and reference variables to
     * enable default brew controls.
     */
    private void resetAll() {
		
		// Same steps as the log-screen result callback: end the tick loop and clear the brew flag
		// before the values and labels are reset.
		mTimerUpdateHandler.removeCallbacks(mTimerUpdateRunnable);
    	mSeekBarEnabled = false;

        mRootView.findViewById(R.id.chart_background).setVisibility(View.INVISIBLE);
        mRootView.findViewById(R.id.seekbar_value_left_indicator).setVisibility(View.INVISIBLE);
        resetAllValues(true);
        resetTextViews();

        // Shop mode restores the reference dose as the starting dose; otherwise it is 0.
        mBrewDose = (mShopMode) ? mRefBrewDose : 0;
        mBrewYield = 0;		
    }

    /** 
     * Returns the rounded version of the specified value to the specified number of places after the decimal point.
     * @param precision Number of decimals
     * @param value Value to round
     * @return rounded value
     */
    private float roundToDecimals(int precision, float value) {
        // new BigDecimal(float) keeps the float's exact binary value, so 0.25f rounds half-even to
        // 0.2 and 0.35f, stored slightly below 0.35, also gives 0.3.
        BigDecimal bigD;
        bigD = new BigDecimal(value);
        bigD = bigD.setScale(precision, RoundingMode.HALF_EVEN);

        return bigD.floatValue();
    }

    /**
     * Resets all current values and labels.
     * This method does not modify the reference dose/yield/time of the current coffee.
     *
     * @param initChart <code>true</code> if the sensor data should be cleared
     *                  without loading the previous tail data into the chart.
     */
    private void resetAllValues(boolean initChart) {

        // Pending auto-start and auto-stop timeouts are cancelled along with their flags and the
        // stored correction.
        mTimeoutHandler.removeCallbacks(mTimerStartTimeoutRunnable);
        mTimerStartTimeoutRunnableIsRunning = false;
        mTimerStartTimeoutRunnableStart = 0;
        mTimerToScaleTimerCorrection = 0;

        mTimeoutHandler.removeCallbacks(mTimerStopTimeoutRunnable);
        mTimerStopTimeoutRunnableIsRunning = false;

        // The scale's own timer is set to zero as part of every reset.
        mScaleDevice.setTimer(0, 0, 0);

        mScaleChart.reset();

        // initChart true clears all sensor data (0); false passes mTimerStartDelay to
        // SensorData.clear instead.
        mSensorData.clear(initChart ? 0 : mTimerStartDelay);

        // The previous data tail is reloaded only for a start in espresso mode with a scale
        // connected.
        if (mScaleDevice.isConnected() && !initChart && !mPourOverModeEnabled) {
            // Previous brew data should not be displayed if the application is in Pour Over mode:

            boolean status = loadSensorTailData(1);
            Log.e(TAG, "loadSensorTailData() - load=" + ((status) ? "success" : "failed"));
        }

        // The auto-stop comparison starts over, -1 marking that no weight has been seen yet.
        mLastScaleWeight = -1;
        mScaleWeightEqualSec = 0;

        mTimerStartTimestamp = 0;
        mTimerManualStart = false;

        // Hands the scale the cleared start timestamp (0).
        mScaleDevice.setBrewStart(mTimerStartTimestamp);

        mTimerSeekBar.setCurProcess(0);
        mSeekBarValue = 0;

        mScaleSeekBar.setCurProcess(0);
        // The scale dial returns to the reference dose as its maximum.
        mScaleSeekBar.setMaxProcess((int)mRefBrewDose);

        if (mPourOverModeEnabled) {
            setTimerSeekBarTopLeftText(mTimerSeekBarTopLeftText, null, R.color.textColorPrimary, View.VISIBLE);
        }

        // Reset flow state counters:
        mFlowStartCount = 0;
        mFlowStopCount = 0;

        mFlowStarted = false;
        mBloomTimerStart = 0;

        // The button shows the record icon again because the timestamp is now 0.
        updateFloatingButtonDrawable();
    }

    private void resetTextViews() {

        // Reference yield is rederived from dose and recipe here: espresso 18 g at recipe 50 gives
        // 18 / 0.5 = 36 g, pour-over 15 g at 16 gives 240 g.
        updateTextViewWithValue(R.id.timer_seekbar_value, null, 0, 0, null);

        // Reset text views:
        mRefBrewYield = (mPourOverModeEnabled) ? (mRefBrewDose*mRefBrewRecipe) : (mRefBrewDose/(mRefBrewRecipe/100));
        // Shop mode shows the reference dose as the current value; otherwise 0 with the reference
        // after the slash.
        updateTextViewWithValue(R.id.seekbar_value_left, "%.0f", (mShopMode) ? mRefBrewDose : 0, mRefBrewDose, "Dose");
        updateTextViewWithValue(R.id.seekbar_value_center, "%.0f", 0, mRefBrewRecipe, LogTypes.DISPLAY_FORMAT_UNITS[mDisplayFormat]);
        updateTextViewWithValue(R.id.seekbar_value_right, "%.0f", 0, mRefBrewYield, "Yield");

        mRootView.findViewById(R.id.seekbar_value_left_indicator).setVisibility(View.INVISIBLE);

        setTimerSeekBarTopLeftText(mTimerSeekBarTopLeftText, null, R.color.textColorPrimary, View.VISIBLE);
        setTimerSeekBarTopRightText(String.format("%.0f s", mRefBrewTime), R.drawable.ic_timer_24dp);
        setTimerSeekBarTopRightText(String.format("%.0f s", mRefBrewTime), R.drawable.ic_timer_24dp);
        // The weight label starts from 0.0 g with the gauge icon.
        setScaleSeekbarText("0.0 g", 0);
    }

    /**
     * Updates the specified timer layout text field with the specified value.
     *
     * @param textViewId The <code>TextView</code> resource id.
     * @param valueFormat The format of the value string.
     * @param value The actual value to display.
     * @param referenceValue The current reference value (updates the text string if larger than 0)
     * @param title Strings that contains text / measurement unit.
     */
    private void updateTextViewWithValue(final int textViewId, final String valueFormat, final float value, final float referenceValue, final String title) {
        // Returns silently when the fragment is detached; otherwise all work is posted to the UI
        // thread, so callers on other threads may use it.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	
            	// Views missing from the current layout are skipped.
            	TextView tv = mRootView.findViewById(textViewId);
            	if (tv == null) {
            		return;
            	}
                String s;
                if (title != null) {

                    // With a title, a reference above 0 gives "value /ref" with " /ref" at 55 %
                    // size in grey, e.g. "18 /18"; a zero reference gives "value\ntitle" with the
                    // title line at 40 % size.
                    String v1 = String.format(valueFormat, value),
                           v2 = String.format(valueFormat, referenceValue);

                    // Add ":1" to reference brew ratio values:
                    v2 = (mPourOverModeEnabled && (textViewId==R.id.seekbar_value_center)) ? v2+":1" : v2;

                    s = (referenceValue > 0) ? v1+" /"+v2 : v1+"\n"+title;

                    int len1 = v1.length();
                    int len2a = v2.length();
                    // len2 covers the value, the " /" separator and the reference; with a zero
                    // reference it equals len1 so the 40 % span starts at the line break.
                    int len2 = len1+len2a+2; // Both lengths + extra characters

                    if (referenceValue == 0)
                        len2 = len1;

                    int len3 = s.length();

                    int textColor = Color.rgb(189,189,189);

                    Spannable spannableCombinedString = new SpannableString(s);

                    if (referenceValue > 0)
                    {
                        RelativeSizeSpan relSizeSpan = new RelativeSizeSpan(0.55f);
                        spannableCombinedString.setSpan(relSizeSpan, len1, len2, 0);
                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(textColor);
                        spannableCombinedString.setSpan(foregroundColorSpan, len1, len2, 0);
                    }
                    RelativeSizeSpan relSizeSpan2 = new RelativeSizeSpan(0.40f);
                    spannableCombinedString.setSpan(relSizeSpan2, len2, len3, 0);

                    tv.setText(spannableCombinedString);

                    // The centre label's title sits in its own view, so it is set separately.
                    if (textViewId == R.id.seekbar_value_center) {
                        TextView tv2 = (TextView) mRootView.findViewById(R.id.seekbar_value_center_title);
                        tv2.setText(title);
                    }

                } else {

                    // Without a title the format is applied directly; a null format prints -- for
                    // exactly 0 and a whole number otherwise.
                    s = valueFormat;

                    if (s == null) {
                        if (value == 0) {
                            tv.setText("--");
                        } else {
                            tv.setText(String.format("%.0f", value));
                        }
                    } else {
                        tv.setText(String.format(s, value));
                    }
                }
            }
        });
    }

    /* Updates position of the different views:
     *
     * The dials are sized to fit the available screen height.
     */
    private void updateLayoutForScreen(){

        // Two sizing passes: an estimate from the window size minus fixed dp margins right away,
        // then the real background height after the first layout.
        final View timerBackground = mRootView.findViewById(R.id.timer_background);

        mTimerBackgroundLayoutChangeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                // Height 810 px makes both dials 810 / 1.35 = 600 px square.
                final int width = timerBackground.getWidth();
                final int height = timerBackground.getHeight();

                Log.v(TAG, "/BG /W " + width + " /H " + height);

                if (width > 0 && height > 0) {

                    // Removed as soon as a real size is seen, so the dials are resized and the
                    // label taps wired once from this listener.
                    timerBackground.getViewTreeObserver().removeOnGlobalLayoutListener(mTimerBackgroundLayoutChangeListener);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            ConstraintLayout.LayoutParams timerParams = (ConstraintLayout.LayoutParams) mTimerSeekBar.getLayoutParams();
                            // Define the main view size from the background height:
                            timerParams.width = (int)(height/1.35f);
                            timerParams.height = (int)(height/1.35f);
                            mTimerSeekBar.setLayoutParams(timerParams);

                            ConstraintLayout.LayoutParams scaleParams = (ConstraintLayout.LayoutParams) mScaleSeekBar.getLayoutParams();
                            // Define the main view size from the background height:
                            scaleParams.width = (int)(height/1.35f);
                            scaleParams.height = (int)(height/1.35f);
                            mScaleSeekBar.setLayoutParams(scaleParams);

                            // Dose, recipe and yield taps are wired after the first real layout
                            // pass.
                            initOnClickListeners();
                        }
                    });

                }
            }
        };

        timerBackground.getViewTreeObserver().addOnGlobalLayoutListener(mTimerBackgroundLayoutChangeListener);

        Point size = LayoutHelper.getWindowSize(getContext(), false);
        Log.v(TAG, "/POINT_SIZE " + size.x + " x " + size.y);

        int deviceOrientation = getResources().getConfiguration().orientation;
        // Landscape fits the width, portrait the height.
        int displaySize = (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) ? size.x : size.y;

        // Fixed space for the toolbar, the bottom navigation, the system navigation bar and
        // several dp blocks above and below the dials.
        int margins
                = LayoutHelper.getResourceHeight(getContext(), android.R.attr.actionBarSize) +
                  (int)LayoutHelper.px(getContext(), 24.0f) +
                  (int)LayoutHelper.px(getContext(), 38.0f) +
                  (int)LayoutHelper.px(getContext(), 128.0f) +
                  (int)LayoutHelper.px(getContext(), 220.0f) +
                  (int)LayoutHelper.px(getContext(), 16.0f) +
                  LayoutHelper.getResourceHeight(getContext(), "design_bottom_navigation_height") +
                  LayoutHelper.getResourceHeight(getContext(), "navigation_bar_height");

        final int timerDisplaySize = displaySize-margins;

        ConstraintLayout.LayoutParams timerParams = (ConstraintLayout.LayoutParams)mTimerSeekBar.getLayoutParams();
        timerParams.width = timerDisplaySize;
        timerParams.height = timerDisplaySize;

        LayoutHelper.dp(getContext(), timerDisplaySize/5);
        LayoutHelper.px(getContext(), 80.0f);
    }

    /**
     * Binds the dose, recipe and yield labels; each picker result calls this again, and
     * setOnClickListener replaces the earlier listeners instead of adding more. The scale dial
     * maximum is first set with flow 0, which resolves to the reference dose.
     */
    private void initOnClickListeners() {
        // Set the scale seekbar max process to the reference dose:
        setScaleSeekbarMaxProcess(0.0f, mBrewDose);
        TextView leftText = mRootView.findViewById(R.id.seekbar_value_left);
        leftText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
            	// Editing is blocked while a brew runs.
            	if (mSeekBarEnabled) { return; }

                String refDose = mCoffee[13].toString();
                // Prefills with the current dose to one decimal, or the coffee's reference dose
                // text when no dose is set.
                String dose = (mBrewDose > 0) ? String.format("%.1f", mBrewDose) : refDose;

                CustomNumberPickerDialogFragment numberPicker = new CustomNumberPickerDialogFragment();

                Bundle extras = new Bundle();
                extras.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", dose);
                extras.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_BREW_DOSE");
                extras.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_BREW_DOSE);
                extras.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_FRAGMENT); // 2 = TimerFragment

                // Dose picker limited to 70 in the integer part and 9 in the decimal part.
                extras.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", 70);
                extras.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_DECIMAL_MAX", 9);

                numberPicker.setArguments(extras);

                // The listener is keyed by request key and view lifecycle; registering the same
                // key again replaces the earlier one.
                getActivity().getSupportFragmentManager().setFragmentResultListener(
                        "DIALOG_BREW_DOSE",
                        getViewLifecycleOwner(),
                        new FragmentResultListener() {
                            @Override
                            public void onFragmentResult(String requestKey, Bundle bundle) {

                                float newDose = bundle.getFloat("se.jalnobex.espressolog.dialog.fragment.DIALOG_SELECTED_VALUE");
                                mBrewDose = newDose;

                                mPourOverModeEnabled = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);
                                // Target yield follows the new dose and current recipe: espresso
                                // 20 g at 50 gives 40 g, pour-over 20 g at 16 gives 320 g.
                                float brewRatio = (mPourOverModeEnabled) ? (newDose*mRefBrewRecipe) : (newDose/(mRefBrewRecipe/100));
                                // A zero result, e.g. from a dose of 0, falls back to the yield
                                // for the reference dose.
                                if (brewRatio == 0) {
                                    brewRatio = (mPourOverModeEnabled) ? (mRefBrewDose*mRefBrewRecipe) : (mRefBrewDose/(mRefBrewRecipe/100));
                                }
                                mRefBrewYield = brewRatio;

                                updateTextViewWithValue(R.id.seekbar_value_left, "%.0f", newDose, mRefBrewDose, "Dose");
                                updateTextViewWithValue(R.id.seekbar_value_right, "%.0f", mBrewYield, mRefBrewYield, "Yield");

                                String extractionInfo = String.format("/MANUAL %.1f /REF_DOSE %.1f /REF_RECIPE %.1f /REF_YIELD %.1f", newDose, mRefBrewDose, mRefBrewRecipe, brewRatio);

                                mExtractionNotes.append(" EVENT_DOSE " + extractionInfo, true);
                                Log.i(TAG, "DOSE " + extractionInfo);

                                // Note the manual value enter in the dose notes file:
                                mDoseNotes = new TextFileWriter(getContext(), "dose_notes.txt", null, true);
                                mDoseNotes.append(String.format(Locale.US, ",%.1f,%.1f,%.1f", mRefBrewDose, newDose, (newDose-mRefBrewDose)), true);
                                mDoseNotes.close();

                                mRootView.findViewById(R.id.seekbar_value_left_indicator).setVisibility(View.VISIBLE);

                                // The scale receives the manual dose, and action 14 is posted with
                                // info {newDose, true}, which also tares the scale.
                                mScaleDevice.setBrewDose(newDose);

                                ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(1, 14);
                                event.setInfo(new Object[]{newDose, true});
                                EventBus.getDefault().post(event);

                                // The picker reference is cleared before the labels are rebound.
                                mNumberPicker = null;
                                initOnClickListeners();
                            }
                        });

                numberPicker.show(getActivity().getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");

                mNumberPicker = numberPicker;
            }
        });

        TextView centerText = mRootView.findViewById(R.id.seekbar_value_center);
        centerText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
            	if (mSeekBarEnabled) { return; }
            	
                // Prefills with the reference recipe rounded to a whole number.
                String refRecipe = (String.format("%.0f", mRefBrewRecipe));
                String recipe = refRecipe;

                CustomNumberPickerDialogFragment numberPicker = new CustomNumberPickerDialogFragment();

                Bundle extras = new Bundle();
                extras.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", recipe);
                extras.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_BREW_RECIPE");
                extras.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_BREW_RECIPE);
                extras.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_FRAGMENT); // 2 = TimerFragment
                numberPicker.setArguments(extras);

                getActivity().getSupportFragmentManager().setFragmentResultListener(
                        "DIALOG_BREW_RECIPE",
                        getViewLifecycleOwner(),
                        new FragmentResultListener() {
                            @Override
                            public void onFragmentResult(String requestKey, Bundle bundle) {
                                final float newRecipeValue = bundle.getFloat("se.jalnobex.espressolog.dialog.fragment.DIALOG_SELECTED_VALUE");

                                final float refDose = (float)((mBrewDose > 0) ? mBrewDose : mRefBrewDose);
                                final boolean isPOMode = (mPourOverModeEnabled = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false));
                                // New target yield uses the live dose, or the reference dose when
                                // none is set: espresso 18 g at 60 gives 18 / 60 * 100 = 30 g,
                                // pour-over 15 g at 16 gives 240 g.
                                final float ratio = (isPOMode) ? (refDose*newRecipeValue) : (refDose/newRecipeValue*100);

                                // The new recipe becomes the reference for later yield
                                // calculations and the centre label.
                                mRefBrewRecipe = newRecipeValue;
                                mRefBrewYield = ratio;

                                String extractionInfo = String.format("RECIPE /MANUAL %.1f /YIELD %.1f", newRecipeValue, ratio);
                                Log.i(TAG, extractionInfo);

                                updateTextViewWithValue(R.id.seekbar_value_center, "%.0f", 0, newRecipeValue, LogTypes.DISPLAY_FORMAT_UNITS[mDisplayFormat]);
                                updateTextViewWithValue(R.id.seekbar_value_right, "%.0f", 0, mRefBrewYield, "Yield");

                                mNumberPicker = null;
                                initOnClickListeners();
                            }
                        });

                numberPicker.show(getActivity().getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");

                mNumberPicker = numberPicker;
            }
        });

        TextView rightText = mRootView.findViewById(R.id.seekbar_value_right);
        rightText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
            	// Manual yield entry is offered only when idle and with no scale connected, since
            	// a connected scale supplies the yield during the brew.
            	if (mSeekBarEnabled || mScaleDevice.isConnected()) { return; }

                String refYield = mCoffee[15].toString();
                String yield = (mBrewYield > 0) ? String.format("%.1f", mBrewYield) : refYield;
                CustomNumberPickerDialogFragment numberPicker = new CustomNumberPickerDialogFragment();

                Bundle extras = new Bundle();
                extras.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_CURRENT_VALUE", yield);
                extras.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_BREW_YIELD");
                extras.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_ID", CustomNumberPickerDialogFragment.DIALOG_BREW_YIELD);
                extras.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_PARENT", CustomNumberPickerDialogFragment.PARENT_FRAGMENT); // 2 = TimerFragment
                // Yield picker allows up to 700 in the integer part, covering pour-over amounts.
                extras.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_INTEGER_MAX", 700);
                extras.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_DECIMAL_MAX", 9);
                numberPicker.setArguments(extras);

                getActivity().getSupportFragmentManager().setFragmentResultListener(
                        "DIALOG_BREW_YIELD",
                        getViewLifecycleOwner(),
                        new FragmentResultListener() {
                            @Override
                            public void onFragmentResult(String requestKey, Bundle bundle) {
                                final float newYield = bundle.getFloat("se.jalnobex.espressolog.dialog.fragment.DIALOG_SELECTED_VALUE");
                                mBrewYield = newYield;

                                // The recipe label is updated only when a dose is known to divide
                                // by.
                                if (mBrewDose > 0) {
                                    updateCenterValue(mBrewDose, newYield); // Update brew ratio when manual yield was entered and current dose is bigger than 0
                                }

                                updateTextViewWithValue(R.id.seekbar_value_right, "%.0f", newYield, mRefBrewYield, "Yield");

                                String extractionInfo = String.format("/MANUAL %.1f", newYield);
                                // The manual yield is written to the extraction trail like scale
                                // events.
                                mExtractionNotes.append(" EVENT_YIELD " + extractionInfo,true);

                                Log.i(TAG, "YIELD " + extractionInfo);

                                mNumberPicker = null;
                                initOnClickListeners();
                            }
                        });

                numberPicker.show(getActivity().getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");

                mNumberPicker = numberPicker;
            }
        });
    }

    /**
     * Adjusts the top margin of the specified text view and the side margin
     * of the left/right text views.
     *
     * @param viewId The <code>TextView</code> id.
     * @param margin The margin in pixels.
     */
    private void updateTextViewLayout(int viewId, int margin){

    	TextView textView = (TextView)mRootView.findViewById(viewId);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
        params.topMargin = margin;

        if (viewId == R.id.seekbar_value_left) {
            // Inner side margin is the top margin divided by 1.65 and rounded, e.g. 66 px gives 40
            // px.
            params.rightMargin = Math.round(margin/1.65f);
        } else if (viewId == R.id.seekbar_value_right) {
            params.leftMargin = Math.round(margin/1.65f);
        }
        textView.setLayoutParams(params);
    }

    private void updateFloatingButtonDrawable() {
        
        // The icon follows mTimerStartTimestamp: stop while a brew is stamped, record otherwise,
        // and the idle case also restores the reference time label.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                Drawable d;
                if (mTimerStartTimestamp > 0) {

                    d = ContextCompat.getDrawable(getContext(), R.drawable.ic_stop_light_24dp);
                } else {

                    d =  ContextCompat.getDrawable(getContext(), R.drawable.ic_record_light_24dp);
                    setTimerSeekBarTopRightText(String.format("%.0f s", mRefBrewTime), R.drawable.ic_timer_24dp);
                }
                mFloatingButton.setImageDrawable(d);
                
                // Hide followed by show replays the button's show transition after each icon
                // change.
                mFloatingButton.hide();
                mFloatingButton.show();
            }
        });
    }

    /**
     * Processes main timer events.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnTimerEvent event) {

        // Action 0 stops and saves without the log screen; action 2 starts an automatic brew with
        // no correction, so weight-based auto-stop stays active.
        switch (event.getAction()) {

            case 0:

				stopTimer(false);
                updateFloatingButtonDrawable();				
				break;

            case 2:

                startTimer(false, 0);
                updateFloatingButtonDrawable();
                break;
        }
    }

    /**
     * Processes main application events.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnEvent event) {

        switch (event.getAction()) {

            // Action 2 reloads the recorder settings and resets the dose label and scale dose to
            // their defaults.
            case 2:
                getShotRecorderSettings();
                
                setTimerSeekBarTopRightText(String.format("%.0f s", mRefBrewTime), R.drawable.ic_timer_24dp);
                
                // Reset the brew dose:
                mBrewDose = (mShopMode) ? mRefBrewDose : 0;
                mScaleDevice.setBrewDose((mShopMode) ? mRefBrewDose : -1);
                mRootView.findViewById(R.id.seekbar_value_left_indicator).setVisibility(View.INVISIBLE);

                updateTextViewWithValue(R.id.seekbar_value_left, "%.0f", (mShopMode) ? mRefBrewDose : 0, mRefBrewDose, "Dose");
                break;

            // Manual timer event trigger:
            case 3:
                // Action 3 toggles the brew like the floating button, as a manual start or stop.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        if (mTimerStartTimestamp == 0) {
                            // Timer was started manually, react to user input:
                            startTimer(true, 0);
                        } else {
                            // Timer was stopped by the user:
                            stopTimer(true);
                        }
                        updateFloatingButtonDrawable();
                    }
                });
                break;

            // Timer trigger from a device:
            case 4:
                // Action 4 toggles only for source 1 with scale timer control enabled in
                // preferences; the brew counts as manual, so weight-based auto-stop is off.
                final int source = event.getSource();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Only the scale may control the timer (if enabled in the preferences):
                        if (source == 1 && mPreferenceHelper.getBoolean("pref_scale_timer_control_enabled", false)) {
                            if (mTimerStartTimestamp == 0) {
                                startTimer(true, 0);
                            } else {
                                stopTimer(true);
                            }
                            updateFloatingButtonDrawable();
                        }
                    }
                });
                break;

            case 5:

                // In pour-over mode the top-left label holds the bloom timer, so sensor label
                // updates are skipped.
                if (mPourOverModeEnabled) {
                    return;
                }

                switch (event.getSource()) {
                case 2:
                    if (mTempDevice.getSupport()) {
                        setTimerSeekBarTopLeftText(mTimerSeekBarTopLeftText, null, R.color.textColorPrimary, View.VISIBLE);
                    }
                    break;

                case 3:
            		if (mSenstatDevice.getSupport()) {
            			setTimerSeekBarTopLeftText(mTimerSeekBarTopLeftText, null, R.color.textColorPrimary, View.VISIBLE);
            		}
                	break;
                }
                break;
        }
    }

    /**
     * Processes touch events.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnTouchEvent event){

        // The event has to carry an info array with touch source 1 and behavior 0 to get past the
        // checks.
        Object[] eventInfo = event.getInfo();

        // Abort if the event is invalid:
        if (eventInfo == null) {
            return;
        }

        int touchSource = (int)eventInfo[0];

        if (touchSource != 1) {
            return;
        }

        int touchBehavior = (int)eventInfo[1];

        if (touchBehavior != 0) {
            return;
        }

        // The touch value is currently not used:
        int touchValue = (int)eventInfo[2];
    }

    /**
     * Processes {@link se.jalnobex.espressolog.android.ApplicationEvent.OnSensorEvent} events.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnSensorEvent event) {

        // Every branch below reaches the activity, so events arriving while detached are dropped.
        if (getActivity() == null) {
            return;
        }

        final int source = event.getSource();

        switch (event.getAction()) {

            case 2:

                // Action 2 starts the Timebox sync loop; action 4 removes it.
                mTimeboxHandler.post(mTimeboxUpdateRunnable);

                switch (source) {

                    // For the scale, the chart is cleared and settings reloaded, which in shop
                    // mode pushes the reference dose to the scale again.
                    case 1:
                        mScaleChart.reset();
                        setScaleSeekbarText("0.0 g", 0);
                        getShotRecorderSettings();
                        break;

                    case 2:
                    case 3:
                    case 4:
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The pour-over preference is read directly here rather than from
                                // the cached field.
                                if (!mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false)) {
                                    setTimerSeekBarTopLeftText(mTimerSeekBarTopLeftText, null, R.color.textColorPrimary, View.VISIBLE);
                                }
                            }
                        });
                        break;
                }
                break;

            case 4:

                mTimeboxHandler.removeCallbacks(mTimeboxUpdateRunnable);

                switch (source) {

                    case 1:

                        // The chart is cleared only when no brew is running.
                        if (!mSeekBarEnabled) {

                            mScaleChart.reset();
                        }
                        setScaleSeekbarText("0.0 g", 0);

                        getActivity().runOnUiThread(new Runnable() {
                        	@Override
                            public void run() {
                        		
                        		// Update the seekbar view:
                        		mScaleSeekBar.setCurProcess(0);                            	
                            }
                        });

                        break;

                    case 2:
                    case 3:
                    case 4:
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                setTimerSeekBarTopLeftText(mTimerSeekBarTopLeftText, null, R.color.textColorPrimary, View.VISIBLE);
                            }
                        });
                        break;
                }
                break;

            case 5:
                // Samples are dropped while SensorData reports busy, including the yield and timer
                // work below.
                if (mSensorData.isBusy()) {
                    return;
                }

                switch (source) {

                    case 1: {

                        byte[] data = event.getByteData();
                        long ts = System.currentTimeMillis();
                        // Scale timer value and state are read once per sample; state 1 means the
                        // scale's timer is running.
                        final int curTimerValue = mScaleDevice.getTimerValue();
                        final int curTimerState = mScaleDevice.getTimerState(); // 1 = timer is running (scale indication)
                        float curWeightVal = mScaleDevice.getWeight(1);
                        float curFlowValue = mScaleDevice.getFlow(1);
                        float avgWeight = mScaleDevice.getAvgWeight(1);
                        float avgFlow = mScaleDevice.getAvgFlow(1);

                        // Raw weight and flow go to SensorData series 0 and 1 on every sample,
                        // brewing or idle; the chart below uses the averaged values.
                        mSensorData.addValue(0, ts, curWeightVal);
                        mSensorData.addValue(1, ts, curFlowValue);

                        final float finalWeightRef = curWeightVal;

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                // An open dose picker shows the live weight, negative readings
                                // shown as 0.0; a NullPointerException from it clears the picker
                                // reference.
                                if (mNumberPicker != null) {
                                    try {
                                        String sourceName = LogTypes.SOURCE_NAMES[mScaleModel];

                                        String dialogMessage = "Brew dose\nReceiving data from " + sourceName + ".";
                                        mNumberPicker.setPickerValue(dialogMessage, String.format("%.1f", (finalWeightRef > 0) ? finalWeightRef : 0.0f));

                                    } catch (NullPointerException e) {
                                        mNumberPicker = null;
                                    }
                                }
                            }
                        });

                        if (mSeekBarEnabled) {

                            int chartValueType = mScaleChart.getValueType();

                            // Chart value type 1 plots average flow and type 0 average weight,
                            // each only once windowReady confirms mWindowSize samples.
                            switch (chartValueType) {
                                case 1:
                                    if (mSensorData.windowReady(1, mWindowSize)) {
                                        mScaleChart.addLiveValue(ts, avgFlow, 0, -1, true);
                                    }
                                    break;
                                case 0:
                                    if (mSensorData.windowReady(0, mWindowSize)) {
                                        mScaleChart.addLiveValue(ts, avgWeight, 0, -1, true);
                                    }
                                    break;
                            }

                            Log.i(TAG, "/WEIGHT " + curWeightVal + " /FLOW " + curFlowValue + " mL/s");
                                
                            // Display live ratio/yield values:
                            float curBrewYield = Float.parseFloat(BaristaHelper.getBrewRecipe(mBrewDose, curWeightVal, null, mDisplayFormat, false));

                            updateTextViewWithValue(R.id.seekbar_value_center, "%.0f", curBrewYield, mRefBrewRecipe, LogTypes.DISPLAY_FORMAT_UNITS[mDisplayFormat]);
                            updateTextViewWithValue(R.id.seekbar_value_right, "%.0f", curWeightVal, mRefBrewYield, "Yield");

                            // The current weight is the running yield recorded by stopTimer and
                            // saveLog.
                            mBrewYield = curWeightVal;

                            if (data != null) {
                                mExtractionNotes.append("/D " + StringHelper.bytesToString(data, false), true);
                            }
                            // Each sample adds weight and flow to the extraction trail, preceded
                            // by the raw bytes when the event carries them.
                            mExtractionNotes.append(String.format(" /W %.1f /F %.2f ", curWeightVal, curFlowValue),true);

                            if ((curTimerState != 1) && !mTimerManualStart) {
                                mScaleDevice.getAutoRecording();
                            }

                            // When in "Pour Over Mode", track the flow state:
                            if (mPourOverModeEnabled) {

                                // Pour-over flow detection with hysteresis: a pour starts above
                                // twice mFlowMin (0.2 mL/s by default) and below mFlowLimit, and
                                // ends below mFlowMin, so readings in between don't change the
                                // state.
                                if ((avgFlow > mFlowMin*2) && (avgFlow < mFlowLimit)){
                                    if (!mFlowStarted) {
                                        // Flow started:
                                        mFlowStarted = true;
                                        mFlowStartCount++;
                                    }
                                } else if (avgFlow < mFlowMin){
                                    if (mFlowStarted) {
                                        // Flow stopped:
                                        mFlowStopCount++;
                                    }
                                    mFlowStarted = false;

                                    // Start the bloom timer after the first pour has stopped:
                                    if ((mBloomTimerStart == 0) && (mFlowStopCount == 1) && (avgWeight >= mBrewDose*2)) {
                                        // Bloom timer starts when the first pour has ended and the
                                        // average weight is at least twice the dose, e.g. 30 g for
                                        // a 15 g dose.
                                        mBloomTimerStart = ts;

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                initTimerSeekBarCornerText(mTimerSeekBarTopLeftText, R.drawable.ic_timer_bloom_24dp, 3, "00:00", R.color.textColorPrimary, View.VISIBLE);
                                            }
                                        });
                                    }
                                }
                                Log.v(TAG, "flow() - start=" + mFlowStartCount + " stop=" + mFlowStopCount);
                            }
                        } else {

                            /*
                             * The weight is within the threshold
                             * (mRefBrewDose-deviation < weight < mRefBrewDose+deviation)
                             *
                             * The following event will trigger a new brew dose reading,
                             * updated to mBrewDose if a better match is found against mRefBrewDose
                             */
                            boolean eligibleForDoseTimeout = (avgWeight > mRefBrewDose - mDoseSetDeviation &&
                                                              avgWeight < mRefBrewDose + mDoseSetDeviation);

                            // Post the timer if the weight is within the range for this coffee
                            if (eligibleForDoseTimeout && !mBrewDoseTimeoutRunnableIsRunning) {
                                // The flag keeps every in-range sample from arming another check;
                                // the runnable clears it when it fires.
                                mBrewDoseTimeoutRunnableIsRunning = true;
                                mTimeoutHandler.postDelayed(mBrewDoseTimeoutRunnable, mDoseSetDelay);
                            }

                            // Auto-start needs scale auto recording, a known dose and espresso
                            // mode.
                            boolean timerShouldTrigger = mScaleDevice.getAutoRecording() && mBrewDose > 0 && !mPourOverModeEnabled;

                            if (timerShouldTrigger) {

                                boolean eligibleForStartTimeout = ((avgFlow > mFlowMin) && (avgFlow < mFlowLimit));

                                if (eligibleForStartTimeout){

                                    // The first sample in the flow window arms the start delay and
                                    // stores a positive scale timer value as correction.
                                    if (!mTimerStartTimeoutRunnableIsRunning){

                                        mTimerStartTimeoutRunnableIsRunning = true;

                                        if (curTimerValue > 0) {
                                            mTimerToScaleTimerCorrection = curTimerValue;
                                        }
                                        mTimeoutHandler.postDelayed(mTimerStartTimeoutRunnable, mTimerStartDelay);
                                        mTimerStartTimeoutRunnableStart = ts;

                                        setTimerSeekBarTopRightText(String.format("%d s", mTimerStartDelay/1000l), R.drawable.ic_timelapse_24dp);
                                    } else {
                                        // Display the time left before timeout:
                                        long tDiff = (ts-mTimerStartTimeoutRunnableStart)/1000;
                                        // Later samples only refresh the countdown, e.g. a 3000 ms
                                        // delay armed 1 s ago shows 3 - 1 = 2 s.
                                        setTimerSeekBarTopRightText(String.format("%d s", (mTimerStartDelay/1000l)-tDiff), R.drawable.ic_timelapse_24dp);
                                    }
                                }

                                // With the scale's own timer enabled and reporting state 1, the
                                // brew starts at once instead of waiting for the delay;
                                // startTimer's reset cancels any armed start timeout.
                                if (mScaleDevice.getTimerEnabled()) {

                                    // Check if the scale timer is running:
                                    if (curTimerState == 1) {

                                        if (curTimerValue > 0) {
                                            mTimerToScaleTimerCorrection = curTimerValue;
                                        }
                                        mExtractionNotes.append(String.format(" EVENT_TIMER /START /T_CORR %d /F_AVG %.1f", mTimerToScaleTimerCorrection, avgFlow), true);

                                        long correction = mTimerToScaleTimerCorrection;

                                        startTimer(false, correction);
                                        updateFloatingButtonDrawable();
                                    }
                                }
                            }

                            // Auto tare mechanism:
                            if (mScaleDevice.getAutoTare() && !mAutoTareTimeoutRunnableIsRunning) {

                                // Auto-tare is armed once per run of eligible samples, storing the
                                // weight at arming; the delay setting is in seconds, so 2 becomes
                                // 2000 ms.
                                if (getTareActionForWeight(curWeightVal)) {

                                    mAutoTareTimeoutRunnableIsRunning = true;
                                    mLastStableWeight = curWeightVal;
                                    mTareDelayHandler.postDelayed(mAutoTareTimeoutRunnable, mAutoTareDelay*1000);
                                }
                            }
                        }

                        // Dynamically update the scale dial view and text with either weight/flow values:
                        if ((curFlowValue > 0) && (mBrewDose > 0)) {

                            // Flow is shown instead of weight whenever flow is positive and a dose
                            // is set.
                            setScaleSeekbarText(String.format("%.1f mL/s", curFlowValue), 1);
                        } else {

                            setScaleSeekbarText(String.format("%.1f g", curWeightVal), 0);
                        }

                        final float finalWeight = curWeightVal;
                        final float finalFlow = curFlowValue;
                            
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                // The dial range follows the same rule: a flow range (12 in
                                // pour-over, mFlowLimit otherwise) or the reference dose; values
                                // are truncated, so 2.7 mL/s shows as 2 and weights as their
                                // magnitude.
                                setScaleSeekbarMaxProcess(finalFlow, mBrewDose);

                                if ((finalFlow > 0) && (mBrewDose > 0)) {
                                    // Update the seekbar view (flow):
                                    mScaleSeekBar.setCurProcess((int)finalFlow);
                                } else {

                                    // Update the seekbar view (weight):
                                    mScaleSeekBar.setCurProcess((int)Math.abs(finalWeight));
                                }
                            }
                        });
                        
                        break;
                    }

                    case 2: {

                        long ts2 = System.currentTimeMillis();

                        // Thermometer samples go to series 2 and, outside pour-over mode, to the
                        // top-left label.
                        final float temperature = mTempDevice.getTemperature(1);
                        final String tempUnit = mTempDevice.getUnit();

                        mSensorData.addValue(2, ts2, temperature);

                        // Don't update top-left text if the Pour Over Mode bloom timer is visible:
                        if (!mPourOverModeEnabled) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mTimerSeekBarTopLeftText.setText(String.format("%.1f %s", temperature, tempUnit));
                                }
                            });
                        }
                        break;
                    }

                    case 3:
                    case 4: {

                        long ts1 = System.currentTimeMillis();

                        final float pressure = mSenstatDevice.getPressure();
                        final float temp = mSenstatDevice.getTemperature();
                        final String unit = mSenstatDevice.getUnit();

                        // The average pressure drives the auto start and stop below; the instant
                        // values feed the label and series 3.
                        float avgPressure = mSenstatDevice.getAvgPressure(1);
                        mSenstatDevice.getAvgTemperature(1);

                        mSensorData.addValue(3, ts1, pressure);
                        // Transducer temperature is recorded only when positive and shares series
                        // 2 with the thermometer.
                        if (temp > 0) {
                            mSensorData.addValue(2, ts1, temp);
                        }

                        // Don't update top-left text if the Pour Over Mode bloom timer is visible:
                        if (!mPourOverModeEnabled) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {

                                    switch (mTimerSeekBarTopTextValueType) {

                                        case 0:
                                            mTimerSeekBarTopLeftText.setText(String.format("%.1f \u00B0C", temp));
                                            break;
                                        case 1:
                                            mTimerSeekBarTopLeftText.setText(String.format("%.1f %s", pressure, unit));
                                            break;
                                    }
                                }
                            });
                        }

                        // Pressure ends a brew only when the scale is not auto-recording, the
                        // transducer is, and the average falls below the limit (0.1 with default
                        // preferences).
                        if (mSeekBarEnabled) {

                            // The pressure only stops the timer if the scale doesn't control it:
                            if (!mScaleDevice.getAutoRecording() && (mSenstatDevice.getAutoRecording()) && (avgPressure < mPressureLimit)) {
                                stopTimer(false);
                                updateFloatingButtonDrawable();
                            }

                        } else if ((mSenstatDevice.getAutoRecording()) && (avgPressure > mPressureLimit)) {

                            // While idle, an average pressure above the limit starts an automatic
                            // brew with any stored correction.
                            mExtractionNotes.append(String.format(" EVENT_TIMER /START /T_CORR %d /P_AVG %.1f", mTimerToScaleTimerCorrection, avgPressure), true);

                            long correction = mTimerToScaleTimerCorrection;

                            startTimer(false, correction);
                            updateFloatingButtonDrawable();
                        }
                        break;
                    }
                }
                break;

            // Brew dose changed:
            case 14:

                // Dose changes are ignored while a brew runs.
                if (mSeekBarEnabled) {
                    break;
                }

                Object[] info = event.getInfo();
                if (info != null) {

                    // info[0] has to be a Float; the dose is stored at once, before the UI work is
                    // posted.
                    final float dose = mBrewDose = (Float) info[0];

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Both the auto-dose runnable and the manual picker post this action,
                            // so each accepted dose tares the scale.
                            mScaleDevice.tare(true);

                            if (mBrewYield > 0) {
                                updateCenterValue(dose, mBrewYield);
                            }
                            updateTextViewWithValue(R.id.seekbar_value_left, "%.0f", dose, mRefBrewDose, "Dose");
                            setScaleSeekbarMaxProcess(0.0f, dose);
                        }
                    });
                }
                break;

            case 15:

        		// Action 15 performs the resetAll sequence and also sets the scale and transducer
        		// sampling start to -1.
        		getActivity().runOnUiThread(new Runnable() {
            		@Override
                	public void run() {
                	
            			resetAllValues(true);
            			resetTextViews();
        			    mBrewDose = (mShopMode) ? mRefBrewDose : 0;
    		            mBrewYield = 0;

                        mScaleDevice.setBrewDose((mShopMode) ? mRefBrewDose : -1);
                        mRootView.findViewById(R.id.seekbar_value_left_indicator).setVisibility(View.INVISIBLE);

                        mScaleDevice.setSamplingStart(-1);
                        mSenstatDevice.setSamplingStart(-1);
                	}
            	});
                break;
        }
    }

    /**
     * Processes database events
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event) {

        // info[0] is the event source and info[1] the action, both parsed from their string form.
        Object[] eventInfo = event.info;

        int eventSource = Integer.parseInt(eventInfo[0].toString()),
                eventAction = Integer.parseInt(eventInfo[1].toString());

        // Source 3 action 1 beeps unless the brew was started by hand, then resets the screen and
        // refreshes the card; actions 2 to 4 only refresh the card.
        if (eventSource == 3) {

            switch (eventAction) {

                case 1:

                    if (!mTimerManualStart) {
                        mSoundHelper.beepWithDuration(1500, 1000, 3);
                    }
                    resetAll();
                    updateCoffeeCard();
                    break;

                case 2:
                case 3:
                case 4:
                    updateCoffeeCard();
                    break;
            }
        }

        // Coffee changes:
        if (eventSource == 1 && (eventAction == 2 || eventAction == 4)) {

            // For coffee edits the row is reloaded; it becomes the current coffee, with new
            // reference values, only when its index 22 holds 2.
            int updatedCoffeeId = Integer.parseInt(eventInfo[2].toString());
            Object[] updatedCoffee = mCoffeeDatabase.getCoffee(updatedCoffeeId);

            int status = Integer.parseInt(updatedCoffee[22].toString());

            if (status == 2) {

                mCoffeeId = updatedCoffeeId;
                mCoffee = updatedCoffee;

                mPourOverModeEnabled = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);
                mDisplayFormat = (mPourOverModeEnabled) ? 1 : 0;

                // Save the current (reference) brew parameters:
                float coffeeDose = Float.parseFloat(mCoffee[13].toString());
                float coffeeYield = Float.parseFloat(mCoffee[15].toString());
                float coffeeTime = Float.parseFloat(mCoffee[18].toString()); // Reference brew time

                // Here the recipe string is parsed with Float.parseFloat, unlike onCreateView, so
                // a non-numeric result would throw.
                float brewRatio = Float.parseFloat(BaristaHelper.getBrewRecipe(coffeeDose, coffeeYield, null, mDisplayFormat, false)); // Brew recipe (position depending on brew method)

                mRefBrewDose = coffeeDose;
                mRefBrewYield = coffeeYield;
                mRefBrewTime = coffeeTime;
                mRefBrewRecipe = brewRatio;

                updateTextViewWithValue(R.id.seekbar_value_left, "%.0f", (mShopMode) ? coffeeDose : 0, coffeeDose, "Dose");
                updateTextViewWithValue(R.id.seekbar_value_center, "%.0f", 0, mRefBrewRecipe, LogTypes.DISPLAY_FORMAT_UNITS[mDisplayFormat]);
                updateTextViewWithValue(R.id.seekbar_value_right, "%.0f", 0, mRefBrewYield, "Yield");

                // Update the reference brew time:
                mTimerSeekBarTopRightText.setText(StringHelper.timeFormattedSeconds((int) mRefBrewTime));

                // Reset the Coffee Card:
                updateCoffeeCard();

                // Reset the seekbar max process:
                setScaleSeekbarMaxProcess(0, mBrewDose);

                if (!mPourOverModeEnabled) {
                    mTempDevice.getModel();
                }

                // Show temperature or pressure depending on the selected devices:
                if (mTempDevice.getModel() != 0) {
                    if (mTempDevice.getSupport()) {
                        setTimerSeekBarTopLeftText(mTimerSeekBarTopLeftText, null, R.color.textColorPrimary, View.VISIBLE);
                    }
                } else if (mSenstatDevice.getModel() != 0 && mSenstatDevice.getSupport()) {
                    setTimerSeekBarTopLeftText(mTimerSeekBarTopLeftText, null, R.color.textColorPrimary, View.VISIBLE);
                }
                // Update the top right timer text:
                setTimerSeekBarTopRightText(String.format("%.0f s", coffeeTime), R.drawable.ic_timer_24dp);
            }
            // The card is refreshed for every coffee edit of action 2 or 4, selected or not.
            updateCoffeeCard();
        }

        if (eventSource == 2 && (eventAction == 2 || eventAction == 4)) {
            updateCoffeeCard();
        }
    }

    /**
     * Updates the coffee card using the current coffee parameters.
     * The coffee card displays information such as coffee, coffee producer and grind setting.
     */
    private void updateCoffeeCard() {

        // Age in whole days from the roast date at index 10: 1 gives "1 day old", 3 gives "3 days
        // old", 0 an empty label.
        long timestamp = System.currentTimeMillis();
        long offsetValue = BaristaHelper.getCoffeeAge(mCoffee[10].toString(), timestamp, 86400000);
        String coffeeAge = "" + offsetValue + ((offsetValue>1) ? " days" : " day") + " old";
        coffeeAge = (offsetValue==0) ? "" : coffeeAge;

        // A 162 px circular thumbnail; with a photo the image view is 90 dp square, otherwise a 54
        // x 53 dp cup icon with a 2 dp start margin.
        RoundedBitmapDrawable img = getCoffeePhoto(mCoffeeId, 162, 162);
        
        ImageView coffeeImage = mRootView.findViewById(R.id.card_image);
        
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)coffeeImage.getLayoutParams();
        
        if (img != null) {
            params.height = (int)LayoutHelper.px(getContext(), 90);
            params.width = (int)LayoutHelper.px(getContext(), 90);

            params.setMargins(0, 0, 0, 0);
            coffeeImage.setLayoutParams(params);
            coffeeImage.setImageDrawable(img);			
		} else {
            params.height = (int)LayoutHelper.px(getContext(), 54);
            params.width = (int)LayoutHelper.px(getContext(), 53);

            params.setMargins((int)LayoutHelper.px(getContext(), 2), 0, 0, 0);
            coffeeImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_cup_grey_24dp));           
		}
        
        TextView view = mRootView.findViewById(R.id.card_value_1);
        view.setText(mCoffee[1].toString());

        String n = mCoffee[6].toString();

        view = mRootView.findViewById(R.id.card_value_2);
        view.setText(n.equals("-") ? "Unknown producer" : n);

        view = mRootView.findViewById(R.id.card_value_3);
        // The grinder labels reload the grinder row and its last setting from the databases on
        // every refresh.
        view.setText(getLastGrinderModel());

        view = mRootView.findViewById(R.id.card_value_4);
        view.setText(getLastGrinderSetting());

        view = mRootView.findViewById(R.id.card_value_5); // View roast age
        view.setText(coffeeAge);
    }

    /**
     * Top-right label with its icon placed after the text (gravity 5).
     */
    private void setTimerSeekBarTopRightText(String text, int resId) {
        initTimerSeekBarCornerText(mTimerSeekBarTopRightText, resId, 5, text, R.color.textColorPrimary, View.VISIBLE);
    }

    /**
     * Updates the top-left timer seekbar text view depending on the connected
     * transducer device.
     *
     * @param colorResource The text view color reference.
     * @param visibilityState The initial visibility state for the view.
     */
    private void setTimerSeekBarTopLeftText(TextView view, String timerSeekBarTopLeftText, int colorResource, int visibilityState) {

        // The thermometer model is checked first; model 0 falls back to the transducer model, and
        // -1 is used when a device object is missing.
        int deviceIndex = (mTempDevice != null) ? mTempDevice.getModel() : -1;

        if (deviceIndex == 0) {
            // Update the loaded device index value:
            deviceIndex = (mSenstatDevice != null) ? mSenstatDevice.getModel() : -1;
        }

        int drawableResource = R.drawable.ic_timer_transducer_24dp;
        // Model 1 shows temperature in red with the thermometer icon, 11 a bar reading with the
        // alternate icon, 12 a bar reading with the default icon; any other model, including 0,
        // gets "0.0 bar" when no text is given.
        switch (deviceIndex) {

            // Thermometer (temperature):
            case 1:
                drawableResource = R.drawable.ic_etemp_24dp;
                colorResource = R.color.md_red_400;
                timerSeekBarTopLeftText = (timerSeekBarTopLeftText != null) ? timerSeekBarTopLeftText : "0.0 \u00B0C";

                break;
            case 11:
            drawableResource = R.drawable.ic_timer_transducer_alt_24dp;
            timerSeekBarTopLeftText = (timerSeekBarTopLeftText != null) ? timerSeekBarTopLeftText : "0.0 bar";
                break;

            case 12:
                timerSeekBarTopLeftText = (timerSeekBarTopLeftText != null) ? timerSeekBarTopLeftText : "0.0 bar";
                break;
        }
        if (timerSeekBarTopLeftText == null) {
            timerSeekBarTopLeftText = "0.0 bar";
        }
        initTimerSeekBarCornerText(view, drawableResource, 3, timerSeekBarTopLeftText, colorResource, visibilityState);
    }

    /**
     * Initializes the timer bar corner text with the specified parameters.
     *
     * @param textView The corner <code>TextView</code> which will be initialized.
     * @param textViewDrawable The compound drawable to place beside the text.
     * @param textViewGravity Use 3 for a drawable at the start and 5 for a drawable at the end.
     * @param text The string to display in the seekbar view.
     * @param colorRef The color resource identifier.
     */
    private void initTimerSeekBarCornerText(final TextView textView, final int textViewDrawable, final int textViewGravity, final String text, final int colorRef, final int textViewVisibility) {

        // Icon bounds are fixed at 64 x 64 px and tinted with SRC_IN to the text colour, so icon
        // and text share colorRef.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                Drawable img = ContextCompat.getDrawable(getContext(), textViewDrawable);
                img.setBounds(0, 0, 64, 64);

                img.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(getContext(), colorRef), BlendMode.SRC_IN));

                // Gravity values other than 3 and 5 leave the compound drawables unchanged.
                switch (textViewGravity){

                    case 3:
                        textView.setCompoundDrawablesRelative(img, null, null, null);
                        break;

                    case 5:
                        textView.setCompoundDrawablesRelative(null, null, img, null);
                        break;
                }

                textView.setText(text);
                textView.setTextColor(ContextCompat.getColor(getContext(), colorRef));
                textView.setVisibility(textViewVisibility);
            }
        });
    }

    /**
     * Updates the bottom-left timer seekbar text view depending on the connected
     * scale or current flow state.
     *
     * @param text The text to display.
     * @param iconType 0 = weight, 1 = flow.
     */
    private void setScaleSeekbarText(final String text, final int iconType) {

        // Returns without work when detached, because colours and drawables need a context.
        if ((getActivity() == null) || (getContext() == null)){
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                int resourceId = (iconType == 0) ? R.drawable.ic_timer_gauge_24dp : R.drawable.ic_timer_flow_24dp;

                // The dial is hidden when the chart has data, when no scale is connected, or
                // whenever a dose is set; the label text is still updated.
                boolean hasData = (mScaleChart != null) && mScaleChart.hasData();
                boolean isConnected = (mScaleDevice != null) && (mScaleDevice.isConnected());

                // Hide the scale view when the line chart is visible:
                mScaleSeekBar.setVisibility((hasData || !isConnected || (mBrewDose > 0)) ? View.GONE : View.VISIBLE);

                if (isConnected) {

                    switch (iconType) {

                        case 0:
                            // Negative weights turn the gauge red, other weights use the primary
                            // colour.
                            mScaleSeekBar.setReachedColor((mScaleDevice.getWeight(1) < 0) ?
                                    ContextCompat.getColor(getContext(), R.color.md_red_400) : ContextCompat.getColor(getContext(), R.color.colorPrimary));
                            resourceId = R.drawable.ic_timer_gauge_24dp;
                            break;

                        case 1:
                            mScaleSeekBar.setReachedColor(ContextCompat.getColor(getContext(), R.color.colorAppDefaultLightAlt));
                            resourceId = R.drawable.ic_timer_flow_24dp;
                            break;
                    }
                }
                initTimerSeekBarCornerText(mTimerSeekBarBottomLeftText, resourceId, 3, text, R.color.textColorPrimary, View.VISIBLE);
            }
        });
    }

    /**
     * Updates the center value text view and title label.
     *
     * @param dose The brew dose in grams.
     * @param yield The brew yield in grams.
     */
    private void updateCenterValue(float dose, float yield) {

        // The helper's recipe string is parsed with Float.parseFloat and compared against
        // mRefBrewRecipe in the centre label.
        String newValue = BaristaHelper.getBrewRecipe(dose, yield, null, mDisplayFormat, false);

        updateTextViewWithValue(R.id.seekbar_value_center, "%.0f", Float.parseFloat(newValue), mRefBrewRecipe, LogTypes.DISPLAY_FORMAT_UNITS[mDisplayFormat]);
    }

    /**
     * Loads the shot recorder settings from the preferences.
     */
    private void getShotRecorderSettings() {

    	// Preferences hold ints: start and dose delays in seconds, converted to ms; stop delay
    	// kept as tick counts; flow minimum, pressure limit, dose deviation and drift in tenths,
    	// e.g. pref_scale_drift 2 gives 0.2 g.
    	mTimerStartDelay = mPreferenceHelper.getInt("pref_timer_start_delay", 3)*1000;
    	mTimerStopDelay  = mPreferenceHelper.getInt("pref_timer_stop_delay", 3);
        mFlowMin = mPreferenceHelper.getInt("pref_flow_min", 1)/10f;
        mFlowLimit = mPreferenceHelper.getInt("pref_flow_limit", 3);
        mPressureLimit = mPreferenceHelper.getInt("pref_pressure_limit", 1)/10f;
        mDoseSetDelay = mPreferenceHelper.getInt("pref_dose_set_delay", 3)*1000;
        mDoseSetDeviation = mPreferenceHelper.getInt("pref_dose_set_deviation", 3)/10f;
        mScaleDrift = mPreferenceHelper.getInt("pref_scale_drift", 2)/10f;
        mScaleTareThreshold = mPreferenceHelper.getInt("pref_scale_auto_tare_threshold", 150);
        mAutoTareDelay = mPreferenceHelper.getInt("pref_scale_auto_tare_delay", 2);
        mShopMode = mPreferenceHelper.getBoolean("pref_shop_mode", true);

        // Shop mode sets the live dose back to the reference and tells the scale, so each call
        // replaces a dose entered by hand.
        if (mShopMode) {
            // Set the brew dose to its default value:
            mBrewDose = mRefBrewDose;
            mScaleDevice.setBrewDose(mBrewDose);
        }
        Log.v(TAG, "TIMER_START_DELAY   : " + mTimerStartDelay + " ms");
        Log.v(TAG, "TIMER_STOP_DELAY    : " + mTimerStopDelay + " s");
        Log.v(TAG, "FLOW_MIN            : " + mFlowMin + " mL/s");
        Log.v(TAG, "FLOW_LIMIT          : " + (int) mFlowLimit + " mL/s");
        Log.v(TAG, "SCALE_DRIFT         : " + mScaleDrift + " g");
        Log.v(TAG, "DOSE_SET_DELAY      : " + mDoseSetDelay + " ms");
        Log.v(TAG, "DOSE_SET_DEVIATION  : " + mDoseSetDeviation + " g");
        Log.v(TAG, "PRESSURE_LIMIT      : " + mPressureLimit + " bar");
        Log.v(TAG, "TARE_THRESHOLD      : " + mScaleTareThreshold + " g");
        Log.v(TAG, "TARE_DELAY          : " + mAutoTareDelay + " s");
        Log.i(TAG, "SHOP_MODE           : " + ((mShopMode) ? "yes" : "no"));
    }

    /**
     * Displays a dialog with information to the user.
     * The user can push a button to tare the scale.
     */
    private void showDeviceTarePopup() {

        // No popup is built while the activity is finishing.
        if (getActivity().isFinishing()) {
            return;
        }
        // The popup title is the name of the selected scale model.
        int selectedModel = mScaleDevice.getModel();
        String scaleModel = LogTypes.SOURCE_NAMES[selectedModel];

        final AlertPopup popup = new AlertPopup(getActivity(), false);
        popup.setImage(R.drawable.ic_help_bluetooth_24dp);
        popup.setTitle(scaleModel);
        popup.setMessage(null);
        popup.setButtonText(0, "Tare");

        popup.setButtonOnClickListener(0, new View.OnClickListener() {
            public void onClick(View v) {
                mScaleDevice.tare(true);

                popup.hide();
                mAlertPopup = null;
            }
        });

        mAlertPopup = popup;
        mAlertPopup.show();
    }

    /**
     * Displays a dialog with information and visual feedback about a sensor state.
     * @param type Title to display
     * @param message Message to display
     */
    private void showSensorPopup(String type, String message) {

        if (getActivity().isFinishing()) {
            return;
        }

        final AlertPopup popup = new AlertPopup(getContext(), false);
        popup.setTimeout(2000);
        popup.setImage(R.drawable.ic_btle_off_24dp);
        popup.setImageColor("#1976d2");
        popup.setTitle(type);
        popup.setMessage(message);
        popup.setButtonText(0, null);
        popup.setButtonOnClickListener(0, null);
        mAlertPopup = popup;
        mAlertPopup.show();
    }

    /**
     * Displays a dialog with information to the user.
     * The user should connect the currently selected device to enable device functions.
     */
    private void showDeviceErrorPopup() {

        if (getActivity().isFinishing()) {
            return;
        }

        // Shown for 2000 ms when the weight label is tapped without a connected scale.
        final AlertPopup popup = new AlertPopup(getActivity(), false);
        popup.setTimeout(2000);
        popup.setImage(R.drawable.ic_help_bluetooth_24dp);
        popup.setTitle("Device commands");
        popup.setMessage("Connection required");
        popup.setButtonText(0, null);

        mAlertPopup = popup;
        mAlertPopup.show();
    }

    /**
     * Displays a popup dialog which enables the user to clear all timer
     * related values.
     */
    private void showActionsPopup() {

        if (getActivity().isFinishing()) {
            return;
        }

        final AlertPopup popup = new AlertPopup(getActivity(), false);
        popup.setImage(R.drawable.ic_help_timer_24dp);
        popup.setTitle("Reset session");
        popup.setMessage("Brew timer, sensor data\nand entered parameters");
        popup.setButtonText(0, "Reset");

        // The Reset button hides the popup and then runs resetAll.
        popup.setButtonOnClickListener(0, new View.OnClickListener() {
            public void onClick(View v) {

                popup.hide();
                mAlertPopup = null;

                resetAll();
            }
        });

        mAlertPopup = popup;
        mAlertPopup.show();
    }

    /**
     * Sets the scale seekbar max value: the flow range when flow is shown,
     * otherwise the reference dose.
     *
     * @param flow The current flow.
     * @param dose The current brew dose.
     */
    private void setScaleSeekbarMaxProcess(float flow, float dose) {
        // Flow 2.1 with dose 18 in espresso mode sets the maximum to mFlowLimit (3 by default);
        // flow 0 sets it back to the reference dose in whole grams.
        if (flow > 0 && dose > 0) {
            mPourOverModeEnabled = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);
            if (mPourOverModeEnabled) {
                mScaleSeekBar.setMaxProcess(12);
            } else {
                mScaleSeekBar.setMaxProcess((int) mFlowLimit);
            }
        } else {
            mScaleSeekBar.setMaxProcess((int) mRefBrewDose);
        }
    }

    /**
     * Returns the latest grinder setting for the currently
     * active coffee.
     *
     * @return String value in the current grinder scale units.
     */
    private Spannable getLastGrinderSetting() {

        // Ids come from preferences, and the grinder row and id fields are refreshed as a side
        // effect.
        int coffeeId = mPreferenceHelper.getInt("pref_selected_coffee_id", 1),
            grinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);

        Object[] grinder = mGrindersDatabase.getGrinder(grinderId);
        mGrinderId = grinderId;
        mGrinder = grinder;

        Object[] grindSetting = mLogsDatabase.getLastGrinderSettingForCoffee(grinderId, coffeeId);
        Log.v(TAG, "getLastGrinderSetting() - setting=" + Arrays.toString(grindSetting));

        // Grinder indexes 5 and 7 hold the step types for the main step and fraction; type 1 shows
        // that part as a letter from ALPHABET_LETTERS.
        int n1Type = Integer.parseInt(mGrinder[5].toString()),
            n2Type = Integer.parseInt(mGrinder[7].toString()),
            n1 = Integer.parseInt(grindSetting[0].toString()),
            n2 = Integer.parseInt(grindSetting[1].toString());
        float n3 = StringHelper.getNumericFloatValue(grindSetting[2].toString(), 0.0f);

        // A setting of 0 and 0 short-circuits to "0.0 @ 0.0 s" without the grind time; a letter
        // fraction is checked before a letter main step, and plain numbers give e.g. "5.3 @ 9.5
        // s".
        if ((n1 == 0) && (n2 == 0)) {
            return new SpannableString("0.0 @ 0.0 s");
        } else if (n2Type == 1) {
            return new SpannableString(String.format("%d.%s @ %.1f s", n1, ApplicationTypes.ALPHABET_LETTERS[n2], n3));
        } else if (n1Type ==1) {
            return new SpannableString(String.format("%s.%d @ %.1f s", ApplicationTypes.ALPHABET_LETTERS[n1], n2, n3));
        } else {
            return new SpannableString(String.format("%d.%d @ %.1f s", n1, n2, n3));
        }
    }

    /**
     * Returns the model name of the selected grinder.
     *
     * @return Brand and model separated by a space, or only the model
     * if the model name has 10 or more characters.
     */
    private Spannable getLastGrinderModel() {

        int grinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);

        Object[] grinder = mGrindersDatabase.getGrinder(grinderId);
        String brand = grinder[2].toString();
        String model = grinder[3].toString();
        // A model under 10 characters is prefixed with the brand; 10 or more characters are shown
        // alone.
        String grinderName = (model.length() < 10) ? String.format("%s %s", brand, model) : model;

        return new SpannableString(grinderName);
    }

    /**
     * Returns the related coffee photograph as a circular thumbnail
     * (cropped and scaled) image from the app's external files directory.
     * If no photograph exists, this method will return <code>null</code>.
     * @param id The current coffee bean id.
     * @param w The width of the returned bitmap.
     * @param h The height of the returned bitmap.
     * @return The related thumbnail image.
     */
    private RoundedBitmapDrawable getCoffeePhoto(int id, int w, int h) {
        // Looks for Images/TN_<id>.jpg under the app's external files directory.
        String directory = getContext().getExternalFilesDir(null).getAbsolutePath()+"/Images/";
        File file = new File(new File(directory), "TN_"+id+".jpg");

        Log.v(TAG, "photoFile=" + file);

        // Abort if the specified file doesn't exist:
        if (!file.exists()) {
            return null;
        }
        // Decode the bitmap to fit the specified (w,h) values
        Bitmap scaledBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file.getAbsolutePath()), w, h);

        RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(getResources(), scaledBitmap);
        roundedBitmap.setCircular(true);

        return roundedBitmap;
    }

    /* Loads the tail of the previous sensor data into the chart.
     *
     * @param sensorType The data set combination to load (1, 6 or 7).
     * @return <code>true</code> if data was added to the chart, <code>false</code> otherwise.
     */
    private boolean loadSensorTailData(int sensorType) {
        // Returns true when the main series had data; types other than 1, 6 and 7 return true
        // without loading anything.
        boolean array1Loaded = true;

        switch (sensorType) {

            case 1: {

                ArrayList<Pair<Long, Float>> sensorData = mSensorData.getTailData(1);

                if (!sensorData.isEmpty()) {

                    // Start the chart line at zero just before the first sample:
                    mScaleChart.addLiveValue(sensorData.get(0).first - 1l, 0.0f, 0, -1, true);

                    for (Pair<Long, Float> currentEntry : sensorData) {
                        mScaleChart.addLiveValue(currentEntry.first, currentEntry.second, 0, -1, true);
                    }
                    return array1Loaded;
                }
                break;
            }

            case 6: {

                ArrayList<Pair<Long, Float>> sensorData = mSensorData.getTailData(0);

                if (!sensorData.isEmpty()) {
                    for (Pair<Long, Float> currentEntry : sensorData) {
                        mScaleChart.addLiveValue(currentEntry.first, currentEntry.second, 0, -1, true);
                    }
                    array1Loaded = true;
                } else {
                    array1Loaded = false;
                }

                ArrayList<Pair<Long, Float>> flowData = mSensorData.getTailData(1);

                if (!flowData.isEmpty()) {
                    for (Pair<Long, Float> currentEntry : flowData) {
                        mScaleChart.addLiveValue(currentEntry.first, currentEntry.second, 1, -1, true);
                    }
                    return array1Loaded;
                }
                break;
            }

            case 7: {

                ArrayList<Pair<Long, Float>> sensorData = mSensorData.getTailData(1);

                if (!sensorData.isEmpty()) {
                    for (Pair<Long, Float> currentEntry : sensorData) {
                        mScaleChart.addLiveValue(currentEntry.first, currentEntry.second, 0, -1, true);
                    }
                } else {
                    array1Loaded = false;
                }

                ArrayList<Pair<Long, Float>> transducerData = mSensorData.getTailData(3);

                if (!transducerData.isEmpty()) {
                    for (Pair<Long, Float> currentEntry : transducerData) {
                        mScaleChart.addLiveValue(currentEntry.first, currentEntry.second, 1, -1, true);
                    }
                    return array1Loaded;
                }
                break;
            }

            default:
                return array1Loaded;
        }

        return false;
    }

    /**
     * The buttons only write the mode preference; the cached mode follows on its next read, such
     * as in startTimer.
     */
    private void showBrewMethodPopup() {

        if (getActivity().isFinishing()) {
            return;
        }

        final AlertPopup popup = new AlertPopup(getContext(), false);
        popup.setImage(R.drawable.ic_help_services);
        popup.setTitle("Brew method");
        popup.setMessage("Select brew method");
        mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);

        popup.setButtonText(0, "Espresso");
        popup.setButtonOnClickListener(0, new View.OnClickListener() {
            public void onClick(View v) {
                mPreferenceHelper.putBoolean("pref_pour_over_mode_enabled", false);
                popup.hide();
                mAlertPopup = null;
            }
        });

        popup.setButtonText(1, "Pour over");
        popup.setButtonOnClickListener(1, new View.OnClickListener() {
            public void onClick(View v) {
                mPreferenceHelper.putBoolean("pref_pour_over_mode_enabled", true);
                popup.hide();
                mAlertPopup = null;
            }
        });

        mAlertPopup = popup;
        mAlertPopup.show();
    }
}
