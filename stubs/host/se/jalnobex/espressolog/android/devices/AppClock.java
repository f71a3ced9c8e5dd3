// Part of the device stand-ins (there are no devices here): time as the app and the devices beside
// it see it under Robolectric.
package se.jalnobex.espressolog.android.devices;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Lets the app run beside its devices: the main looper's clock (the app's delayed work, the
 * devices' advertising, and the delayed work of the app's own threads) moves on in step with real
 * time, which the app's threads sleep in and which the scale's flow and the shot timer read.
 */
public final class AppClock {
    private static final long STEP_MS = 10;

    private AppClock() {
    }

    /** Lets the given time pass. */
    public static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets time pass until the condition holds, or fails after the given time. */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            step();
        }
        ShadowLooper.idleMainLooper();
    }

    private static void step() {
        ShadowLooper.idleMainLooper(STEP_MS, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
