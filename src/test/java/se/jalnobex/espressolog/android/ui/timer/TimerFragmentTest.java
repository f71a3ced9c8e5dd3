/*
 * Exercises the Timer tab of MainActivity (the fragment tagged "2") in Robolectric. One test times
 * a shot by hand, fills and saves the LogActivity it opens, and returns that result to end the
 * session. It then checks the saved row, the upload attempt on the EventBus and the History list.
 * The other tests check that the ratio and yield targets follow from each other through the dose,
 * and that a reset makes the next tap start a shot. The helpers read text views, send a synthetic
 * tap and pass an activity result back.
 */
package se.jalnobex.espressolog.android.ui.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.history.LogActivity;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

/**
 * The Timer screen: a shot timed by hand with its log entered and saved, the dose, ratio and yield
 * targets, and the session reset.
 */
@RunWith(NativeLibraryTestRunner.class)
public class TimerFragmentTest {

    /** Hears the upload's answer, which HttpHelper posts after its request. */
    public static class UploadListener {
        /**
         * Counted down once, on the first HTTP event, so that the polling loop can wait on it
         * instead of sleeping.
         */
        final CountDownLatch mAnswered = new CountDownLatch(1);
        /**
         * Written on the thread that EventBus uses to deliver the event, and read by the test's
         * polling loop.
         */
        ApplicationEvent.OnHttpEvent mEvent;

        @Subscribe
        public void onEvent(ApplicationEvent.OnHttpEvent event) {
            mEvent = event;
            mAnswered.countDown();
        }
    }

    @Test
    public void timesAShotByHandAndSavesItsLog() throws Exception {
        MainActivity main = AppHost.start().get();
        AppHost.selectTab(main, 1);
        // Tab 1 is selected, so the fragment tagged "2" has a view to search.
        View timer = main.getSupportFragmentManager().findFragmentByTag("2").getView();

        // A dose target of 20 g, for the reference 18 g of the selected coffee
        timer.findViewById(R.id.seekbar_value_left).performClick();
        // 20 in the picker's first column and 0 in its second.
        AppHost.pickNumber(main, 20, 0);
        // Shown as the target over the selected coffee's reference dose.
        assertEquals("20 /18", text(timer, R.id.seekbar_value_left));

        // Start, let two seconds pass, stop
        View button = timer.findViewById(R.id.timer_seekbar_value_bottom_right);
        button.performClick();
        AppHost.idle(100);
        // A real sleep of 2.2 s, so that the timer counts at least two whole seconds before it is
        // stopped.
        Thread.sleep(2200);
        AppHost.idle(1000);
        assertTrue(Integer.parseInt(text(timer, R.id.timer_seekbar_value)) >= 2);
        button.performClick();
        AppHost.idle(100);

        LogActivity log = AppHost.launchStarted(LogActivity.class).get();
        assertTrue(log.getIntent().getBooleanExtra("EXTRA_LOG_REQUEST_INSERT", false));
        // The log's key: the saved row is read back with this value further down.
        long timestamp = log.getIntent().getLongExtra("EXTRA_LOG_TIMESTAMP", 0);
        long duration = log.getIntent().getLongExtra("EXTRA_LOG_DURATION", 0);
        assertTrue(duration >= 2200);
        List<String> shown = AppHost.visibleTexts(log.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("20.0 g"));
        // The screen shows the duration in whole seconds, so 2250 ms is formatted from 2.25 to "2
        // s".
        assertTrue(shown.toString(), shown.contains(String.format("%.0f s", duration / 1000f)));

        // Enter yield, grind setting (macro 12, micro 3), a longer extraction time, taste
        AppHost.typeText(log.findViewById(R.id.input_log_brew_yield), "38.5");
        // A tap 10 px in from the left of the grind field opens the two-column picker used on the
        // next line.
        touch(log.findViewById(R.id.input_log_grind_setting), 10);
        AppHost.pickNumber(log, 12, 3);
        log.findViewById(R.id.log_extraction_time).performClick();
        AppHost.pickNumber(log, 27, 0);
        View slider = log.findViewById(R.id.radar_slider);
        // A tap at the right edge of the slider's content sets the taste value stored as "5"
        // below.
        touch(slider, slider.getWidth() - slider.getPaddingRight());
        ((TextView) log.findViewById(R.id.input_log_taste_notes)).setText("Sweet, round");
        shown = AppHost.visibleTexts(log.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("38.5 g", "12 • 3", "27 s")));

        // Saving uploads the log too; no server answers, and the save stands
        UploadListener upload = new UploadListener();
        EventBus.getDefault().register(upload);
        AppHost.clickMenuItem(log, R.id.action_save);
        assertTrue(log.isFinishing());
        // Waits up to 100 rounds of 50 ms plus an idle each, so the event can arrive while queued
        // work keeps running.
        for (int i = 0; i < 100 && upload.mEvent == null; i++) {
            upload.mAnswered.await(50, TimeUnit.MILLISECONDS);
            AppHost.idle(10);
        }
        EventBus.getDefault().unregister(upload);
        assertNotNull("the upload was not tried", upload.mEvent);
        // A null response means that the request got no answer. The save has already gone through,
        // as isFinishing shows.
        assertNull(upload.mEvent.getResponse());

        Object[] saved = new LogsDatabase(main).getLog(timestamp);
        assertEquals(20f, Float.parseFloat(saved[LogsDatabase.BREW_DOSE].toString()), 0f);
        assertEquals(38.5f, Float.parseFloat(saved[LogsDatabase.BREW_YIELD].toString()), 0f);
        assertEquals("12", saved[LogsDatabase.GRINDER_MACRO]);
        assertEquals("3", saved[LogsDatabase.GRINDER_MICRO]);
        // The 27 s picked for the extraction time is stored as 27000 ms.
        assertEquals("27000", saved[LogsDatabase.BREW_EXTRACTION_TIME]);
        assertEquals("5", saved[LogsDatabase.TASTE_AROMA]);
        assertEquals("Sweet, round", saved[LogsDatabase.TASTE_NOTES]);

        // The log screen's result ends the session on the Timer
        returnResult(main, log);
        assertEquals("--", text(timer, R.id.timer_seekbar_value));
        assertEquals("18 /18", text(timer, R.id.seekbar_value_left));

        // History shows the shot on today's list
        AppHost.selectTab(main, 0);
        List<String> history = AppHost.visibleTexts(main.findViewById(R.id.rv_logs));
        // The ratio is dose over yield: 20 / 38.5 = 0.519, shown as "52 %".
        assertTrue(history.toString(), history.contains("27 s • 52 %"));
    }

    @Test
    public void setsRatioAndYieldTargets() {
        MainActivity main = AppHost.start().get();
        AppHost.selectTab(main, 1);
        View timer = main.getSupportFragmentManager().findFragmentByTag("2").getView();
        // The ratio target starts at 50 %, and the yield target follows from the 18 g dose: 18 /
        // 0.50 = 36 g.
        assertEquals("0 /50", text(timer, R.id.seekbar_value_center));
        assertEquals("0 /36", text(timer, R.id.seekbar_value_right));

        // A recipe of 60 % makes the 18 g dose's yield target 30 g
        timer.findViewById(R.id.seekbar_value_center).performClick();
        AppHost.pickNumber(main, 60, 0);
        assertEquals("0 /60", text(timer, R.id.seekbar_value_center));
        // A 60 % ratio makes the yield target 18 / 0.60 = 30 g.
        assertEquals("0 /30", text(timer, R.id.seekbar_value_right));

        // A yield of 32 g against the 18 g dose gives a recipe of 56 %
        timer.findViewById(R.id.seekbar_value_right).performClick();
        AppHost.pickNumber(main, 32, 0);
        assertEquals("32 /30", text(timer, R.id.seekbar_value_right));
        // A 32 g yield sets the ratio the other way: 18 / 32 = 0.5625, shown as 56.
        assertEquals("56 /60", text(timer, R.id.seekbar_value_center));
    }

    @Test
    public void resetsARunningSession() {
        MainActivity main = AppHost.start().get();
        AppHost.selectTab(main, 1);
        View timer = main.getSupportFragmentManager().findFragmentByTag("2").getView();
        View button = timer.findViewById(R.id.timer_seekbar_value_bottom_right);
        button.performClick();
        AppHost.idle(100);

        // The top-right value opens a popup whose first button resets the running session.
        timer.findViewById(R.id.timer_seekbar_value_top_right).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        List<String> shown = AppHost.visibleTexts(popup.getContentView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Reset session", "Reset")));
        popup.getContentView().findViewById(R.id.popup_window_button_1).performClick();
        AppHost.idle(1000);

        // The timer stands again: the next tap starts a shot instead of ending one
        assertEquals("--", text(timer, R.id.timer_seekbar_value));
        button.performClick();
        AppHost.idle(100);
        // Drains every intent started since the tap. None of them may be LogActivity, which would
        // mean the tap had ended a shot. A null component is compared as null, so it never
        // matches.
        for (Intent started = shadowOf(main).getNextStartedActivity(); started != null;
                started = shadowOf(main).getNextStartedActivity()) {
            assertFalse(started.toString(), LogActivity.class.getName().equals(
                    started.getComponent() != null ? started.getComponent().getClassName() : null));
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A tap at x, half way down the view. */
    private static void touch(View view, float x) {
        // The down and up events share the same down time, and the up comes 50 ms later, so the
        // view treats them as a single tap.
        long t = SystemClock.uptimeMillis();
        // Half the height, so the tap lands inside the view whatever its layout.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle(500);
    }

    /** Hands the result of a finished activity back to the activity that started it. */
    private static void returnResult(Activity caller, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        // The finished activity's own start intent lets Robolectric match the result to the
        // request that started it, and its result code and data are passed on.
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        AppHost.idle(1000);
    }
}
