// Part of the device stand-ins (there are no devices here): time as the app and the devices beside
// it see it under Robolectric.
package se.jalnobex.espressolog.android.devices;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Lets the app run beside its devices in real time. Under Robolectric the main looper's clock
 * moves only when a test moves it, while the app's threads sleep in real time and the scale's
 * flow and the shot timer read the wall clock; this keeps the two in step: every few milliseconds
 * the main looper's clock is moved on by the real time that has passed, which runs the app's
 * delayed work, the delayed work of its own threads and the devices' advertising as it falls due.
 */
public final class AppClock {
    private static final long STEP_MS = 10;

    private AppClock() {
    }

    /** Lets the given time pass. */
    public static void pass(long millis) {
        Run run = new Run();
        while (run.elapsed() < millis) {
            run.step();
        }
        run.catchUp(millis);
    }

    /** Lets time pass until the condition holds, or fails after the given time. */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        Run run = new Run();
        while (!condition.getAsBoolean()) {
            if (run.elapsed() > timeoutMillis) {
                throw new AssertionError("timed out waiting until " + what);
            }
            run.step();
        }
        ShadowLooper.idleMainLooper();
    }

    private static final class Run {
        private final long mStart = System.currentTimeMillis();
        private final long mClockStart = SystemClock.uptimeMillis();

        long elapsed() {
            return System.currentTimeMillis() - mStart;
        }

        void step() {
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            catchUp(elapsed());
        }

        void catchUp(long elapsed) {
            long behind = elapsed - (SystemClock.uptimeMillis() - mClockStart);
            ShadowLooper.idleMainLooper(Math.max(0, behind), TimeUnit.MILLISECONDS);
        }
    }
}
